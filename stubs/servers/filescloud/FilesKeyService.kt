// Part of the Files cloud stand-in: the account's Files key service (devices, pending requests,
// envelopes, rotations, placement), the other devices the stand-in plays, and on each computer its
// key and the sealed replicas it holds of other computers' folders, built from their real files.
package filescloud

import com.sun.net.httpserver.HttpExchange
import com.zalvevex.app.files.Blake3
import com.zalvevex.app.files.FilesKeyCrypto
import com.zalvevex.app.files.XChaCha20Poly1305
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.time.Instant

/**
 * Holds one account's key state in memory: serve first drops requests past their 15-minute expiry,
 * then dispatches on method and path, throwing FilesCloud.Fail on errors. grant needs the
 * request's confirm code; the first key can only be granted by the asking device itself, later
 * ones only by a listed device for the current key id, and rotate must name the current key as
 * rotated_from. Removing a device drops its envelopes and sets rotation_needed. Once a computer
 * has stored its unwrapped key, each head request seals a fresh replica of another computer's root
 * as 1 MiB chunks plus a catalog in blobs, and returns a sealed head.
 */
class FilesKeyService(private val cloud: FilesCloud) {
    private var keyId: String? = null
    private var createdAt: String? = null
    private var rotatedFrom: String? = null
    private var rotationNeeded = false
    private val devices = LinkedHashMap<String, JSONObject>()
    private val requests = LinkedHashMap<String, JSONObject>()
    private val envelopes = HashMap<Pair<String, String>, JSONObject>()
    // Devices the stand-in plays, and each computer's own key pair and the Files key it was given.
    private val secrets = HashMap<String, ByteArray>()
    private val computerKeys = HashMap<String, FilesKeyCrypto.RootKey>()
    private val blobs = HashMap<String, ByteArray>()

    private fun fail(status: Int, code: String, message: String): Nothing = throw FilesCloud.Fail(status, code, message)

    private fun secretOf(id: String) = secrets.getOrPut(id) { FilesKeyCrypto.x25519Secret() }

    /** A request as a device sends it: its public key and the code the key gives. */
    private fun requestOf(id: String, name: String, code: String? = null): JSONObject {
        val pub = FilesKeyCrypto.x25519Public(secretOf(id))
        return JSONObject().put("device_id", id).put("device_pub", FilesKeyCrypto.b64url(pub))
            .put("device_name", name).put("confirm_code", code ?: FilesKeyCrypto.confirmCode(pub))
    }

    // ---- the account's key service ---------------------------------------------------------

    @Synchronized
    fun serve(ex: HttpExchange, p: List<String>, q: Map<String, String>, body: () -> JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        requests.values.removeIf { Instant.parse(it.getString("expires_at")).toEpochMilli() < now }
        val m = ex.requestMethod
        return when {
            m == "GET" && p.isEmpty() -> info()
            m == "POST" && p == listOf("requests") -> addRequest(body())
            m == "GET" && p.size == 2 && p[0] == "envelopes" -> {
                val key = q["key_id"] ?: keyId ?: fail(404, "not_found", "There is no Files key yet")
                envelopes[p[1] to key] ?: fail(404, "not_found", "No envelope for ${p[1]}")
            }
            m == "POST" && p == listOf("grants") -> grant(body())
            m == "DELETE" && p.size == 2 && p[0] == "requests" -> {
                requests.remove(p[1]) ?: fail(404, "not_found", "No request from ${p[1]}")
                println("files-cloud: ${q["declined_by_device_id"]} declined ${p[1]}")
                JSONObject()
            }
            m == "DELETE" && p.size == 2 && p[0] == "devices" -> {
                devices.remove(p[1]) ?: fail(404, "not_found", "No device ${p[1]}")
                envelopes.keys.removeIf { it.first == p[1] }
                rotationNeeded = true
                JSONObject()
            }
            m == "POST" && p == listOf("rotations") -> rotate(body())
            else -> fail(404, "not_found", "No such route")
        }
    }

