package com.zalvevex.app.files

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import com.zalvevex.files.contract.ComputerState
import com.zalvevex.files.contract.ConflictInfo
import com.zalvevex.files.contract.EndpointsResponse
import com.zalvevex.files.contract.ErrorCode
import com.zalvevex.files.contract.Freshness
import com.zalvevex.files.contract.Item
import com.zalvevex.files.contract.ListResponse
import com.zalvevex.files.contract.OnConflict
import com.zalvevex.files.contract.Root
import com.zalvevex.files.contract.RootKind
import com.zalvevex.files.contract.RootsResponse
import com.zalvevex.files.contract.SmallWriteQuery
import com.zalvevex.files.contract.TransportKind
import com.zalvevex.files.contract.UploadCreateRequest
import com.zalvevex.files.contract.UploadState
import com.zalvevex.files.contract.UploadStatus
import com.zalvevex.files.contract.WakeConsentRequest
import com.zalvevex.files.contract.WakeConsentResponse
import com.zalvevex.files.contract.WakeReason
import com.zalvevex.files.contract.WakeSetting
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Central state for the drive: computers and routes, wake tickets and unlock grants,
 * the on-disk metadata and bytes cache, the upload queue, change polling,
 * notifications, and SAF change pokes.
 */
class FilesDrive private constructor(val context: Context) {
    val auth = FilesAuth(context)
    /**
     * noBackupFilesDir keeps the cache out of automatic backup.
     */
    val cache = DriveCache(File(context.noBackupFilesDir, "files-drive"))
    val authority: String = FilesConfig.authority(context)
    /**
     * Poll loops block for minutes, so they each get their own thread from a cached pool. Uploads
     * run on their own single thread.
     */
    val io: ExecutorService = Executors.newCachedThreadPool()
    private val uploadsExec = Executors.newSingleThreadExecutor()

    /** Last fetch is served to the picker and provider from memory first. */
    @Volatile
    var computers: List<Computer> = cache.readComputers()
        private set

    private val prefs: SharedPreferences = context.getSharedPreferences("files_drive", Context.MODE_PRIVATE)

    // Wall-clock of the last computer fetch, so the picker can refresh when opened
    // without re-fetching on every re-entry.
    @Volatile
    private var computersAt = 0L

    /** Why the last computer fetch failed. Null once it refreshes cleanly. */
    @Volatile
    var computersError: String? = null
        private set

    /**
     * Throws 401 UNAUTHORIZED when no token is held, before any network call.
     */
    fun api() = CloudApi(auth.token() ?: throw FilesException(401, ErrorCode.UNAUTHORIZED, null, "Sign in to Northwind Files."),
        FilesConfig.cloudApi(context))

    /** Computers the user hid from Files. A local presentation choice, kept on this device. */
    fun hiddenComputers(): Set<String> =
        prefs.getStringSet("hidden_computers", emptySet()).orEmpty()

    fun setShownInFiles(cid: String, shown: Boolean) {
        val next = hiddenComputers().toMutableSet()
        // Works on a copy, since the stored set must not be modified in place.
        if (shown) next.remove(cid) else next.add(cid)
        prefs.edit().putStringSet("hidden_computers", next).apply()
        notifyRoots()
    }

    /** The computers surfaced in Files: all known computers minus the hidden set. */
    fun computersInFiles(): List<Computer> = hiddenComputers().let { hidden -> computers.filter { it.id !in hidden } }

    fun computer(cid: String): Computer? = computers.firstOrNull { it.id == cid }
    fun computerName(cid: String): String = computer(cid)?.name ?: "Your computer"

    /** Refresh the computer list from the control plane and republish. */
    fun refreshComputers(): List<Computer> {
        try {
            val list = api().computers()
            computers = list
            computersAt = System.currentTimeMillis()
            computersError = null
            cache.writeComputers(list)
            return list
        } catch (e: FilesException) {
            computersError = e.message
            // Only a 401 UNAUTHORIZED signs out. Every failure is rethrown after its message is
            // kept for the picker.
            if (e.code == ErrorCode.UNAUTHORIZED && e.status == 401) auth.signOut()
            throw e
        }
    }

    // Keys of refreshes currently running, so each one runs single-flight.
    private val inflight = ConcurrentHashMap.newKeySet<String>()

    /** At most once a minute, and single-flight. */
    fun refreshComputersAsync() {
        // computersAt moves only on success, so after a failure each call may retry, one at a
        // time.
        if (System.currentTimeMillis() - computersAt < 60_000 || !auth.signedIn()) return
        if (!inflight.add("computers")) return
        io.execute {
            try { refreshComputers() } catch (_: Exception) {
            } finally {
                inflight.remove("computers")
                // Runs on failure too, so the picker can show computersError.
                notifyRoots()
            }
        }
    }

    /** Last known state from the cached route, without an endpoints call. */
    fun knownState(cid: String): ComputerState? = routes[cid]?.ep?.computerState

    // ---- routes -----------------------------------------------------------------

    private data class Route(val ep: EndpointsResponse, val at: Long)

    private val routes = ConcurrentHashMap<String, Route>()

