package com.zalvevex.app.files

import android.content.Context
import android.os.Build
import android.util.Base64
import com.zalvevex.files.contract.ErrorCode
import com.zalvevex.files.contract.FilesKeyInfo
import com.zalvevex.files.contract.Item
import com.zalvevex.files.contract.PendingKeyRequest
import com.zalvevex.phonelink.KeystoreSealer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Files key on the phone: create it (first device on the account),
 * request it (every other one) and approve others.
 *
 * - The device secret is stored sealed by the Keystore.
 * - Every request's displayed code is recomputed from its key before it
 *   can be approved.
 * - No envelope means no key.
 */
class FilesKeys(private val drive: FilesDrive) {
    companion object {
        /**
         * Volatile makes the double-checked creation below publish a fully built instance. A drive
         * passed on later calls is ignored.
         */
        @Volatile
        private var instance: FilesKeys? = null

        /** One shared instance for every caller. */
        fun get(drive: FilesDrive): FilesKeys = instance
            ?: synchronized(this) { instance ?: FilesKeys(drive).also { instance = it } }
    }

    private val prefs = drive.context.getSharedPreferences("files_keys", Context.MODE_PRIVATE)

    private val sealer by lazy { KeystoreSealer("files_key_device_v1") }

    private val deviceId get() = drive.auth.deviceId

    /**
     * Build.MODEL can be null or blank, and the fallback name covers both.
     */
    private val deviceName get() = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android phone"

    // --- the device secret ---

    @Synchronized
    private fun deviceSecret(): ByteArray {
        // Stored as "<device_id>|<sealed secret b64>". A secret stored for
        // another device id is replaced by a fresh one, and the kept
        // envelopes are dropped with it.
        prefs.getString("device_secret", null)?.let { stored ->
            try {
                // A stored value without a '|' fails the destructuring and lands in the catch, so
                // it is treated like a torn blob and replaced by a fresh secret.
                val (owner, sealed) = stored.split('|', limit = 2)
                if (owner == deviceId) return sealer.open(Base64.decode(sealed, Base64.NO_WRAP))
            } catch (_: Exception) {
                // Torn blob: fall through and mint a fresh one below.
            }
        }
        // A new secret means a new public key. Envelopes wrapped to the old key could never open
        // again, so they are removed in the same edit.
        val secret = FilesKeyCrypto.x25519Secret()
        prefs.edit()
            .putString("device_secret", "$deviceId|${Base64.encodeToString(sealer.seal(secret), Base64.NO_WRAP)}")
            .remove("envelopes")
            .apply()
        return secret
    }

    private val devicePub get() = FilesKeyCrypto.x25519Public(deviceSecret())

    // --- envelopes kept on this device, newest first ---

