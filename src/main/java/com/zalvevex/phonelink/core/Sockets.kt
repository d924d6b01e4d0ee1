package com.zalvevex.phonelink.core

/** Opens websockets; exactly one [SocketListener.onClosed] follows each connect, failed ones too. */
interface SocketConnector {
    fun connect(url: String, listener: SocketListener): SocketLink
}

/** Events of one websocket. */
interface SocketListener {
    fun onOpen()
    fun onText(text: String)
    fun onBinary(bytes: ByteArray)
    fun onClosed()
}

/** An open websocket; sends return false once it is closing. */
interface SocketLink {
    fun sendText(text: String): Boolean
    fun sendBinary(bytes: ByteArray): Boolean
    fun close(code: Int, reason: String)
}

/** Where the app phone's pairing is kept. */
interface CredentialStore {
    fun load(): AppPhoneCredentials?
    fun save(credentials: AppPhoneCredentials)
    fun clear()
}