    /** Resolved routes are remembered briefly. */
    fun endpoints(cid: String, maxAgeMs: Long = 60_000): EndpointsResponse {
        /**
         * A route older than maxAgeMs is fetched again and replaces the cached one.
         */
        val hit = routes[cid]?.takeIf { System.currentTimeMillis() - it.at < maxAgeMs }
        if (hit != null) return hit.ep
        return api().endpoints(cid).also { routes[cid] = Route(it, System.currentTimeMillis()) }
    }

    /** FilesClient bound to the computer's best relay route; throws OFFLINE when there
     * is none. Wake credentials ride as a header provider. */
    fun client(cid: String): FilesClient {
        val route = endpoints(cid)
        // The lowest priority value wins, and only RELAY candidates are considered.
        val relay = route.candidates.filter { it.kind == TransportKind.RELAY }.minByOrNull { it.priority }
            ?: throw FilesException(503, ErrorCode.OFFLINE, null,
                "${computerName(cid)} can only be reached from your own network.")
        // Headers are passed as a function, not a map, so tickets and grants are read when the
        // function is called.
        return FilesClient(api(), route.computerId, relay.baseUrl) { headersFor(cid) }
    }

    // ---- wake tickets and unlock grants ------------------------------------------

    // cid -> (ticket, expiry ms)
    private val tickets = ConcurrentHashMap<String, Pair<String, Long>>()
    private val unlocks = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * A ticket with under 2 s left counts as absent, so a wake isn't skipped for a ticket that
     * lapses mid-request. headersFor still sends it until it expires.
     */
    fun hasTicket(cid: String): Boolean =
        (tickets[cid]?.second ?: 0L) > System.currentTimeMillis() + 2_000

    fun isUnlocked(cid: String): Boolean =
        (unlocks[cid]?.second ?: 0L) > System.currentTimeMillis() + 2_000

    /** Holds an unlock grant no longer than UNLOCK_MS from now. */
    fun markUnlocked(cid: String) {
        val (grant, expires) = api().unlock(cid, auth.deviceId)
        val now = System.currentTimeMillis()
        val server = try {
            Instant.parse(expires).toEpochMilli()
        } catch (_: Exception) {
            // Unparseable expiry: hold the grant 10 s short of UNLOCK_MS.
            now + UNLOCK_MS - 10_000
        }
        // Capped at UNLOCK_MS from now. For example, a server expiry 10 minutes out is held for
        // only 5.
        unlocks[cid] = grant to minOf(server, now + UNLOCK_MS)
    }

    private fun headersFor(cid: String): Map<String, String> {
        val headers = mutableMapOf(
            "accept" to "*/*",
            "x-zalvevex-device-id" to auth.deviceId,
            "x-zalvevex-device-name" to auth.deviceName,
            "x-zalvevex-device-platform" to "android",
        )
        tickets[cid]?.takeIf { it.second > System.currentTimeMillis() }
            ?.let { headers["x-zalvevex-wake-ticket"] = it.first }
        unlocks[cid]?.takeIf { it.second > System.currentTimeMillis() }
            ?.let { headers["x-zalvevex-unlock"] = it.first }
        return headers
    }

    /** Mint a wake ticket for this computer. */
    fun consentWake(cid: String, reason: WakeReason, itemId: String?): WakeConsentResponse {
        val resp = api().wakeConsent(cid, WakeConsentRequest(reason, itemId, auth.deviceId))
        val expiry = try {
            Instant.parse(resp.expiresAt).toEpochMilli()
        } catch (_: Exception) {
            // Unparseable expiry: assume a 110 s ticket.
            System.currentTimeMillis() + 110_000
        }
        tickets[cid] = resp.ticket to expiry
        // Waking tickets are tied to a fresh route; see also the inline note.
        routes.remove(cid) // waking advertises a fresh route
        // Consent was given, so the prompt asking for it is removed.
        cancelWakeNotice(cid)
        return resp
    }

    fun setWakeSetting(cid: String, setting: WakeSetting) {
        api().setWake(cid, setting)
        routes.remove(cid)
    }

    /** Ensure the computer is reachable, following its wake setting (or the given hint). */
    fun ensureContent(cid: String, reason: WakeReason, itemId: String?, fileName: String?,
                      hint: WakeSetting? = null) {
        if (hasTicket(cid)) return
        // A tighter 15 s route age than the default, since wake decisions depend on current state.
        val ep = endpoints(cid, maxAgeMs = 15_000)
        // Without a hint, an awake computer needs nothing. With one, the error already said a wake
        // is needed, so a stale AWAKE route is ignored.
        if (hint == null && ep.computerState == ComputerState.AWAKE) return
        // OFFLINE is refused even with a hint, since no wake setting can reach it.
        if (ep.computerState == ComputerState.OFFLINE) {
            throw FilesException(503, ErrorCode.OFFLINE, null, "${computerName(cid)} is offline.")
        }
        when (hint ?: ep.wake) {
            WakeSetting.AUTO -> consentWake(cid, reason, itemId)
            WakeSetting.ASK -> {
                postWakeNotice(cid, reason, itemId, fileName)
                throw WakeNeeded(computerName(cid))
            }
            WakeSetting.NEVER -> throw FilesException(403, ErrorCode.WAKE_DENIED, null,
                "Waking is off for ${computerName(cid)}. Turn it on in Northwind to open files while it sleeps.")
        }
    }

