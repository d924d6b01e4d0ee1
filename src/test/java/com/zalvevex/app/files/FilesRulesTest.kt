package com.zalvevex.app.files

import com.zalvevex.files.contract.ErrorCode
import com.zalvevex.files.contract.WakeReason
import com.zalvevex.files.contract.WakeSetting
import com.zalvevex.host.HostRunner
import filescloud.FilesCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** The rules the Files jobs rest on: error mapping, waking, document ids, the content cache. */
@RunWith(HostRunner::class)
class FilesRulesTest {
    private fun answered(status: Int, body: String) = object : HttpURLConnection(URL("http://127.0.0.1/")) {
        override fun getErrorStream(): InputStream = ByteArrayInputStream(body.toByteArray())
        override fun getResponseCode() = status
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    @Test
    fun errorBodiesAndWhatElseAServerMaySend() {
        val full = CloudApi.errorFrom(answered(503, """{"error":"waking","code":"waking","message":"Soon","retry_after_s":4}"""), 503)
        assertEquals(ErrorCode.WAKING, full.code)
        assertEquals(4L, full.body!!.retryAfterS)
        assertEquals("Soon", full.message)
        // A code this app does not know keeps the message; a bare 401 still signs out; nothing at all says the status.
        val unknown = CloudApi.errorFrom(answered(409, """{"error":"brand_new","code":"brand_new","message":"Later"}"""), 409)
        assertNull(unknown.code)
        assertEquals("Later", unknown.message)
        assertEquals(ErrorCode.UNAUTHORIZED, CloudApi.errorFrom(answered(401, "<html>"), 401).code)
        assertEquals("The server answered 500.", CloudApi.errorFrom(answered(500, ""), 500).message)
        assertEquals("a%2Fb%20c", CloudApi.seg("a/b c"))
    }

    @Test
    fun documentIdsSurviveSlashesAndRefuseOtherShapes() {
        val id = DocIds.item("pc/1", "root%x", "a/b")
        assertEquals(DocIds.Parsed.Item("pc/1", "root%x", "a/b"), DocIds.parse(id))
        assertEquals(DocIds.Parsed.Computer("pc/1"), DocIds.parse(DocIds.computer("pc/1")))
        assertEquals(DocIds.Parsed.Pending("r1"), DocIds.parse(DocIds.pending("r1")))
        assertEquals(DocIds.Parsed.SignIn, DocIds.parse(DocIds.SIGNIN))
        for (bad in listOf("i/a/b", "c/a/b", "x/a", "")) {
            assertTrue(bad, runCatching { DocIds.parse(bad) }.exceptionOrNull() is FileNotFoundException)
        }
    }

    @Test
    fun theContentCacheEvictsTheLeastRecentlyRead() {
        val cache = DriveCache(Files.createTempDirectory("cache").toFile())
        fun put(iid: String, at: Long) {
            val src = cache.newStaging().apply { writeBytes(ByteArray(100)) }
            cache.putContent("c", iid, "r-$iid", src)
            cache.contentFile("c", iid).setLastModified(at)
        }
        put("old", 1_000_000)
        put("read", 2_000_000)
        put("new", 3_000_000)
        cache.touch(cache.contentFile("c", "read"))
        cache.trim(cap = 200)
        assertNull(cache.cachedRev("c", "old"))
        assertEquals("r-read", cache.cachedRev("c", "read"))
        assertEquals("r-new", cache.cachedRev("c", "new"))
        cache.trim(cap = 100)
        assertNull(cache.cachedRev("c", "new"))
        assertFalse(File(cache.root, "content").list()!!.any { it.endsWith(".rev") && it.startsWith(cache.key("c", "new")) })
    }

    /** A drive signed in to a fresh Files cloud stand-in, as a finished sign-in leaves it. */
    private fun <T> signedIn(block: (FilesDrive, FilesCloud) -> T): T {
        val cloud = FilesCloud(Files.createTempDirectory("files-cloud").toFile()).start()
        val app = RuntimeEnvironment.getApplication()
        try {
            if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(keystore.AndroidKeyStoreStandIn())
            app.getSharedPreferences(FilesConfig.PREFS, 0).edit()
                .putString(FilesConfig.KEY_WEB, cloud.base).putString(FilesConfig.KEY_CLOUD_API, cloud.base).commit()
            val drive = FilesDrive.get(app)
            val page = URL(drive.auth.beginSignIn().toString()).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            drive.auth.completeSignIn(android.net.Uri.parse(page.getHeaderField("location")))
            drive.refreshComputers()
            return block(drive, cloud)
        } finally {
            cloud.stop()
            FilesDrive::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun homeOf(drive: FilesDrive, cid: String) = drive.refreshRoots(cid).roots.first { it.id == "home" }.rootItemId

    @Test
    fun aWakingComputerIsAskedAgainUntilItIsAwake() = signedIn { drive, _ ->
        drive.setWakeSetting("tower", WakeSetting.AUTO)
        val file = drive.refreshListing("tower", "home", homeOf(drive, "tower")).items.single()
        val started = System.currentTimeMillis()
        val text = drive.withWake("tower", WakeReason.OPEN_FILE, file.id, file.name) { c ->
            c.content(file.id).let { conn -> conn.inputStream.use { it.readBytes() }.also { conn.disconnect() } }
        }
        assertEquals("Quarterly report, draft 3.\n", String(text))
        assertTrue(System.currentTimeMillis() - started >= FilesCloud.WAKE_MS - 500)
    }

    @Test
    fun chunksCoverTheFileAndFollowItsContent() {
        val data = ByteArray(12 shl 20).also { java.util.Random(3).nextBytes(it) }
        val whole = Chunker.chunk(data.inputStream())
        assertEquals(data.size.toLong(), whole.size)
        assertEquals(Blake3.hashHex(data), whole.contentHash)
        var at = 0L
        for ((i, c) in whole.chunks.withIndex()) {
            assertEquals(at, c.offset)
            assertTrue(c.size <= Chunker.PARAMS.maxBytes && (c.size >= Chunker.PARAMS.minBytes || i == whole.chunks.lastIndex))
            assertEquals(Blake3.hashHex(data.copyOfRange(c.offset.toInt(), (c.offset + c.size).toInt())), c.hash)
            at += c.size
        }
        // Bytes put in near the start move only the cuts around them.
        val edited = Chunker.chunk((ByteArray(100) + data).inputStream())
        assertEquals(whole.chunks.drop(2).map { it.hash }, edited.chunks.takeLast(whole.chunks.size - 2).map { it.hash })
        assertEquals(Blake3.hashHex(ByteArray(0)), Chunker.chunk(ByteArray(0).inputStream()).contentHash)
        assertTrue(Chunker.chunk(ByteArray(9 shl 20).inputStream()).chunks.all { it.size <= Chunker.PARAMS.maxBytes })
    }

    @Test
    fun theQueueRetriesParksOrFailsByTheAnswer() = signedIn { drive, cloud ->
        val studio = homeOf(drive, "studio")
        val tower = homeOf(drive, "tower")
        // Records run in the order they were made (a millisecond apart here).
        fun pending(cid: String, parent: String, name: String) = drive.newPending(cid, "home", parent, name, "text/plain", "queued")
            .also { it.file.writeText(name); Thread.sleep(2) }
        // Offline is a server-side 503: queued again for a timed retry.
        cloud.goOffline("studio")
        val retry = pending("studio", studio, "a.txt")
        assertTrue(drive.runUploads())
        assertEquals("queued", drive.cache.record(retry.id)!!.state)
        // A computer that never wakes parks its first record and leaves the next one untouched this pass.
        drive.setWakeSetting("tower", WakeSetting.NEVER)
        val parked = pending("tower", tower, "b.txt")
        val next = pending("tower", tower, "c.txt")
        cloud.wakeNow("studio")
        assertTrue(drive.runUploads())
        assertEquals("waiting_wake", drive.cache.record(parked.id)!!.state)
        assertEquals(0, drive.cache.record(next.id)!!.attempts)
        assertEquals("done", drive.cache.record(retry.id)!!.state)
        // An edit whose base changed on the computer keeps both files.
        val item = drive.refreshListing("studio", "home", studio).items.first { it.name == "notes.txt" }
        java.io.File(cloud.dir, "studio/Home/notes.txt").appendText("changed there\n")
        val edit = drive.newEdit("studio", "home", item, drive.cache.newStaging().apply { writeText("mine") })
        edit.state = "queued"
        drive.cache.save(edit)
        drive.runUploads()
        assertEquals("mine", java.io.File(cloud.dir, "studio/Home/notes (conflict from robolectric).txt").readText())
        assertTrue(java.io.File(cloud.dir, "studio/Home/notes.txt").readText().endsWith("changed there\n"))
    }

    @Test
    fun wakeSettingsAndHowLongTicketsAndGrantsCount() = signedIn { drive, cloud ->
        @Suppress("UNCHECKED_CAST")
        fun held(name: String) = FilesDrive::class.java.getDeclaredField(name).apply { isAccessible = true }
            .get(drive) as MutableMap<String, Pair<String, Long>>
        // Awake: nothing to do. Ask: a notice and WakeNeeded. Never: refused. Offline: refused whatever the hint.
        drive.ensureContent("studio", WakeReason.OPEN_FILE, null, null)
        assertTrue(runCatching { drive.ensureContent("tower", WakeReason.UPLOAD, null, "a.txt") }.exceptionOrNull() is WakeNeeded)
        drive.setWakeSetting("tower", WakeSetting.NEVER)
        assertEquals(ErrorCode.WAKE_DENIED, (runCatching { drive.ensureContent("tower", WakeReason.OPEN_FILE, null, null) }
            .exceptionOrNull() as FilesException).code)
        cloud.goOffline("studio")
        assertEquals(ErrorCode.OFFLINE, (runCatching { drive.ensureContent("studio", WakeReason.OPEN_FILE, null, null, WakeSetting.AUTO) }
            .exceptionOrNull() as FilesException).code)
        // Auto consents at once; the ticket then skips the check until it is within 2 s of its end.
        drive.setWakeSetting("tower", WakeSetting.AUTO)
        drive.ensureContent("tower", WakeReason.OPEN_FILE, null, null)
        assertTrue(drive.hasTicket("tower"))
        val tickets = held("tickets")
        tickets["tower"] = tickets["tower"]!!.first to System.currentTimeMillis() + 1_500
        assertFalse(drive.hasTicket("tower"))
        // An unlock grant is held at most five minutes, and counts as absent in its last 2 s too.
        drive.markUnlocked("studio")
        val until = held("unlocks")["studio"]!!.second
        assertTrue(until <= System.currentTimeMillis() + 5 * 60_000 && drive.isUnlocked("studio"))
        held("unlocks")["studio"] = "g" to System.currentTimeMillis() + 1_000
        assertFalse(drive.isUnlocked("studio"))
    }
}