    private fun info() = JSONObject().put("key_id", keyId ?: JSONObject.NULL).put("created_at", createdAt ?: JSONObject.NULL)
        .put("device_ids", JSONArray(devices.keys)).put("rotated_from", rotatedFrom ?: JSONObject.NULL)
        .put("devices", JSONArray(devices.values.map { JSONObject(it.toString()).put("has_current_key", (it.getString("device_id") to keyId) in envelopes) }))
        .put("pending_requests", JSONArray(requests.values)).put("rotation_needed", rotationNeeded)

    private fun addRequest(r: JSONObject): JSONObject {
        val now = Instant.now()
        val request = JSONObject(r.toString()).put("request_id", "kr_" + Blake3.hashHex(r.toString().toByteArray()).take(12))
            .put("created_at", now.toString()).put("expires_at", now.plusSeconds(15 * 60).toString())
        requests[r.getString("device_id")] = request
        return request
    }

    private fun grant(g: JSONObject): JSONObject {
        val env = g.getJSONObject("envelope")
        val device = env.getString("device_id")
        val by = g.getString("approved_by_device_id")
        val request = requests[device] ?: fail(404, "not_found", "$device asked for nothing")
        if (request.getString("confirm_code") != g.getString("confirm_code")) fail(403, "forbidden", "The code doesn't match the request")
        if (keyId == null) {
            if (by != device) fail(409, "invalid_request", "The first key is granted by the device that made it")
            keyId = env.getString("key_id")
            createdAt = Instant.now().toString()
        } else if (env.getString("key_id") != keyId || by !in devices) {
            fail(403, "forbidden", "Only a device with the current key approves")
        }
        envelopes[device to env.getString("key_id")] = env
        devices[device] = JSONObject().put("device_id", device).put("device_name", request.getString("device_name"))
            .put("device_pub", request.getString("device_pub")).put("added_at", Instant.now().toString())
            .put("approved_by_device_id", by)
        requests.remove(device)
        println("files-cloud: $by gave the Files key to ${request.getString("device_name")}")
        return JSONObject()
    }

    private fun rotate(r: JSONObject): JSONObject {
        if (r.getString("rotated_from") != keyId) fail(409, "rev_mismatch", "The key changed meanwhile")
        val list = r.getJSONArray("envelopes")
        for (i in 0 until list.length()) list.getJSONObject(i).let { envelopes[it.getString("device_id") to it.getString("key_id")] = it }
        rotatedFrom = keyId
        keyId = r.getString("key_id")
        rotationNeeded = false
        println("files-cloud: new Files key $keyId")
        return JSONObject()
    }

    /** The other computers a replica of this one could sit on. */
    @Synchronized
    fun placement(cid: String, rootId: String) = JSONObject().put("computer_id", cid).put("root_id", rootId).put("needed_bytes", 0)
        .put("options", JSONArray(cloud.computers.values.filter { it.id != cid }.map {
            JSONObject().put("device_id", it.id).put("label", it.name).put("score", 1).put("eligible", it.id in computerKeys)
                .put("reason", if (it.id in computerKeys) "has the key" else "no key yet").put("free_bytes", 1L shl 40)
                .put("computer_state", cloud.stateOf(it).wire)
        }))

    // ---- the devices the stand-in plays -----------------------------------------------------

    /** `keys ask NAME [CODE]`, `keys check NAME`, `keys show`. */
    @Synchronized
    fun console(w: List<String>): String = when (w.getOrNull(1)) {
        "ask" -> addRequest(requestOf("dev_${w[2]}", w[2], w.getOrNull(3))).let { "${w[2]} asks for the key with code ${it.getString("confirm_code")}" }
        "check" -> {
            val env = envelopes["dev_${w[2]}" to keyId] ?: fail(404, "not_found", "${w[2]} has no envelope of the current key")
            "${w[2]} opens ${FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(env), secretOf("dev_${w[2]}")).keyId}"
        }
        "show" -> info().toString(2)
        else -> "keys ask NAME [CODE] | keys check NAME | keys show"
    }

    // ---- a computer's side: its key, and the replicas it holds ------------------------------