    /** Run one request, waking once when the response says the computer needs it and
     * retrying against a fresh route. Throws WakeNeeded when the policy says to ask. */
    fun <T> withWake(cid: String, reason: WakeReason, itemId: String?, fileName: String?,
                     block: (FilesClient) -> T): T {
        ensureContent(cid, reason, itemId, fileName)
        try {
            return block(client(cid))
        } catch (e: FilesException) {
            if (!e.needsWake) throw e
            routes.remove(cid)
            tickets.remove(cid)
            // The hint forces a wake decision even when the cached route claims AWAKE. It falls
            // back to ASK when the error body names no setting. Clearing the ticket first keeps
            // hasTicket from skipping the wake.
            ensureContent(cid, reason, itemId, fileName, e.body?.wake?.setting ?: WakeSetting.ASK)
            // Only one retry. A failure here, including another wake-needed error, goes to the
            // caller.
            return block(client(cid))
        }
    }

    // ---- item and listing cache ----------------------------------------------------

    private val items = ConcurrentHashMap<String, Item>() // "$cid/$iid"

    fun remember(cid: String, item: Item) {
        items["$cid/${item.id}"] = item
    }

    fun item(cid: String, iid: String): Item? = items["$cid/$iid"]

    fun stat(cid: String, iid: String): Item =
        client(cid).stat(iid).item.also { remember(cid, it) }

    private val rootsMem = ConcurrentHashMap<String, RootsResponse>() // cid

    /**
     * Memory first, then the disk copy, which is kept in memory once decoded.
     */
    fun rootsCached(cid: String): RootsResponse? = rootsMem[cid] ?: run {
        val text = cache.readRoots(cid) ?: return null
        try {
            WireJson.decode(text, RootsResponse::class.java).also { rootsMem[cid] = it }
        } catch (_: Exception) {
            null // torn file: treat as not cached
        }
    }

    fun refreshRoots(cid: String): RootsResponse {
        val text = client(cid).rootsText()
        val resp = WireJson.decode(text, RootsResponse::class.java)
        rootsMem[cid] = resp
        // The raw server text is stored, not a re-encoding.
        cache.writeText(cache.rootsFile(cid), text)
        return resp
    }

    fun root(cid: String, rid: String): Root? = rootsCached(cid)?.roots?.firstOrNull { it.id == rid }

    /** A stored listing, with the freshness block kept beside the items. */
    class Listing(val items: List<Item>, val freshness: Freshness?, val at: Long)

    /** Folder list, pages already merged and cached. Null when never fetched. */
    fun listingCached(cid: String, rid: String, parent: String): Listing? {
        val obj = cache.readList(cid, rid, parent) ?: return null
        return try {
            val arr = obj.getJSONArray("items")
            val items = (0 until arr.length()).map {
                WireJson.decodeObject(arr.getJSONObject(it), Item::class.java)
            }
            items.forEach { remember(cid, it) }
            Listing(
                items,
                obj.optJSONObject("freshness")?.let { WireJson.decodeObject(it, Freshness::class.java) },
                obj.optLong("at"),
            )
        } catch (_: Exception) {
            null // torn file: treat as not cached
        }
    }

    // Listing keys whose cached contents may be out of date.
    private val stale = ConcurrentHashMap.newKeySet<String>()

    /** A listing fetched recently enough, and not marked stale since. */
    fun isFresh(cid: String, rid: String, parent: String, l: Listing?): Boolean =
        l != null && !stale.contains(listKey(cid, rid, parent)) &&
            System.currentTimeMillis() - l.at < LIST_FRESH_MS

    // Why the last refresh of a folder/root failed, with the time it failed.
    private val lastErrors = ConcurrentHashMap<String, Pair<String, Long>>()

    /** The last refresh failure for this folder, if it happened within the last minute. */
    fun lastError(cid: String, rid: String, parent: String): String? {
        val e = lastErrors[listKey(cid, rid, parent)] ?: return null
        return if (System.currentTimeMillis() - e.second < 60_000) e.first else null
    }

    /** Fetch all pages, merge, cache, and enroll the folder for change ticks. */
    fun refreshListing(cid: String, rid: String, parent: String): Listing {
        val client = client(cid)
        val merged = JSONArray()
        var freshness: JSONObject? = null
        var cursor: String? = null
        var token: String? = null
        var pages = 0
        do {
            // Items are kept as raw JSON when merged, so the cache holds them exactly as received.
            val text = client.listText(rid, parent, token)
            val obj = JSONObject(text)
            val resp = WireJson.decode(text, ListResponse::class.java)
            val arr = obj.getJSONArray("items")
            for (i in 0 until arr.length()) merged.put(arr.get(i))
            resp.items.forEach { remember(cid, it) }
            remember(cid, resp.parent)
            freshness = obj.optJSONObject("freshness")
            cursor = resp.cursor
            token = resp.nextPageToken
            pages++
        } while (token != null && pages < 20)
        val now = System.currentTimeMillis()
        cache.writeText(cache.listFile(cid, rid, parent),
            JSONObject().put("items", merged).put("freshness", freshness).put("at", now).toString())
        stale.remove(listKey(cid, rid, parent))
        lastErrors.remove(listKey(cid, rid, parent))
        // Enrolls the folder so feed resets and expired cursors can mark it stale.
        knownParents.getOrPut("$cid\u0000$rid") { ConcurrentHashMap.newKeySet() }.add(parent)
        // putIfAbsent keeps a cursor the poller has already advanced. A listing's cursor would
        // otherwise move the feed back.
        if (cursor != null) cursors.putIfAbsent("$cid\u0000$rid", cursor)
        // Freshness says the computer's state just changed: don't trust the route cache.
        freshness?.let {
            val hint = WireJson.decodeObject(it, Freshness::class.java)
            val cached = routes[cid]
            if (cached != null && cached.ep.computerState != hint.computerState) routes.remove(cid)
        }
        // Read back from disk so callers see what is cached. The empty fallback covers a write
        // that can't be read back.
        return listingCached(cid, rid, parent) ?: Listing(emptyList(), null, now)
    }

