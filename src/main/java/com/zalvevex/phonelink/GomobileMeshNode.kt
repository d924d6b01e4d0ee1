package com.zalvevex.phonelink

import com.zalvevex.phonelink.core.MeshNodeApi
import mesh.Mesh
import mesh.Node
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException

/**
 * [MeshNodeApi] over the gomobile `mesh` binding. The binding's start takes no control URL, key or
 * hostname, so they are written to a private config file in the data directory before the node starts.
 */
internal class GomobileMeshNode(private val hostname: String?) : MeshNodeApi {
    private var node: Node? = null

    @Throws(SocketException::class)
    override fun start(controlUrl: String, authKey: String, dataDir: File) {
        dataDir.mkdirs()
        val config = File(dataDir, CONFIG_FILE)
        config.writeText(
            JSONObject().put("controlUrl", controlUrl).put("authKey", authKey)
                .put("hostname", hostname ?: JSONObject.NULL).toString()
        )
        // The key is a credential: owner-only.
        config.setReadable(false, false)
        config.setReadable(true, true)
        val n = Node(File(dataDir, "mesh.sock").path)
        node = n
        try {
            n.start(dataDir.path, File(dataDir, "logs").path, "")
        } catch (e: Exception) {
            throw SocketException("mesh start failed: ${e.message}")
        }
    }

    override fun meshIp(): String = node?.meshIP() ?: ""

    /** Lower-cased so the exact comparisons ("running", "needs_login") hold. */
    override fun state(): String = node?.state()?.lowercase() ?: "starting"

    override fun serveLocal(port: Int, localPort: Int) {
        node?.serveLocal(port.toLong(), localPort.toLong()) ?: error("node not started")
    }

    /** Also runs on a node that never started. */
    override fun close() {
        val n = node ?: return
        node = null
        try { n.stopServe() } catch (_: Exception) {}
        try { n.close() } catch (_: Exception) {}
    }

    override fun health(): String = node?.health() ?: ""

    @Throws(SocketException::class)
    override fun refreshInterfaces() {
        val list = JSONArray()
        for (nif in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
            list.put(
                JSONObject().put("name", nif.name).put("index", nif.index).put("mtu", nif.mtu)
                    .put("up", nif.isUp)
                    .put("addrs", JSONArray(nif.interfaceAddresses.map {
                        "${it.address.hostAddress?.substringBefore('%')}/${it.networkPrefixLength}"
                    }))
            )
        }
        try {
            Mesh.setInterfaces(list.toString())
        } catch (e: Exception) {
            throw SocketException("interfaces refused: ${e.message}")
        }
    }

    private companion object {
        const val CONFIG_FILE = "mesh-config.json"
    }
}
