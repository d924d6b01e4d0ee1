package com.zalvevex.phonelink.core

/**
 * Device actions the dispatcher can request. Implemented by the service layer.
 */
interface ServerHooks {
    fun config(): ServerConfig

    /** Apply the given settings. */
    fun applyConfig(allowRemote: Boolean?, port: Int?, deviceName: String?)

    /** Stop the server. */
    fun scheduleStop()

    /** Request a restart of the mesh connection; returns whether one was started. */
    fun requestMeshRestart(deferred: Boolean): Boolean = false

    /** Run a shell command and return its output. By default no shell service is available. */
    @Throws(RpcException::class)
    fun shell(command: String): String =
        throw RpcException.typed(
            "shell_unavailable",
            "The phone's shell service isn't available. Connect the phone to Corvane Hub once (USB, or Wi-Fi at home).",
        )

    /** Show or clear a notice that a request is waiting; does nothing by default. */
    fun holdNotice(waiting: Boolean, effect: String, app: String, timeoutMs: Long) {}

    /** The connected accessibility service; null while Android has not bound it. */
    fun device(): DeviceOps? = null

    /** Status of the screen capture service. */
    fun screenService(): ScreenServiceStatus = ScreenServiceStatus(false, "not_set_up", null, null)
}