    /** Fire-and-forget refresh, single-flight per folder. A failure within the last
     * 15 s is not retried. `notifyDocId` is ticked when the refresh ends either way. */
    fun refreshListingAsync(cid: String, rid: String, parent: String, notifyDocId: String) {
        val key = listKey(cid, rid, parent)
        val failed = lastErrors[key]
        // A failure within the last 15 s is not retried; lastError shows it for 60 s.
        if (failed != null && System.currentTimeMillis() - failed.second < 15_000) {
            return
        }
        // One shared key set covers the computers, roots and folder refreshes.
        if (!inflight.add(key)) return
        io.execute {
            try {
                refreshListing(cid, rid, parent)
            } catch (e: Exception) {
                lastErrors[key] = (e.message ?: "Couldn't reach ${computerName(cid)}") to System.currentTimeMillis()
            } finally {
                inflight.remove(key)
                notifyChildren(notifyDocId)
            }
        }
    }

    /** The last roots refresh failure, if it happened within the last minute. */
    fun rootsError(cid: String): String? {
        val e = lastErrors["roots\u0000$cid"] ?: return null
        return if (System.currentTimeMillis() - e.second < 60_000) e.first else null
    }

    /** Same fire-and-forget contract as [refreshListingAsync], for the roots. */
    fun refreshRootsAsync(cid: String) {
        val key = "roots\u0000$cid"
        val failed = lastErrors[key]
        if (failed != null && System.currentTimeMillis() - failed.second < 15_000) return
        if (!inflight.add(key)) return
        io.execute {
            try {
                refreshRoots(cid)
                lastErrors.remove(key)
            } catch (e: Exception) {
                lastErrors[key] = (e.message ?: "Couldn't reach ${computerName(cid)}") to System.currentTimeMillis()
            } finally {
                inflight.remove(key)
                notifyChildren(DocIds.computer(cid))
                notifyRoots()
            }
        }
    }

