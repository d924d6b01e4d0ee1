// Stand-in for the Files cloud, which cannot be had here: the sign-in page, the control plane
// (computers, endpoints, wake consent and settings, unlock), the relay, and behind it each
// computer's Files v2 API over a local folder. One process on 127.0.0.1; the start and the tests
// run it, and `main` runs it alone. It does the work for real: the folders are read and written,
// uploads are chunked and verified with BLAKE3, changes are found by rescanning.
package filescloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalvevex.app.files.Blake3
import com.zalvevex.app.files.WireJson
import com.zalvevex.files.contract.ChangeEntry
import com.zalvevex.files.contract.ChangeOp
import com.zalvevex.files.contract.ChangesResponse
import com.zalvevex.files.contract.ChunkPutResponse
import com.zalvevex.files.contract.ChunkRef
import com.zalvevex.files.contract.ComputerState
import com.zalvevex.files.contract.ConflictInfo
import com.zalvevex.files.contract.DeleteRequest
import com.zalvevex.files.contract.DeleteResponse
import com.zalvevex.files.contract.EndpointsResponse
import com.zalvevex.files.contract.EndpointsResponseHost
import com.zalvevex.files.contract.Freshness
import com.zalvevex.files.contract.Item
import com.zalvevex.files.contract.ItemKind
import com.zalvevex.files.contract.ListResponse
import com.zalvevex.files.contract.MkdirRequest
import com.zalvevex.files.contract.MoveRequest
import com.zalvevex.files.contract.MutationResponse
import com.zalvevex.files.contract.OnConflict
import com.zalvevex.files.contract.Permissions
import com.zalvevex.files.contract.PrincipalKind
import com.zalvevex.files.contract.PrincipalRef
import com.zalvevex.files.contract.Root
import com.zalvevex.files.contract.RootKind
import com.zalvevex.files.contract.RootPolicy
import com.zalvevex.files.contract.RootsResponse
import com.zalvevex.files.contract.ServedBy
import com.zalvevex.files.contract.StatResponse
import com.zalvevex.files.contract.TransportCandidate
import com.zalvevex.files.contract.TransportKind
import com.zalvevex.files.contract.TrashEntry
import com.zalvevex.files.contract.UploadChunksAppend
import com.zalvevex.files.contract.UploadCommitResponse
import com.zalvevex.files.contract.UploadCreateRequest
import com.zalvevex.files.contract.UploadState
import com.zalvevex.files.contract.UploadStatus
import com.zalvevex.files.contract.VersionPolicy
import com.zalvevex.files.contract.WakeConsentRequest
import com.zalvevex.files.contract.WakeConsentResponse
import com.zalvevex.files.contract.WakeConsentResponseComputerState
import com.zalvevex.files.contract.WakeHint
import com.zalvevex.files.contract.WakeSetting
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher

class FilesCloud(val dir: File, port: Int = 0) {
    /** An answer other than 2xx, written as the Files error body. */
    class Fail(val status: Int, val code: String, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

    /** One computer: its folder (one sub-folder per root) and what the cloud knows of it. */
    inner class Computer(val id: String, val name: String, var state: ComputerState, var wake: WakeSetting) {
        val folder = File(dir, id)
        @Volatile var awakeAt = 0L
        // Item ids by path relative to the folder, and their last scanned (parent, name, rev).
        val ids = HashMap<String, String>()
        val seen = HashMap<String, Triple<String?, String, String>>()
        val log = ArrayList<ChangeEntry>()
        val tasks = LinkedHashMap<String, JSONObject>()
    }

    private class Upload(val cid: String, val req: UploadCreateRequest, val refs: ArrayList<ChunkRef>, val expires: Long)

    private val lock = Object()
    private val random = SecureRandom()
    private val epoch = System.currentTimeMillis().toString(36)
    private var seq = 0L
    private var nextId = 0L
    private val tokens = HashSet<String>()
    private val tickets = HashMap<String, Pair<String, Long>>()
    private val grants = HashMap<String, Pair<String, Long>>()
    private val uploads = HashMap<String, Upload>()
    private val hashes = HashMap<String, String>()
    val computers = LinkedHashMap<String, Computer>()
    private val keys = FilesKeyService(this)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val config = File(dir, "computers.json")
        if (!config.exists()) seed(config)
        val arr = JSONArray(config.readText())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            computers[o.getString("id")] = Computer(o.getString("id"), o.getString("name"),
                ComputerState.valueOf(o.optString("state", "awake").uppercase()),
                WakeSetting.valueOf(o.optString("wake", "ask").uppercase()))
        }
        computers.values.forEach { synchronized(lock) { scan(it) } }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "files-cloud").apply { isDaemon = true } }
        server.createContext("/") { ex -> serve(ex) }
    }

    fun start(): FilesCloud = apply { server.start() }
    fun stop() = server.stop(0)

    /** Two computers with a few files, when the folder has none yet. */
    private fun seed(config: File) {
        dir.mkdirs()
        config.writeText("""[{"id":"studio","name":"Studio Mac","state":"awake","wake":"ask"},""" +
            """{"id":"tower","name":"Tower PC","state":"asleep","wake":"ask"}]""")
        fun put(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
        put("studio/Home/notes.txt", "Groceries: eggs, milk, bread.\n")
        put("studio/Home/Projects/plan.md", "# Plan\n\n1. Sketch\n2. Build\n3. Ship\n")
        put("studio/Home/Projects/budget.csv", "item,cost\nwood,120\npaint,45\n")
        put("studio/Private/passwords-hint.txt", "The hint is the dog's name.\n")
        File(dir, "studio/Inbox").mkdirs()
        put("tower/Home/report.txt", "Quarterly report, draft 3.\n")
    }

    // ---- console: what the computer's owner does -------------------------------------------

    fun sleep(cid: String) { computer(cid).state = ComputerState.ASLEEP }
    fun wakeNow(cid: String) { computer(cid).state = ComputerState.AWAKE }
    fun goOffline(cid: String) { computer(cid).state = ComputerState.OFFLINE }

    /** An agent-readable file dropped into the computer's Inbox waits for approval as a task. */
    fun drop(cid: String, name: String, text: String) {
        val c = computer(cid)
        File(c.folder, "Inbox").mkdirs()
        File(c.folder, "Inbox/$name").writeText(text)
        synchronized(lock) { scan(c) }
    }

    fun tasks(cid: String): List<JSONObject> = synchronized(lock) { computer(cid).tasks.values.toList() }

    private fun computer(cid: String) = computers[cid] ?: throw Fail(404, "not_found", "No computer $cid")

    // ---- HTTP --------------------------------------------------------------------------------

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val q = query(ex.requestURI.rawQuery)
            when {
                path == "/files/connect-android" -> connect(ex, q)
                path.startsWith("/api/v1/") -> { bearer(ex); control(ex, path.removePrefix("/api/v1/").split('/').map(::dec), q) }
                path.startsWith("/relay/") -> {
                    bearer(ex)
                    val parts = path.removePrefix("/relay/").split('/').map(::dec)
                    val prefix = listOf("api", "v1", "files", "v2")
                    if (parts.size < 5 || parts.subList(1, 5) != prefix) throw Fail(404, "not_found", "No such route")
                    files(ex, computer(parts[0]), parts.drop(5), q)
                }
                else -> throw Fail(404, "not_found", "No such route")
            }
        } catch (f: Fail) {
            val body = JSONObject(f.extra.toString()).put("error", f.code).put("code", f.code).put("message", f.message)
            reply(ex, f.status, body.toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            reply(ex, 500, JSONObject().put("error", "internal").put("code", "internal")
                .put("message", e.toString()).toString().toByteArray(), "application/json")
        } finally {
            ex.close()
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("content-type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun json(ex: HttpExchange, value: Any) =
        reply(ex, 200, (if (value is JSONObject) value else WireJson.encode(value)).toString().toByteArray(), "application/json")

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })

    private fun bearer(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        if (synchronized(lock) { token !in tokens }) throw Fail(401, "unauthorized", "Sign in again.")
    }

    private fun id(prefix: String) = prefix + Blake3.hex(ByteArray(9).also { random.nextBytes(it) })

    // ---- sign-in: the connect page signs the user in at once and hands the token back sealed ----

    private fun connect(ex: HttpExchange, q: Map<String, String>) {
        val state = q["state"] ?: throw Fail(400, "invalid_request", "state is missing")
        val pk = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(q["pk"] ?: throw Fail(400, "invalid_request", "pk is missing"))))
        val token = id("tok_")
        synchronized(lock) { tokens += token }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, pk) }
        val sealed = Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.doFinal(token.toByteArray()))
        ex.responseHeaders.set("location", "zalvevex-files://signin?state=${enc(state)}&sealed=$sealed")
        reply(ex, 302, ByteArray(0), "text/plain")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ---- control plane -----------------------------------------------------------------------

    private fun control(ex: HttpExchange, p: List<String>, q: Map<String, String>) {
        val method = ex.requestMethod
        if (p == listOf("computers") && method == "GET") {
            val arr = JSONArray()
            for (c in computers.values) arr.put(JSONObject().put("id", c.id).put("name", c.name).put("runtime_type", "desktop")
                .put("status", if (state(c) == ComputerState.AWAKE) "online" else c.state.wire).put("wakeable", c.wake != WakeSetting.NEVER))
            return json(ex, JSONObject().put("computers", arr))
        }
        if (p[0] == "files-keys") return json(ex, keys.serve(ex, p.drop(1), q) { body(ex) })
        if (p.size != 3 || p[0] != "computer-files") throw Fail(404, "not_found", "No such route")
        val c = computer(p[1])
        when (p[2]) {
            "endpoints" -> json(ex, EndpointsResponse(c.id, state(c), c.wake,
                listOf(TransportCandidate(TransportKind.RELAY, "$base/relay/${enc(c.id)}", 10, MAX_REQUEST)),
                host = EndpointsResponseHost.OWN_DEVICE))
            "wake" -> {
                c.wake = WakeSetting.valueOf(body(ex).getString("wake").uppercase())
                json(ex, JSONObject().put("computer_id", c.id).put("wake", c.wake.wire))
            }
            "wake-consent" -> {
                val req = WireJson.decodeObject(body(ex), WakeConsentRequest::class.java)
                if (c.state == ComputerState.OFFLINE) throw Fail(503, "offline", "${c.name} is offline.")
                if (c.wake == WakeSetting.NEVER) throw Fail(403, "wake_denied", "Waking is off for ${c.name}.")
                val ticket = id("wt_")
                val expires = System.currentTimeMillis() + 120_000
                synchronized(lock) { tickets[ticket] = c.id to expires }
                if (c.state == ComputerState.ASLEEP) {
                    c.state = ComputerState.WAKING
                    c.awakeAt = System.currentTimeMillis() + WAKE_MS
                }
                println("files-cloud: ${req.deviceId} wakes ${c.name} (${req.reason.wire})")
                json(ex, WakeConsentResponse(ticket, Instant.ofEpochMilli(expires).toString(),
                    if (state(c) == ComputerState.AWAKE) WakeConsentResponseComputerState.AWAKE else WakeConsentResponseComputerState.WAKING,
                    WAKE_MS / 1000))
            }
            "placement" -> json(ex, keys.placement(c.id, q["root_id"].orEmpty()))
            "unlock" -> {
                body(ex).getString("device_id")
                val grant = id("ul_")
                val expires = System.currentTimeMillis() + 5 * 60_000
                synchronized(lock) { grants[grant] = c.id to expires }
                json(ex, JSONObject().put("token", grant).put("expires_at", Instant.ofEpochMilli(expires).toString()))
            }
            else -> throw Fail(404, "not_found", "No such route")
        }
    }

    /** The state now: a waking computer is awake once its wake time has passed. */
    private fun state(c: Computer): ComputerState {
        if (c.state == ComputerState.WAKING && System.currentTimeMillis() >= c.awakeAt) c.state = ComputerState.AWAKE
        return c.state
    }

    fun stateOf(c: Computer) = synchronized(lock) { state(c) }

    /** Roots whose sealed copies other computers keep (Home). */
    fun replicatedRoots(c: Computer): List<String> = synchronized(lock) { roots(c).filter { it.policy.replica }.map { it.id } }

    /** Every file of one root, as items, with its file. */
    fun rootFiles(c: Computer, rid: String): List<Pair<Item, File>> = synchronized(lock) {
        scan(c)
        val dir = rootDirs(c).first { rootId(it.name) == rid }
        dir.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }
            .map { item(c, it.relativeTo(c.folder).path) to it }.toList()
    }

    private fun freshness(c: Computer) = state(c).let {
        Freshness(if (it == ComputerState.AWAKE) ServedBy.LIVE else ServedBy.SNAPSHOT, it)
    }

    /** Content needs the computer awake: a ticket wakes it, else the answer says how to. */
    private fun needAwake(ex: HttpExchange, c: Computer) {
        val ticket = ex.requestHeaders.getFirst("x-zalvevex-wake-ticket")
        val valid = synchronized(lock) { tickets[ticket]?.let { it.first == c.id && it.second > System.currentTimeMillis() } == true }
        when (state(c)) {
            ComputerState.AWAKE -> return
            ComputerState.OFFLINE -> throw Fail(503, "offline", "${c.name} is offline.")
            ComputerState.WAKING -> throw Fail(503, "waking", "${c.name} is waking up.", JSONObject().put("retry_after_s", 1))
            ComputerState.ASLEEP -> {
                if (c.wake == WakeSetting.NEVER) throw Fail(403, "wake_denied", "Waking is off for ${c.name}.")
                if (!valid) throw Fail(409, "wake_consent_required", "${c.name} is asleep.", JSONObject().put("wake",
                    WireJson.encode(WakeHint(c.wake, "/api/v1/computer-files/${enc(c.id)}/wake-consent"))))
                c.state = ComputerState.WAKING
                c.awakeAt = System.currentTimeMillis() + WAKE_MS
                throw Fail(503, "waking", "${c.name} is waking up.", JSONObject().put("retry_after_s", 1))
            }
        }
    }

    // ---- the computer's Files v2 API ---------------------------------------------------------

    private fun files(ex: HttpExchange, c: Computer, p: List<String>, q: Map<String, String>) {
        val m = ex.requestMethod
        fun route(method: String, vararg parts: String) =
            m == method && p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        when {
            route("GET", "roots") -> json(ex, synchronized(lock) { scan(c); RootsResponse(c.id, roots(c), freshness(c)) })
            route("GET", "roots", "*", "list") -> json(ex, list(ex, c, p[1], q))
            route("GET", "items", "*") -> json(ex, synchronized(lock) {
                scan(c)
                val item = item(c, pathOf(c, p[1]))
                unlocked(ex, c, item.rootId)
                StatResponse(item, freshness(c))
            })
            route("GET", "roots", "*", "changes") -> json(ex, changes(c, p[1], q))
            route("GET", "items", "*", "content") -> content(ex, c, p[1])
            route("PUT", "roots", "*", "content") -> {
                needAwake(ex, c)
                val tmp = Files.createTempFile("files-cloud", ".put").toFile()
                ex.requestBody.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                val parent = q["parent_id"] ?: throw Fail(400, "invalid_request", "parent_id is missing")
                val (item, conflict) = write(ex, c, parent, q["name"] ?: "", null, q["base_rev"],
                    OnConflict.fromWire(q["on_conflict"] ?: "keep_both") ?: OnConflict.KEEP_BOTH, tmp, q["device_name"])
                json(ex, MutationResponse(item, conflict, cursor()))
            }
            route("POST", "uploads") -> { needAwake(ex, c); json(ex, createUpload(c, WireJson.decodeObject(body(ex), UploadCreateRequest::class.java))) }
            route("POST", "uploads", "*", "chunks") -> json(ex, synchronized(lock) {
                val u = session(c, p[1])
                u.refs += WireJson.decodeObject(body(ex), UploadChunksAppend::class.java).chunks
                status(p[1], u)
            })
            route("GET", "uploads", "*") -> json(ex, synchronized(lock) { status(p[1], session(c, p[1])) })
            route("PUT", "uploads", "*", "chunks", "*") -> json(ex, putChunk(ex, c, p[1], p[3]))
            route("POST", "uploads", "*", "commit") -> { needAwake(ex, c); json(ex, commit(ex, c, p[1])) }
            route("GET", "inbox", "tasks") -> json(ex, synchronized(lock) { scan(c); JSONObject().put("tasks", JSONArray(c.tasks.values)) })
            route("POST", "inbox", "tasks", "*", "approve") -> json(ex, answerTask(c, p[2], "approved"))
            route("POST", "inbox", "tasks", "*", "reject") -> json(ex, answerTask(c, p[2], "rejected"))
            m in setOf("GET", "PUT") && p.firstOrNull() == "replicas" -> when (val r = keys.replicas(ex, c, p.drop(1)) { body(ex) }) {
                is ByteArray -> reply(ex, 200, r, "application/octet-stream")
                else -> json(ex, r)
            }
            route("POST", "mkdir") -> { needAwake(ex, c); json(ex, mkdir(ex, c, WireJson.decodeObject(body(ex), MkdirRequest::class.java))) }
            route("POST", "move") -> { needAwake(ex, c); json(ex, move(ex, c, WireJson.decodeObject(body(ex), MoveRequest::class.java))) }
            route("POST", "delete") -> { needAwake(ex, c); json(ex, delete(ex, c, WireJson.decodeObject(body(ex), DeleteRequest::class.java))) }
            else -> throw Fail(404, "not_found", "No such route")
        }
    }

    // ---- the folder as items -----------------------------------------------------------------

    private fun rootKind(name: String) = when (name) {
        "Home" -> RootKind.ZALVEVEX_HOME
        "Inbox" -> RootKind.INBOX
        else -> RootKind.USER_ADDED
    }

    private fun rootDirs(c: Computer) = c.folder.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }

    private fun rootId(name: String) = name.lowercase()

    private fun roots(c: Computer): List<Root> = rootDirs(c).map {
        val kind = rootKind(it.name)
        Root(rootId(it.name), kind, it.name, policy = RootPolicy(true, true, true, kind == RootKind.INBOX,
            it.name == "Private", false, it.name == "Home", VersionPolicy(10, 30), 30),
            rootItemId = idOf(c, it.name), cursor = cursor(), providerReady = true)
    }

    private fun cursor() = "$epoch.$seq"

    private fun idOf(c: Computer, rel: String): String = c.ids.getOrPut(rel) { "i" + (++nextId) }

    private fun pathOf(c: Computer, id: String): String =
        c.ids.entries.firstOrNull { it.value == id }?.key ?: throw Fail(404, "not_found", "It is no longer on the computer ($id).")

    private fun fileOf(c: Computer, rel: String) = File(c.folder, rel)

    // A folder's revision stays as its contents change: its own metadata is what a rename or move checks.
    private fun rev(f: File) = if (f.isDirectory) "folder" else Files.getLastModifiedTime(f.toPath()).to(TimeUnit.NANOSECONDS).toString(36) + "-" + f.length().toString(36)

    private fun item(c: Computer, rel: String): Item {
        val f = fileOf(c, rel)
        if (!f.exists()) throw Fail(404, "not_found", "${f.name} is gone")
        val parent = rel.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
        val rev = rev(f)
        val hash = if (f.isFile) hashes.getOrPut("$rel@$rev") { blake3(f) } else null
        val at = Instant.ofEpochMilli(f.lastModified()).toString()
        return Item(idOf(c, rel), rootId(rel.substringBefore('/')), parent?.let { idOf(c, it) }, f.name,
            if (f.isDirectory) ItemKind.FOLDER else ItemKind.FILE, if (f.isFile) f.length() else 0, rev, 1, hash,
            if (f.isFile) mime(f.name) else null, at, at,
            permissions = Permissions(true, true, true, true, true, true, rel.startsWith("Inbox"), true, false))
    }

    private fun blake3(f: File): String {
        val h = Blake3()
        f.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                h.update(if (n == buf.size) buf else buf.copyOf(n))
            }
        }
        return h.finalizeHex()
    }

    /** The protected root answers only with an unlock grant for this computer. */
    private fun unlocked(ex: HttpExchange, c: Computer, rid: String) {
        if (rid != "private") return
        val grant = ex.requestHeaders.getFirst("x-zalvevex-unlock")
        val ok = synchronized(lock) { grants[grant]?.let { it.first == c.id && it.second > System.currentTimeMillis() } == true }
        if (!ok) throw Fail(403, "protected_root_locked", "Private is protected. Unlock it on your phone.")
    }

    private fun list(ex: HttpExchange, c: Computer, rid: String, q: Map<String, String>): ListResponse = synchronized(lock) {
        scan(c)
        unlocked(ex, c, rid)
        val parentRel = pathOf(c, q["parent_id"] ?: throw Fail(400, "invalid_request", "parent_id is missing"))
        val all = fileOf(c, parentRel).listFiles().orEmpty().filter { !it.name.startsWith(".") }.sortedBy { it.name }
        val from = q["page_token"]?.toIntOrNull() ?: 0
        val limit = q["limit"]?.toIntOrNull() ?: 500
        val page = all.drop(from).take(limit).map { item(c, "$parentRel/${it.name}") }
        ListResponse(rid, item(c, parentRel), page, (from + limit).takeIf { it < all.size }?.toString(), cursor(), freshness(c))
    }

    private fun content(ex: HttpExchange, c: Computer, iid: String) {
        val rel = synchronized(lock) { pathOf(c, iid) }
        unlocked(ex, c, rootId(rel.substringBefore('/')))
        needAwake(ex, c)
        val f = fileOf(c, rel)
        if (!f.isFile) throw Fail(404, "not_found", "No file $iid")
        val range = ex.requestHeaders.getFirst("range")?.removePrefix("bytes=")
        val bytes = f.readBytes()
        if (range == null) return reply(ex, 200, bytes, mime(f.name))
        val start = range.substringBefore('-').toLong()
        val end = range.substringAfter('-').toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (start >= bytes.size) throw Fail(416, "invalid_request", "The range starts past the end")
        ex.responseHeaders.set("content-range", "bytes $start-$end/${bytes.size}")
        reply(ex, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), mime(f.name))
    }

    // ---- changes: every request rescans the folder against what it saw last -----------------

    private fun scan(c: Computer) {
        val now = HashMap<String, Triple<String?, String, String>>()
        fun walk(f: File, rel: String) {
            val id = idOf(c, rel)
            val parent = rel.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
            now[id] = Triple(parent?.let { idOf(c, it) }, f.name, rev(f))
            if (f.isDirectory) f.listFiles().orEmpty().filter { !it.name.startsWith(".") }.forEach { walk(it, "$rel/${it.name}") }
        }
        rootDirs(c).forEach { walk(it, it.name) }
        val at = Instant.now().toString()
        val by = PrincipalRef(PrincipalKind.OWNER, "owner")
        for ((id, v) in now) {
            val before = c.seen[id]
            val op = when {
                before == null -> ChangeOp.CREATED
                before.first != v.first -> ChangeOp.MOVED
                before.second != v.second -> ChangeOp.RENAMED
                before.third != v.third -> ChangeOp.MODIFIED
                else -> continue
            }
            val rel = pathOf(c, id)
            c.log += ChangeEntry(++seq, op, id, item(c, rel), before?.first?.takeIf { op == ChangeOp.MOVED }, at, by)
            if (op == ChangeOp.CREATED && rel.startsWith("Inbox/") && fileOf(c, rel).isFile) {
                val task = "t" + (++nextId)
                c.tasks[task] = JSONObject().put("task_id", task).put("item_id", id).put("root_id", "inbox")
                    .put("name", fileOf(c, rel).name).put("size", fileOf(c, rel).length())
                    .put("state", "needs_approval").put("created_at", at)
            }
        }
        for ((id, v) in c.seen) if (id !in now) {
            c.log += ChangeEntry(++seq, ChangeOp.DELETED, id, null, v.first, at, by)
            c.ids.entries.removeIf { it.value == id }
        }
        // Waiting change feeds wake only for news, or they would wake each other without end.
        if (c.seen != now) lock.notifyAll()
        c.seen.clear()
        c.seen.putAll(now)
    }

    private fun changes(c: Computer, rid: String, q: Map<String, String>): ChangesResponse = synchronized(lock) {
        val cursor = q["cursor"].orEmpty()
        if (cursor.substringBefore('.') != epoch) throw Fail(410, "cursor_expired", "Start from a new cursor")
        val from = cursor.substringAfter('.').toLongOrNull() ?: throw Fail(410, "cursor_expired", "Start from a new cursor")
        val limit = q["limit"]?.toIntOrNull() ?: 500
        val until = System.currentTimeMillis() + (q["wait_s"]?.toLongOrNull() ?: 0) * 1000
        fun mine() = c.log.filter { it.seq > from && (it.item?.rootId ?: rid) == rid }
        scan(c)
        while (mine().isEmpty() && System.currentTimeMillis() < until) {
            lock.wait(500)
            scan(c)
        }
        val batch = mine().take(limit)
        val more = mine().size > limit
        ChangesResponse(rid, batch, if (more) "$epoch.${batch.last().seq}" else cursor(), more, false, freshness(c))
    }

    // ---- writes ------------------------------------------------------------------------------

    private fun uniqueName(dir: File, name: String, tag: String): String {
        val stem = name.substringBeforeLast('.')
        val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
        var n = 1
        while (true) {
            val candidate = if (tag.isEmpty()) "$stem ($n)$ext" else "$stem ($tag${if (n > 1) " $n" else ""})$ext"
            if (!File(dir, candidate).exists()) return candidate
            n++
        }
    }

    /** Writes [src] as [name] in the parent, or over [itemId]; a changed base or a taken name keeps both. */
    private fun write(
        ex: HttpExchange, c: Computer, parentId: String, name: String, itemId: String?, baseRev: String?,
        onConflict: OnConflict, src: File, device: String?,
    ): Pair<Item, ConflictInfo?> = synchronized(lock) {
        scan(c)
        val parentRel = pathOf(c, parentId)
        unlocked(ex, c, rootId(parentRel.substringBefore('/')))
        if (name.isBlank() || '/' in name) throw Fail(400, "invalid_name", "\"$name\" can't be a file name")
        val targetRel = itemId?.let { pathOf(c, it) } ?: "$parentRel/$name"
        val target = fileOf(c, targetRel)
        var conflict: Pair<String, String>? = null
        if (target.exists()) {
            val current = rev(target)
            val clash = if (baseRev != null) current != baseRev else true
            if (clash) when (onConflict) {
                OnConflict.FAIL -> throw Fail(409, if (baseRev != null) "rev_mismatch" else "already_exists", "${target.name} changed")
                OnConflict.REPLACE -> {}
                OnConflict.KEEP_BOTH -> conflict = current to uniqueName(target.parentFile,
                    target.name, if (baseRev != null) "conflict from ${device ?: "phone"}" else "")
            }
        }
        val outRel = conflict?.let { "${targetRel.substringBeforeLast('/')}/${it.second}" } ?: targetRel
        val out = fileOf(c, outRel)
        Files.move(src.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        out.setReadable(true, false)
        scan(c)
        val item = item(c, outRel)
        item to conflict?.let { (current, copyName) ->
            ConflictInfo(if (baseRev != null) "edit" else "name_taken", idOf(c, targetRel), baseRev ?: current, current, item, copyName)
        }
    }

    private fun mkdir(ex: HttpExchange, c: Computer, req: MkdirRequest): MutationResponse = synchronized(lock) {
        scan(c)
        val parentRel = pathOf(c, req.parentId)
        unlocked(ex, c, rootId(parentRel.substringBefore('/')))
        var name = req.name
        if (File(fileOf(c, parentRel), name).exists()) {
            if (req.onConflict != OnConflict.KEEP_BOTH) throw Fail(409, "already_exists", "$name already exists")
            name = uniqueName(fileOf(c, parentRel), name, "")
        }
        File(fileOf(c, parentRel), name).mkdirs()
        scan(c)
        MutationResponse(item(c, "$parentRel/$name"), null, cursor())
    }

    private fun move(ex: HttpExchange, c: Computer, req: MoveRequest): MutationResponse = synchronized(lock) {
        scan(c)
        val rel = pathOf(c, req.itemId)
        unlocked(ex, c, rootId(rel.substringBefore('/')))
        if ('/' !in rel) throw Fail(400, "invalid_request", "A root folder can't move")
        if (rev(fileOf(c, rel)) != req.baseRev) throw Fail(409, "rev_mismatch", "It changed since you looked")
        val parentRel = req.newParentId?.let { pathOf(c, it) } ?: rel.substringBeforeLast('/')
        if ("$parentRel/".startsWith("$rel/")) throw Fail(400, "invalid_request", "A folder can't move into itself")
        var name = req.newName ?: rel.substringAfterLast('/')
        if (name.isBlank() || '/' in name) throw Fail(400, "invalid_name", "\"$name\" can't be a name")
        if (File(fileOf(c, parentRel), name).exists() && "$parentRel/$name" != rel) {
            if (req.onConflict != OnConflict.KEEP_BOTH) throw Fail(409, "already_exists", "$name already exists")
            name = uniqueName(fileOf(c, parentRel), name, "")
        }
        val to = "$parentRel/$name"
        Files.move(fileOf(c, rel).toPath(), fileOf(c, to).toPath())
        // Ids follow the item and everything under it.
        for (key in c.ids.keys.filter { it == rel || it.startsWith("$rel/") }) c.ids[to + key.removePrefix(rel)] = c.ids.remove(key)!!
        scan(c)
        MutationResponse(item(c, to), null, cursor())
    }

    private fun delete(ex: HttpExchange, c: Computer, req: DeleteRequest): DeleteResponse = synchronized(lock) {
        scan(c)
        val rel = pathOf(c, req.itemId)
        unlocked(ex, c, rootId(rel.substringBefore('/')))
        if ('/' !in rel) throw Fail(400, "invalid_request", "A root folder can't be deleted")
        val f = fileOf(c, rel)
        if (req.baseRev != null && rev(f) != req.baseRev) throw Fail(409, "rev_mismatch", "It changed since you looked")
        val item = item(c, rel)
        val trashed = if (req.permanent) {
            f.deleteRecursively()
            null
        } else {
            val trashId = id("tr_")
            val bin = File(dir, ".trash/${c.id}").apply { mkdirs() }
            Files.move(f.toPath(), File(bin, "$trashId-${f.name}").toPath())
            val now = Instant.now()
            TrashEntry(trashId, item, item.parentId!!, now.toString(), PrincipalRef(PrincipalKind.OWN_DEVICE, "phone"),
                now.plusSeconds(30 * 86_400L).toString())
        }
        scan(c)
        DeleteResponse(trashed, cursor())
    }

    private fun answerTask(c: Computer, id: String, state: String): JSONObject = synchronized(lock) {
        val task = c.tasks[id] ?: throw Fail(404, "not_found", "No task $id")
        if (task.getString("state") != "needs_approval") throw Fail(409, "invalid_request", "Already ${task.getString("state")}")
        task.put("state", state)
        println("files-cloud: ${c.name} task ${task.getString("name")} $state")
        task
    }

    // ---- chunked uploads: chunks are kept by hash, so a chunk the computer has is never sent again ----

    private fun chunkFile(c: Computer, hash: String) = File(dir, ".chunks/${c.id}/$hash")

    private fun session(c: Computer, sid: String): Upload {
        val u = uploads[sid]
        if (u == null || u.cid != c.id) throw Fail(404, "upload_session_not_found", "No upload $sid")
        if (u.expires < System.currentTimeMillis()) throw Fail(410, "upload_session_expired", "Upload $sid expired")
        return u
    }

    private fun status(sid: String, u: Upload): UploadStatus {
        val need = u.refs.map { it.hash }.distinct().filter { !chunkFile(computer(u.cid), it).exists() }
        val received = u.refs.distinctBy { it.hash }.filter { it.hash !in need }.sumOf { it.size }
        return UploadStatus(sid, UploadState.OPEN, need, received, u.req.size, Instant.ofEpochMilli(u.expires).toString(), MAX_REQUEST)
    }

    private fun createUpload(c: Computer, req: UploadCreateRequest): UploadStatus = synchronized(lock) {
        val sid = id("up_")
        val u = Upload(c.id, req, ArrayList(req.chunks), System.currentTimeMillis() + 3_600_000)
        uploads[sid] = u
        status(sid, u).also { println("files-cloud: upload ${req.name}: ${req.totalChunks} chunks, ${it.need.size} needed") }
    }

    private fun putChunk(ex: HttpExchange, c: Computer, sid: String, hash: String): ChunkPutResponse {
        val u = synchronized(lock) { session(c, sid) }
        val bytes = ex.requestBody.readBytes()
        if (bytes.size > MAX_REQUEST) throw Fail(413, "payload_too_large", "A chunk is at most $MAX_REQUEST bytes")
        if (Blake3.hashHex(bytes) != hash) throw Fail(400, "chunk_hash_mismatch", "The chunk does not hash to $hash")
        synchronized(lock) {
            if (u.refs.none { it.hash == hash && it.size == bytes.size.toLong() }) throw Fail(400, "invalid_request", "No such chunk in this upload")
            chunkFile(c, hash).apply { parentFile.mkdirs() }.writeBytes(bytes)
            println("files-cloud: chunk ${hash.take(12)} stored (${bytes.size} bytes)")
            return ChunkPutResponse(hash, true, status(sid, u).need.size.toLong())
        }
    }

    private fun commit(ex: HttpExchange, c: Computer, sid: String): UploadCommitResponse {
        val u = synchronized(lock) { session(c, sid) }
        val req = u.req
        val missing = u.refs.map { it.hash }.distinct().filter { !chunkFile(c, it).exists() }
        if (u.refs.size.toLong() != req.totalChunks || missing.isNotEmpty()) {
            throw Fail(409, "chunk_missing", "${missing.size} chunks are missing", JSONObject().put("missing_chunks", JSONArray(missing)))
        }
        var offset = 0L
        val tmp = Files.createTempFile("files-cloud", ".up").toFile()
        val whole = Blake3()
        tmp.outputStream().use { out ->
            for (ref in u.refs) {
                if (ref.offset != offset) throw Fail(400, "manifest_invalid", "Chunks are not contiguous at $offset")
                val bytes = chunkFile(c, ref.hash).readBytes()
                whole.update(bytes)
                out.write(bytes)
                offset += ref.size
            }
        }
        if (offset != req.size || whole.finalizeHex() != req.contentHash) {
            throw Fail(400, "manifest_invalid", "The chunks do not make the file the upload names")
        }
        val (item, conflict) = write(ex, c, req.parentId, req.name, req.itemId, req.baseRev, req.onConflict, tmp, req.deviceName)
        synchronized(lock) { uploads.remove(sid) }
        return UploadCommitResponse(item, conflict, cursor())
    }

    /** The owner's console: `sleep|wake|offline CID`, `drop CID NAME TEXT`, `tasks CID`, `keys …` (other devices). */
    fun console(line: String): String {
        val w = line.trim().split(Regex("\\s+"), limit = 4)
        return try {
            when (w[0]) {
                "sleep" -> sleep(w[1]).let { "${w[1]} is asleep" }
                "wake" -> wakeNow(w[1]).let { "${w[1]} is awake" }
                "offline" -> goOffline(w[1]).let { "${w[1]} is offline" }
                "drop" -> drop(w[1], w[2], w.getOrElse(3) { "" }).let { "${w[2]} is in ${w[1]}'s Inbox" }
                "tasks" -> tasks(w[1]).joinToString("\n")
                "keys" -> keys.console(w)
                else -> "sleep|wake|offline CID, drop CID NAME TEXT, tasks CID, keys ask NAME [CODE] | check NAME | show"
            }
        } catch (e: Exception) {
            "error: ${e.message}"
        }
    }

    private fun mime(name: String) = java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    companion object {
        const val MAX_REQUEST = 8L shl 20
        /**
         * Waking here is only this delay: no machine is woken, and the state simply reads AWAKE
         * once the delay has passed.
         */
        const val WAKE_MS = 3_000L

        /** Runs alone: `FilesCloud DIR [PORT]`, then one console command per line. */
        @JvmStatic
        fun main(args: Array<String>) {
            val cloud = FilesCloud(File(args[0]), args.getOrNull(1)?.toInt() ?: 8320).start()
            println("files-cloud on ${cloud.base}")
            while (true) println(cloud.console(readLine() ?: break))
        }
    }
}