    private fun envelopes(): List<FilesKeyCrypto.Envelope> {
        val array = try {
            JSONArray(prefs.getString("envelopes", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        // Envelopes are addressed to a device id. Entries kept under another id are ignored, not
        // deleted.
        return (0 until array.length())
            .map { FilesKeyCrypto.Envelope.fromJson(array.getJSONObject(it)) }
            .filter { it.deviceId == deviceId }
    }

    @Synchronized
    private fun keep(env: FilesKeyCrypto.Envelope) {
        // Keeps the list newest first, holds one envelope per key id and caps it at eight. Keeping
        // k3 over [k2, k3, k1] gives [k3, k2, k1].
        val kept = (listOf(env) + envelopes().filter { it.keyId != env.keyId }).take(8)
        prefs.edit().putString("envelopes", JSONArray(kept.map { it.toJson() }).toString()).apply()
    }

    fun hasKey(): Boolean = drive.auth.signedIn() && envelopes().isNotEmpty()

    /** The root for [keyId], else the newest local envelope. */
    fun rootKey(keyId: String? = null): FilesKeyCrypto.RootKey {
        // A null keyId takes the first, newest kept envelope.
        val env = envelopes().firstOrNull { keyId == null || it.keyId == keyId }
            ?: throw FilesException(503, ErrorCode.KEY_UNAVAILABLE,
                message = "This phone doesn't have your Files key yet. Approve it in Files settings > Files key.")
        return FilesKeyCrypto.unwrap(env, deviceSecret())
    }

    // --- the account's key service ---

    private fun call(method: String, path: String, body: JSONObject? = null) =
        drive.api().filesKeys(method, path, body?.toString())

    /** The account's key info from the key service. */
    fun info(): FilesKeyInfo =
        WireJson.decode(call("GET", "/api/v1/files-keys"), FilesKeyInfo::class.java)

    /** The service's envelope for [device], or null when it has none. */
    private fun envelopeFor(device: String, keyId: String? = null): FilesKeyCrypto.Envelope? =
        try {
            FilesKeyCrypto.Envelope.fromJson(JSONObject(call(
                "GET", "/api/v1/files-keys/envelopes/${CloudApi.seg(device)}" +
                    if (keyId == null) "" else "?key_id=${CloudApi.seg(keyId)}")))
        } catch (e: FilesException) {
            // Only a 404 means "no envelope". Every other failure propagates.
            if (e.status == 404) null else throw e
        }

    private fun ownRequest(): JSONObject {
        // The public key is derived once, so the sent key and its confirm code come from the same
        // secret.
        val devPub = devicePub
        return JSONObject()
            .put("device_id", deviceId)
            .put("device_pub", FilesKeyCrypto.b64url(devPub))
            .put("device_name", deviceName)
            .put("confirm_code", FilesKeyCrypto.confirmCode(devPub))
    }

    private fun post(request: JSONObject): PendingKeyRequest =
        WireJson.decode(call("POST", "/api/v1/files-keys/requests", request),
            PendingKeyRequest::class.java)

    private fun grant(env: FilesKeyCrypto.Envelope, code: String) {
        call("POST", "/api/v1/files-keys/grants", JSONObject()
            .put("envelope", env.toJson())
            .put("approved_by_device_id", deviceId)
            .put("confirm_code", code))
    }

    // --- flows ---

    sealed class State {
        /** The account has no Files key yet. */
        data object NoKey : State()
        /** The account has a key, but this device has neither it nor a pending request. */
        data object NeedsRequest : State()
        /** Request uploaded; waiting on another signed-in device. */
        data class Waiting(val code: String) : State()
        /** A kept envelope opens. */
        data class Ready(val keyId: String) : State()
    }

    fun state(info: FilesKeyInfo = this.info()): State {
        val keyId = info.keyId ?: return State.NoKey
        if (envelopes().any { it.keyId == keyId } &&
            runCatching { rootKey(keyId) }.isSuccess) return State.Ready(keyId)
        // A delivered envelope only counts once it opens.
        envelopeFor(deviceId)?.takeIf { it.keyId == keyId }?.let {
            if (runCatching { FilesKeyCrypto.unwrap(it, deviceSecret()) }.isSuccess) {
                keep(it)
                return State.Ready(keyId)
            }
        }
        val ours = FilesKeyCrypto.b64url(devicePub)
        // The public key must match as well as the device id. A request left from an earlier
        // secret of this device is treated as no request.
        info.pendingRequests.firstOrNull { it.deviceId == deviceId && it.devicePub == ours }
            ?.let { return State.Waiting(it.confirmCode) }
        return State.NeedsRequest
    }

    /** First-device flow: mint the account's key locally and grant its
     *  envelope to our own request. */
    fun createFirstKey(): String {
        if (info().keyId != null) {
            throw FilesException(409, ErrorCode.ALREADY_EXISTS,
                message = "Your account already has a Files key. Approve this phone from another device.")
        }
        // The request is posted first because the grant carries its confirm code. The envelope is
        // kept only after the grant call returns without throwing.
        val request = post(ownRequest())
        val root = FilesKeyCrypto.RootKey.generate()
        val env = FilesKeyCrypto.wrap(
            root,
            devicePub,
            deviceId,
            now(),
        )
        grant(env, request.confirmCode)
        keep(env)
        return root.keyId
    }

    fun requestAccess(): String = post(ownRequest()).confirmCode

    /** A pending request, with everything needed to show an informed
     *  approval: the client recomputes the code from the displayed key
     *  instead of trusting the relayed one. */
    class Approval(val request: PendingKeyRequest) {
        val code: String
        val valid: Boolean

        init {
            // An X25519 public key is 32 bytes. Anything else is not a usable key.
            val pub = FilesKeyCrypto.unb64url(request.devicePub)?.takeIf { it.size == 32 }
            // When the key doesn't parse, the relayed code is still shown, but valid stays false.
            code = pub?.let(FilesKeyCrypto::confirmCode) ?: request.confirmCode
            valid = pub != null && code == request.confirmCode
        }
    }

    fun approvals(info: FilesKeyInfo): List<Approval> =
        info.pendingRequests.filter { it.deviceId != deviceId }.map(::Approval)

    /** Approve a pending request. Refuses when the displayed key and code
     *  disagree. */
    fun approve(a: Approval) {
        val devPub = FilesKeyCrypto.unb64url(a.request.devicePub)
        // The null check repeats what valid already implies. It gives the compiler a non-null key
        // for the wrap below.
        if (!a.valid || devPub == null) {
            throw FilesException(403, ErrorCode.FORBIDDEN,
                message = "That request's code doesn't match its key. Don't approve it.")
        }
        val root = rootKey(info().keyId
            ?: throw FilesException(503, ErrorCode.KEY_UNAVAILABLE,
                message = "There is no Files key yet."))
        val env = FilesKeyCrypto.wrap(root, devPub,
            a.request.deviceId, now())
        grant(env, a.request.confirmCode)
    }

    fun decline(a: Approval) {
        call("DELETE", "/api/v1/files-keys/requests/${CloudApi.seg(a.request.deviceId)}" +
            "?declined_by_device_id=${CloudApi.seg(deviceId)}")
    }

    /** Remove a device from the account's key. Removing this phone also
     *  drops its kept envelopes. */
    fun removeDevice(device: String) {
        call("DELETE", "/api/v1/files-keys/devices/${CloudApi.seg(device)}")
        if (device == deviceId) prefs.edit().remove("envelopes").apply()
    }

    /** Rotate to a fresh root: every listed device gets an envelope of the
     *  new root. */
    fun rotate(info: FilesKeyInfo): String {
        val current = info.keyId ?: throw FilesException(503, ErrorCode.KEY_UNAVAILABLE,
            message = "There is no Files key yet.")
        // If the current root doesn't open here, this throws before a new root is generated or
        // anything is posted.
        rootKey(current) // the current root must open here first
        val next = FilesKeyCrypto.RootKey.generate()
        val envelopes = info.devices.map { device ->
            val pub = FilesKeyCrypto.unb64url(device.devicePub)?.takeIf { it.size == 32 }
                ?: throw IOException("${device.deviceName} has a bad public key")
            FilesKeyCrypto.wrap(next, pub, device.deviceId, now())
        }
        call("POST", "/api/v1/files-keys/rotations", JSONObject()
            .put("key_id", next.keyId)
            .put("rotated_from", current)
            .put("rotated_by_device_id", deviceId)
            .put("envelopes", JSONArray(envelopes.map { it.toJson() })))
        // The new envelope is kept only after the rotation post returns without throwing.
        envelopes.firstOrNull { it.deviceId == deviceId }?.let { keep(it) }
        return next.keyId
    }

    /** Give another of our computers the key: fetch its request from it,
     *  approve that request from here, then deliver the envelope to it. */
    fun giveComputer(cid: String) {
        // The computer answers with its own request body, which is posted as-is. The approval then
        // recomputes its code before the key is wrapped to it.
        val conn = drive.client(cid).raw("GET", "/replicas/key")
        val answer = try {
            JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
        val request = post(answer)
        approve(Approval(request))
        deliver(cid, request.deviceId)
    }

    /** Push the envelope for [device] to computer [cid]. */
    fun deliver(cid: String, device: String) {
        val env = envelopeFor(device)
            ?: throw FilesException(404, ErrorCode.NOT_FOUND,
                message = "That computer doesn't have your Files key yet.")
        drive.client(cid).raw("PUT", "/replicas/key", CloudApi.RelayBody.Text(env.toJson().toString()))
            .disconnect()
    }

    // --- reading a file from a replica ---

    /** Hosts to try for a replica: the placement options the service
     *  reports, awake machines first; every known computer when it reports
     *  none. [cid] itself is never listed. */
    private fun replicaHosts(cid: String, rootId: String): List<String> {
        val hosts = ArrayList<String>()
        try {
            val options = JSONObject(call("GET", "/api/v1/computer-files/${CloudApi.seg(cid)}" +
                "/placement?root_id=${CloudApi.seg(rootId)}")).optJSONArray("options") ?: JSONArray()
            (0 until options.length()).map { options.getJSONObject(it) }
                .sortedBy { when (it.optString("computer_state")) { "awake" -> 0; "offline" -> 2; else -> 1 } }
                .forEach { hosts.add(it.getString("device_id")) }
        } catch (_: Exception) { /* no placement: fall back below */ }
        if (hosts.isEmpty()) drive.computers.forEach { hosts.add(it.id) }
        // The fallback list can repeat ids, and the asked-for computer can appear in either list.
        return hosts.filter { it != cid }.distinct()
    }

    private fun hostGet(client: FilesClient, path: String): ByteArray? = try {
        val conn = client.raw("GET", path,
            extra = mapOf("accept" to "application/octet-stream"), readTimeoutMs = 60_000)
        try {
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    } catch (e: FilesException) {
        if (e.status == 404) null else throw e
    }

    /** Read [item] from a replica of its folder on another computer:
     *  decrypt with the local root, verify the catalog and file hashes,
     *  and write the result to [dest] complete or not at all. */
    fun readFromReplica(cid: String, item: Item, dest: File) {
        var lastError: Exception =
            FilesException(503, ErrorCode.REPLICA_UNAVAILABLE,
                message = "No replica of this folder is reachable right now.")
        for (host in replicaHosts(cid, item.rootId)) {
            val rid = FilesKeyCrypto.replicaId(cid, item.rootId, host)
            try {
                val client = drive.client(host)
                // A computer with no replica answers the head with a plain
                // 404; that is "next host", not an error.
                val headRaw = hostGet(client, "/replicas/${CloudApi.seg(rid)}/head") ?: continue
                // The head names the key it was sealed with. An older key still opens it as long
                // as its envelope is among the eight kept here.
                val root = rootKey(FilesKeyCrypto.headKeyId(headRaw))
                val head = FilesKeyCrypto.openHead(headRaw, root, rid)
                val sealer = FilesKeyCrypto.ChunkSealer(root, rid)

                // The check uses the size the head declares. It runs before any part of the
                // catalog is fetched.
                val catalogCap = 8 * 1024 * 1024L
                if (head.optLong("catalog_size") > catalogCap) {
                    throw IOException("This replica's file list is too big to open on a phone.")
                }
                val catalogStream = ByteArrayOutputStream()
                val chunks = head.optJSONArray("parts") ?: JSONArray()
                for (i in 0 until chunks.length()) {
                    val hash = chunks.getJSONObject(i).getString("hash")
                    val blob = hostGet(client, "/replicas/${CloudApi.seg(rid)}/blobs/" +
                        sealer.locator(hash))
                        ?: throw IOException("A part of this replica's file list is missing.")
                    catalogStream.write(sealer.open(blob, hash))
                }
                val catalog = catalogStream.toByteArray()
                // The hash covers the joined plaintext of every part, in the order the head lists
                // them.
                if (Blake3.hashHex(catalog) != head.optString("catalog_hash")) {
                    throw FilesKeyCrypto.IntegrityException("replica catalog hash")
                }

                val items = JSONObject(String(catalog, Charsets.UTF_8)).optJSONArray("items")
                    ?: JSONArray()
                val entry = (0 until items.length()).map { items.getJSONObject(it) }
                    .firstOrNull { it.optString("item_id") == item.id } ?: continue
                // A matching rev or a matching content hash both count as current. The size must
                // match in either case.
                val current = entry.optString("rev") == item.rev ||
                    (item.contentHash != null && entry.optString("content_hash") == item.contentHash)
                if (entry.optString("kind") != "file" || !current || entry.optLong("size") != item.size) {
                    lastError = FilesException(503, ErrorCode.REPLICA_UNAVAILABLE,
                        message = "The replica is behind. It catches up the next time both computers are on.")
                    continue
                }

                writeChunks(client, rid, sealer, entry, dest)
                return
            } catch (e: FilesException) {
                lastError = e
            } catch (e: IOException) {
                lastError = e
            }
        }
        // This is the last host's failure, or the default "unreachable" error when no host was
        // tried or every host was skipped.
        throw lastError
    }

    private fun writeChunks(
        client: FilesClient, rid: String, sealer: FilesKeyCrypto.ChunkSealer,
        entry: JSONObject, dest: File,
    ) {
        // The temporary file sits beside dest, so the rename below normally stays on one
        // filesystem.
        val part = File(dest.parentFile, dest.name + ".replica")
        var blake = Blake3()
        var size = 0L
        try {
            FileOutputStream(part).use { out ->
                val chunks = entry.optJSONArray("chunks") ?: JSONArray()
                for (i in 0 until chunks.length()) {
                    val hash = chunks.getJSONObject(i).getString("hash")
                    val blob = hostGet(client, "/replicas/${CloudApi.seg(rid)}/blobs/" +
                        sealer.locator(hash))
                        ?: throw FilesException(503, ErrorCode.REPLICA_UNAVAILABLE,
                            message = "A part of this file is missing on the replica.")
                    val plain = sealer.open(blob, hash)
                    blake.update(plain)
                    out.write(plain)
                    size += plain.size
                }
            }
            // An empty content hash means the hash of zero bytes, so an entry with no chunks still
            // passes when its size is 0.
            val expected = entry.optString("content_hash").ifEmpty { Blake3.hashHex(ByteArray(0)) }
            if (size != entry.optLong("size") || blake.finalizeHex() != expected) {
                throw FilesKeyCrypto.IntegrityException("replica file hash")
            }
            // When the rename fails, the data is copied over dest instead. The temporary file is
            // then deleted either way.
            if (!part.renameTo(dest)) part.copyTo(dest, overwrite = true)
            part.delete()
        } catch (e: Throwable) {
            part.delete()
            throw e
        }
    }

    private fun now(): String {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