    /** Insert or replace one item in a cached listing so the change shows before the
     * next reconcile. No listing cached is a no-op. `removeId` drops a second entry too,
     * so the folder doesn't list it twice. */
    fun putInListing(cid: String, rid: String, item: Item, removeId: String? = null) {
        // A root folder has no parent listing, so there is nothing to update.
        val parent = item.parentId ?: return
        val obj = cache.readList(cid, rid, parent) ?: return
        val arr = obj.getJSONArray("items")
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val id = arr.getJSONObject(i).optString("id")
            // Both the item's old entry and removeId are dropped, and the item is then appended at
            // the end.
            if (id != item.id && id != removeId) out.put(arr.get(i))
        }
        out.put(WireJson.encode(item))
        cache.writeText(cache.listFile(cid, rid, parent), obj.put("items", out).toString())
        remember(cid, item)
    }

    fun dropFromListing(cid: String, rid: String, parent: String, itemId: String) {
        val obj = cache.readList(cid, rid, parent) ?: return
        val arr = obj.getJSONArray("items")
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optString("id") != itemId) out.put(arr.get(i))
        }
        cache.writeText(cache.listFile(cid, rid, parent), obj.put("items", out).toString())
    }

    // ---- change polling -------------------------------------------------------------

    private val watched = ConcurrentHashMap<String, Long>() // "$cid\u0000$rid" -> expiry
    private val polling = ConcurrentHashMap.newKeySet<String>()
    private val cursors = ConcurrentHashMap<String, String>() // "$cid\u0000$rid" -> cursor
    // Folders listed so far, per root: the ones to mark stale when the feed can't say what changed.
    private val knownParents = ConcurrentHashMap<String, MutableSet<String>>() // "$cid\u0000$rid"

    /** Poll this root's change feed until WATCH_MS after the last call. */
    fun watch(cid: String, rid: String) {
        val key = "$cid\u0000$rid"
        watched[key] = System.currentTimeMillis() + WATCH_MS
        // The set entry makes sure only one loop runs per root. Repeated watch calls only push the
        // expiry out.
        if (polling.add(key)) io.execute { pollLoop(cid, rid, key) }
    }

    private fun pollLoop(cid: String, rid: String, key: String) {
        try {
            while (true) {
                // The loop ends when the watch lapses or on sign-out. signOut clears watched, so
                // loops exit at the next check.
                if ((watched[key] ?: 0L) <= System.currentTimeMillis() || !auth.signedIn()) break
                // The poller's own cursor comes before the one cached with the roots.
                var cursor = cursors[key] ?: root(cid, rid)?.cursor
                // No cursor to poll from yet: fetch the roots for one, else try again later.
                if (cursor == null) {
                    cursor = try {
                        refreshRoots(cid).roots.firstOrNull { it.id == rid }?.cursor
                    } catch (_: Exception) {
                        null
                    }
                    if (cursor == null) {
                        Thread.sleep(30_000)
                        continue
                    }
                }
                val started = System.currentTimeMillis()
                try {
                    val resp = client(cid).changes(rid, cursor, 25)
                    val notify = HashSet<String>()
                    if (resp.resetRequired) {
                        // The feed can't say which folders changed: mark every known one stale.
                        for (parent in knownParents[key].orEmpty()) {
                            stale.add(listKey(cid, rid, parent))
                            notify.add(DocIds.item(cid, rid, parent))
                        }
                        notify.add(DocIds.computer(cid))
                    }
                    for (c in resp.changes) {
                        // Read before remember() overwrites it, so the item's previous parent is
                        // still known when the feed gives no oldParentId.
                        val before = item(cid, c.itemId)
                        c.item?.let { remember(cid, it) }
                        // Up to three folders go stale per change: the new parent, the feed's old
                        // parent and the locally known old parent. Nulls are dropped, so a
                        // deletion with no item still marks the old folders.
                        for (parent in listOf(c.item?.parentId, c.oldParentId, before?.parentId).filterNotNull()) {
                            // A change with no item falls back to the polled root.
                            val r = c.item?.rootId ?: rid
                            stale.add(listKey(cid, r, parent))
                            notify.add(DocIds.item(cid, r, parent))
                        }
                    }
                    // The cursor moves forward only after every change in the batch has been
                    // applied.
                    cursors[key] = resp.cursor
                    if (resp.changes.isNotEmpty() && root(cid, rid)?.kind == RootKind.INBOX) {
                        notifyNewInboxTasks(cid)
                    }
                    for (doc in notify) notifyChildren(doc)
                    if (resp.freshness.computerState == ComputerState.AWAKE && hasWaiting(cid)) {
                        // Uploads that waited for this computer can go now.
                        routes.remove(cid)
                        kickUploads()
                    }
                    // Pacing: asleep waits 60 s; awake, caught up and answered within 5 s waits 10
                    // s; more pending, or a reply that took 5 s or longer, polls again at once.
                    if (resp.freshness.computerState != ComputerState.AWAKE) {
                        Thread.sleep(60_000)
                    } else if (!resp.hasMore && System.currentTimeMillis() - started < 5_000) {
                        Thread.sleep(10_000)
                    }
                } catch (e: FilesException) {
                    // Both cursors are dropped so the next turn fetches a new one.
                    if (e.code == ErrorCode.CURSOR_EXPIRED) {
                        cursors.remove(key)
                        rootsMem.remove(cid) // its cursor died with it: refetch fresh ones
                        cache.rootsFile(cid).delete() // and the disk copy, which holds it too
                        // Listing freshness is unprovable now: mark every folder in this root stale.
                        for (parent in knownParents[key].orEmpty()) {
                            stale.add(listKey(cid, rid, parent))
                            notifyChildren(DocIds.item(cid, rid, parent))
                        }
                    } else if (e.status == 401) {
                        break
                    } else {
                        Thread.sleep(30_000)
                    }
                } catch (e: InterruptedException) {
                    // Rethrown so the outer handler ends the loop, not the 30 s retry below.
                    throw e
                } catch (_: Exception) {
                    Thread.sleep(30_000)
                }
            }
        } catch (_: InterruptedException) {
            // shutting down
        } finally {
            // Freed on every exit, so a later watch can start a new loop.
            polling.remove(key)
        }
    }

    /** Notifies once per inbox task in `needs_approval` state. */
    private fun notifyNewInboxTasks(cid: String) {
        try {
            val arr = JSONObject(client(cid).inboxTasksText()).optJSONArray("tasks") ?: return
            // Copied, since the set returned by SharedPreferences must not be modified.
            val notified = prefs.getStringSet("inbox_notified", emptySet())?.toMutableSet() ?: LinkedHashSet()
            var fresh = 0
            var firstName = ""
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                if (t.optString("state") != "needs_approval") continue
                val id = t.optString("task_id")
                if (id.isNotEmpty() && notified.add(id)) {
                    if (fresh == 0) firstName = t.optString("name")
                    fresh++
                }
            }
            if (fresh == 0) return
            // Saved only when something new was found, and capped at 200 ids.
            prefs.edit().putStringSet("inbox_notified", notified.toList().takeLast(200).toSet()).apply()
            val intent = PendingIntent.getActivity(
                context, NOTE_INBOX, Intent(context, InboxActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // One notification per computer, so a later alert replaces an earlier one. Distinct
            // cids can share the low 16 bits.
            post(
                NOTE_INBOX + (cid.hashCode() and 0xFFFF),
                "Inbox needs approval",
                if (fresh == 1) "$firstName is waiting in ${computerName(cid)}. Your agent reads it only after you approve."
                else "$fresh files are waiting in ${computerName(cid)}. Your agent reads them only after you approve.",
                intent,
            )
        } catch (_: Exception) {
            // Best-effort: a missed poll is caught up on the next one.
        }
    }

    // ---- uploads ---------------------------------------------------------------------

    fun newPending(cid: String, rid: String, parent: String, name: String, mime: String, state: String): UploadRecord {
        val rec = UploadRecord(
            UUID.randomUUID().toString(), cid, rid, parent,
            name, mime, null, null,
            cache.newStaging().path, state,
        )
        rec.file.createNewFile() // an empty create has no writes before the close
        cache.save(rec)
        return rec
    }

    /** Records an edit of an existing item, with its new bytes already staged. */
    fun newEdit(cid: String, rid: String, item: Item, staging: File): UploadRecord {
        val rec = UploadRecord(
            UUID.randomUUID().toString(), cid, rid,
            item.parentId ?: throw IllegalStateException("A root folder can't be replaced"),
            item.name, item.mime ?: "application/octet-stream",
            item.id, item.rev, staging.path, "writing",
        )
        cache.save(rec)
        return rec
    }

    fun queue(rec: UploadRecord, delayMs: Long = 0) {
        // Clears the previous error so a requeued record doesn't show a stale reason.
        rec.state = "queued"
        rec.error = null
        cache.save(rec)
        kickUploads(delayMs)
        // Also scheduled so the queue drains once a network is available, even if this kick fails.
        scheduleUploadJob()
    }

    fun kickUploads(delayMs: Long = 0) {
        uploadsExec.execute {
            try {
                // The sleep holds the single uploads thread, so other kicks wait behind it.
                if (delayMs > 0) Thread.sleep(delayMs)
                // A job is scheduled only when records are left for a timed retry.
                if (runUploads()) scheduleUploadJob()
            } catch (_: Exception) {
                scheduleUploadJob() // a record couldn't become a request yet; try later
            }
        }
    }

    /** Whether the computer's route says it is awake; false when it can't be resolved. */
    private fun awakeNow(cid: String): Boolean = try {
        endpoints(cid, maxAgeMs = 30_000).computerState == ComputerState.AWAKE
    } catch (_: Exception) {
        false
    }

    /** Whether any upload for this computer waits for it to wake. */
    fun hasWaiting(cid: String): Boolean =
        cache.records().any { it.computerId == cid && it.state == "waiting_wake" }

    /** Drain queued and waiting uploads. Serialized. Returns true when records remain
     * for a timed retry. */
    @Synchronized
    fun runUploads(): Boolean {
        if (!auth.signedIn()) return false
        cache.pruneRecords()
        var retryLater = false
        // Computers found asleep in this pass, and one awake probe per computer.
        val asleep = HashSet<String>()
        val awake = HashMap<String, Boolean>()
        for (rec in cache.records()) {
            // Back to queued for a timed retry.
            fun next(why: String?) {
                rec.state = "queued"
                rec.error = why
                cache.save(rec)
                retryLater = true
            }
            // Parks the record and marks its computer asleep for the rest of this pass.
            fun wait(why: String?) {
                rec.state = "waiting_wake"
                rec.error = why
                cache.save(rec)
                retryLater = true
                asleep += rec.computerId
            }
            // A waiting record is only tried once its computer is known to be awake.
            if (rec.state == "waiting_wake" && rec.computerId !in asleep && !hasTicket(rec.computerId)) {
                val live = awake.getOrPut(rec.computerId) { awakeNow(rec.computerId) }
                if (!live) asleep += rec.computerId
            }
            // "uploading" is picked up again, since a pass that stopped midway leaves records in
            // that state. "writing", "done" and "failed" are skipped.
            if (rec.state != "queued" && rec.state != "uploading" && rec.state != "waiting_wake") continue
            // Once a computer is seen asleep, its later records in this pass are not attempted.
            if (rec.computerId in asleep) {
                retryLater = true // and leave the record exactly as it stands
                continue
            }
            try {
                rec.state = "uploading"
                // Counted before the attempt, so an attempt that throws is still counted.
                rec.attempts += 1
                cache.save(rec)
                upload(rec)
            } catch (e: WakeNeeded) {
                wait(e.message)
            } catch (e: FilesException) {
                // Wake refusals park the record until the computer wakes. Status 0, 5xx and rate
                // limits requeue it. Any other error is final and posts a failure notice.
                if (e.code == ErrorCode.WAKE_DENIED || e.code == ErrorCode.WAKE_CONSENT_REQUIRED
                    || e.code == ErrorCode.ASLEEP) {
                    wait("Waiting to send: ${computerName(rec.computerId)} is asleep. It goes when it is on.")
                } else if (e.status == 0 || e.status >= 500 || e.code == ErrorCode.RATE_LIMITED) {
                    next(e.message)
                } else {
                    rec.state = "failed"
                    rec.error = e.message
                    cache.save(rec)
                    postUploadFailed(rec)
                }
            } catch (e: Exception) {
                next(e.message)
            } finally {
                // Ticks the folder after every record, whatever the outcome.
                notifyChildren(DocIds.item(rec.computerId, rec.rootId, rec.parentId))
            }
        }
        return retryLater
    }

    private fun upload(rec: UploadRecord) {
        val file = rec.file
        if (!file.exists()) throw FilesException(400, ErrorCode.INVALID_REQUEST, null, "The file to upload is gone.")
        // Minutes east of UTC, including daylight saving. For example, UTC+5:30 gives 19,800,000
        // ms / 60,000 = 330.
        val offset = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000).toLong()
        when {
            // 4 MiB. A file of exactly 4,194,304 bytes still takes the single-request path.
            file.length() <= 4_194_304L -> {
                val resp = withWake(rec.computerId, WakeReason.UPLOAD, rec.itemId, rec.name) { c ->
                    c.smallWrite(
                        rec.rootId,
                        SmallWriteQuery(rec.parentId, rec.name, rec.baseRev, OnConflict.KEEP_BOTH, auth.deviceName, offset),
                        file,
                    )
                }
                finish(rec, resp.item, resp.conflict)
            }
            else -> {
                // One pass over the staged file computes the chunk split and every hash.
                val prepared = file.inputStream().buffered(262_144).use { Chunker.chunk(it) }
                withWake(rec.computerId, WakeReason.UPLOAD, rec.itemId, rec.name) { c ->
                    // A saved session that is still open is resumed instead of created again.
                    var created: UploadStatus? = rec.sessionId?.let {
                        try {
                            val status = c.uploadStatus(it)
                            if (status.state == UploadState.OPEN) status else null
                        } catch (e: FilesException) {
                            // The session is gone: start over.
                            if (e.code in GONE_SESSION) null else throw e
                        }
                    }
                    if (created == null) {
                        // At most REF_BATCH chunk refs go with the create; the rest are appended.
                        val s = c.uploadCreate(
                            UploadCreateRequest(
                                rec.rootId,
                                rec.parentId,
                                rec.name,
                                rec.itemId,
                                rec.baseRev,
                                prepared.size,
                                prepared.contentHash,
                                Chunker.PARAMS,
                                prepared.chunks.take(REF_BATCH),
                                prepared.chunks.size.toLong(),
                                OnConflict.KEEP_BOTH,
                                Instant.ofEpochMilli(file.lastModified()).toString(),
                                auth.deviceName,
                                offset,
                            ),
                        )
                        // Saved straight after the create, so a later pass can resume this session
                        // instead of creating another.
                        rec.sessionId = s.sessionId
                        cache.save(rec)
                        // Chunks needed from the create and from every append are merged without
                        // repeats. For example, 2,500 chunks go as 1,000 with the create, then
                        // appends of 1,000 and 500.
                        var need = s.need
                        var pos = REF_BATCH
                        while (pos < prepared.chunks.size) {
                            val batch = prepared.chunks.subList(pos, minOf(pos + REF_BATCH, prepared.chunks.size))
                            need = (need + c.uploadAppend(s.sessionId, batch).need).distinct()
                            pos += batch.size
                        }
                        created = s.copy(need = need)
                    }
                    val ready = created!!
                    val session = ready.sessionId
                    // Chunks with the same hash collapse to one ref, so repeated content is sent
                    // once.
                    val byHash = prepared.chunks.associateBy { it.hash }
                    for (hash in ready.need) {
                        val ref = byHash[hash] ?: continue
                        c.putChunk(session, ref, file) // needed ref only: dedupe holds
                    }
                    val done = try {
                        c.uploadCommit(session)
                    } catch (e: FilesException) {
                        val missing = e.body?.missingChunks
                        // One resend of the chunks the server lists and one more commit. A second
                        // failure propagates.
                        if (e.code == ErrorCode.CHUNK_MISSING && !missing.isNullOrEmpty()) {
                            for (hash in missing) {
                                val ref = byHash[hash] ?: continue
                                c.putChunk(session, ref, file)
                            }
                            val again = c.uploadCommit(session)
                            finish(rec, again.item, again.conflict)
                            return@withWake
                        }
                        // The session can't be reused, so the next attempt creates a new one. The
                        // error still goes up so runUploads can classify it.
                        if (e.code == ErrorCode.MANIFEST_INVALID || e.code in GONE_SESSION) {
                            rec.sessionId = null
                            cache.save(rec)
                        }
                        throw e
                    }
                    finish(rec, done.item, done.conflict)
                }
            }
        }
    }

    private fun finish(rec: UploadRecord, item: Item, conflict: ConflictInfo?) {
        // A newer local save is still being written: only carry the base revision forward
        // and keep its pending state.
        val current = cache.record(rec.id)
        if (current != null && current.state == "writing") {
            current.itemId = item.id
            current.baseRev = item.rev
            current.resultItemId = item.id
            current.sessionId = null
            cache.save(current)
            remember(rec.computerId, item)
            putInListing(rec.computerId, item.rootId, item)
            notifyChildren(DocIds.item(rec.computerId, item.rootId, rec.parentId))
            return
        }
        rec.state = "done"
        rec.resultItemId = item.id
        rec.error = null
        rec.sessionId = null
        // Caches the staged bytes under the new item id and revision.
        if (rec.file.exists()) cache.putContent(rec.computerId, item.id, item.rev, rec.file)
        cache.save(rec)
        remember(rec.computerId, item)
        putInListing(rec.computerId, item.rootId, item)
        notifyChildren(DocIds.item(rec.computerId, item.rootId, rec.parentId))
        // Ticks the pending document so its placeholder updates.
        context.contentResolver.notifyChange(
            DocumentsContract.buildDocumentUri(authority, DocIds.pending(rec.id)),
            null, false,
        )
        if (conflict != null) postConflict(rec, conflict) else postSaved(rec)
    }

    /** Schedules a job that drains the upload queue once a network is available. */
    fun scheduleUploadJob() {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        // Scheduling with the same job id replaces any pending job, so repeated calls keep one
        // job.
        js.schedule(
            JobInfo.Builder(UPLOAD_JOB_ID, ComponentName(context, FilesUploadJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }

    // ---- SAF change pokes ---------------------------------------------------------------

    fun notifyRoots() {
        context.contentResolver.notifyChange(DocumentsContract.buildRootsUri(authority), null, false)
    }

    fun notifyChildren(docId: String) {
        context.contentResolver.notifyChange(
            DocumentsContract.buildChildDocumentsUri(authority, docId), null, false,
        )
    }

    // ---- sign out ------------------------------------------------------------------------

    /** Sign out, wipe every cached byte and record, tick the roots. */
    fun signOut() {
        auth.signOut()
        routes.clear()
        tickets.clear()
        unlocks.clear()
        rootsMem.clear()
        items.clear()
        watched.clear()
        // Hidden computers are per account, so the choice goes with the sign-out.
        prefs.edit().remove("hidden_computers").apply()
        cache.clearAll()
        computers = emptyList()
        notifyRoots()
    }

    // ---- notifications ----------------------------------------------------------------------

    private val nm: NotificationManager
        get() = context.getSystemService(NotificationManager::class.java)

    private fun channel(): String {
        // Creating a channel that already exists is harmless, so this runs before every post.
        val nm = nm
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Files on your computers", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Wake prompts and saves to your Northwind computers" }
        )
        return CHANNEL
    }

    private fun post(id: Int, title: String, text: String, intent: PendingIntent?) {
        val b = Notification.Builder(context, channel())
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        if (intent != null) b.setContentIntent(intent)
        try {
            nm.notify(id, b.build())
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS denied: notifications go quiet.
        }
    }

    fun wakeIntent(cid: String, reason: WakeReason, itemId: String?, fileName: String?): PendingIntent {
        val intent = Intent(context, WakePromptActivity::class.java)
            .setData(Uri.parse("zalvevex-files://wake/${Uri.encode(cid)}"))
            .putExtra("computer_id", cid)
            .putExtra("reason", reason.wire)
            .putExtra("item_id", itemId)
            .putExtra("file_name", fileName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code and data URI are per computer. FLAG_UPDATE_CURRENT lets the latest prompt's
        // extras replace earlier ones.
        return PendingIntent.getActivity(
            context, cid.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun postWakeNotice(cid: String, reason: WakeReason, itemId: String?, fileName: String?) {
        val name = computerName(cid)
        val what = when (reason) {
            WakeReason.UPLOAD -> if (fileName != null) "Saving $fileName" else "Saving files"
            else -> if (fileName != null) "Opening $fileName" else "Opening this file"
        }
        // The same id per computer lets a repeat prompt replace the last, and cancelWakeNotice can
        // find it.
        post(
            NOTE_WAKE + (cid.hashCode() and 0xFFFF),
            "Wake $name?",
            "$what needs $name awake. Tap to wake it.",
            wakeIntent(cid, reason, itemId, fileName),
        )
    }

    private fun cancelWakeNotice(cid: String) {
        nm.cancel(NOTE_WAKE + (cid.hashCode() and 0xFFFF))
    }

    private fun postSaved(rec: UploadRecord) {
        // All upload notices for one record share an id, so the latest outcome replaces earlier
        // ones.
        post(
            NOTE_UPLOAD + (rec.id.hashCode() and 0xFFFF),
            "Saved to ${computerName(rec.computerId)}",
            rec.name,
            null,
        )
    }

    private fun postConflict(rec: UploadRecord, conflict: ConflictInfo) {
        post(
            NOTE_UPLOAD + (rec.id.hashCode() and 0xFFFF),
            "Saved as a copy",
            "${rec.name} changed on ${computerName(rec.computerId)} while you edited it. Both are kept: yours is \"${conflict.conflictName}\".",
            null,
        )
    }

    private fun postUploadFailed(rec: UploadRecord) {
        post(
            NOTE_UPLOAD + (rec.id.hashCode() and 0xFFFF),
            "Couldn't save ${rec.name}",
            rec.error ?: "The computer refused the file.",
            null,
        )
    }

    private fun listKey(cid: String, rid: String, parentId: String) = "$cid\u0000$rid\u0000$parentId"

    companion object {
        private const val CHANNEL = "files_drive"
        const val UPLOAD_JOB_ID = 22022
        private const val NOTE_WAKE = 0x0220_0000 // distinct per-cid bases for each notification kind
        private const val NOTE_UPLOAD = 0x0230_0000
        private const val NOTE_INBOX = 0x0240_0000
        private const val WATCH_MS = 3 * 60_000L
        // Chunk references sent per create or append call.
        private const val REF_BATCH = 1_000
        private const val UNLOCK_MS = 5 * 60_000L
        private val GONE_SESSION = setOf(
            ErrorCode.UPLOAD_SESSION_NOT_FOUND,
            ErrorCode.UPLOAD_SESSION_EXPIRED,
            ErrorCode.NOT_FOUND,
        )
        // How long a cached listing counts as fresh.
        private const val LIST_FRESH_MS = 20_000L

        @Volatile
        private var instance: FilesDrive? = null

        /**
         * Holds the application context, so no Activity is kept alive by the singleton.
         */
        fun get(context: Context): FilesDrive = instance ?: synchronized(this) {
            instance ?: FilesDrive(context.applicationContext).also { instance = it }
        }
    }
}