    @Synchronized
    fun replicas(ex: HttpExchange, c: FilesCloud.Computer, p: List<String>, body: () -> JSONObject): Any = when {
        ex.requestMethod == "GET" && p == listOf("key") -> requestOf(c.id, c.name)
        ex.requestMethod == "PUT" && p == listOf("key") -> {
            computerKeys[c.id] = FilesKeyCrypto.unwrap(FilesKeyCrypto.Envelope.fromJson(body()), secretOf(c.id))
            println("files-cloud: ${c.name} holds Files key ${computerKeys[c.id]!!.keyId}")
            JSONObject()
        }
        ex.requestMethod == "GET" && p.size == 2 && p[1] == "head" -> head(c, p[0])
        ex.requestMethod == "GET" && p.size == 3 && p[1] == "blobs" -> blobs["${p[0]}/${p[2]}"] ?: fail(404, "not_found", "No such blob")
        else -> fail(404, "not_found", "No such route")
    }

    /** Seals a fresh replica of the source folder that [rid] names: catalog and file chunks, then the head. */
    private fun head(host: FilesCloud.Computer, rid: String): ByteArray {
        val frk = computerKeys[host.id] ?: fail(404, "not_found", "No replica here")
        val (source, rootId) = cloud.computers.values.filter { it.id != host.id }
            .flatMap { s -> cloud.replicatedRoots(s).map { s to it } }
            .firstOrNull { (s, r) -> FilesKeyCrypto.replicaId(s.id, r, host.id) == rid } ?: fail(404, "not_found", "No replica here")
        val chunkKey = frk.subkey("files-replica/1/$rid")
        fun seal(plain: ByteArray): String {
            val hash = Blake3.hashHex(plain)
            val locator = Blake3.keyedHashHex(chunkKey, FilesKeyCrypto.unhex(hash)!!)
            val nonce = FilesKeyCrypto.randomBytes(24)
            val header = JSONObject().put("v", 1).put("cipher", FilesKeyCrypto.CIPHER).put("key_id", frk.keyId)
                .put("nonce", FilesKeyCrypto.b64url(nonce)).put("locator", locator).put("plaintext_size", plain.size)
            blobs["$rid/$locator"] = framed(header, XChaCha20Poly1305.seal(plain, chunkKey, nonce,
                "afc1|1|${FilesKeyCrypto.CIPHER}|${frk.keyId}|$locator|${plain.size}".toByteArray()))
            return hash
        }
        val items = JSONArray()
        for ((item, file) in cloud.rootFiles(source, rootId)) {
            val bytes = file.readBytes()
            val chunks = (bytes.indices step CHUNK).map { JSONObject().put("hash", seal(bytes.copyOfRange(it, minOf(it + CHUNK, bytes.size)))) }
            items.put(JSONObject().put("item_id", item.id).put("kind", "file").put("rev", item.rev)
                .put("content_hash", item.contentHash).put("size", item.size).put("chunks", JSONArray(chunks)))
        }
        val catalog = JSONObject().put("items", items).toString().toByteArray()
        val head = JSONObject().put("replica_id", rid).put("catalog_size", catalog.size).put("catalog_hash", Blake3.hashHex(catalog))
            .put("parts", JSONArray(listOf(JSONObject().put("hash", seal(catalog)))))
        val nonce = FilesKeyCrypto.randomBytes(24)
        println("files-cloud: ${host.name} serves its replica of ${source.name}'s $rootId")
        return framed(JSONObject().put("v", 1).put("key_id", frk.keyId).put("nonce", FilesKeyCrypto.b64url(nonce)),
            XChaCha20Poly1305.seal(head.toString().toByteArray(), frk.subkey("files-replica/1/$rid/head"), nonce,
                "afh1|1|$rid|${frk.keyId}".toByteArray()))
    }

    /** u32 big-endian header length, the header JSON, then the sealed body. */
    private fun framed(header: JSONObject, body: ByteArray): ByteArray {
        val h = header.toString().toByteArray()
        return ByteArrayOutputStream().apply {
            write(byteArrayOf((h.size ushr 24).toByte(), (h.size ushr 16).toByte(), (h.size ushr 8).toByte(), h.size.toByte()))
            write(h)
            write(body)
        }.toByteArray()
    }

    private companion object {
        const val CHUNK = 1 shl 20
    }
}
