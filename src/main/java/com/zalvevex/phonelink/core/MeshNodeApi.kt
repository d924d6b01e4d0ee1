package com.zalvevex.phonelink.core

import java.io.File
import java.net.SocketException

/**
 * Seam over the mesh node so the lifecycle/IPC logic can be exercised with a fake.
 */
interface MeshNodeApi {
    /**
     * Can fail with SocketException, as can refreshInterfaces(). Callers must catch it.
     */
    @Throws(SocketException::class)
    fun start(controlUrl: String, authKey: String, dataDir: File)
    fun meshIp(): String
    /** One of: "starting" / "running" / "error:<reason>". */
    fun state(): String
    fun serveLocal(port: Int, localPort: Int)
    fun close()
    /** Health report; empty by default. */
    fun health(): String = ""
    /** Re-reads the network interfaces; no-op by default. */
    @Throws(SocketException::class)
    fun refreshInterfaces() {}
}
