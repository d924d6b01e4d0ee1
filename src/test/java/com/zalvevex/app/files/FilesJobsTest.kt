/*
 * Drives the Files features end to end under Robolectric. Before each test a FilesCloud server
 * starts over a new temporary folder, the Files preferences are pointed at it, and the test signs
 * in through the real sign-in screen. The tests then exercise the documents provider, the share
 * screen, the upload jobs, the wake and unlock prompts, the inbox and key management. Results are
 * observed by querying the provider through the content resolver, reading files from the cloud's
 * folder, and reading notification titles and texts. FilesDrive and FilesKeys keep per-process
 * singletons, so tearDown clears their instance fields by reflection, and some tests do the same
 * mid-test to act out an app restart. Asynchronous work is awaited by polling, with the main
 * looper idled between tries.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.app.AuthenticationRequiredException
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.zalvevex.Screens.await
import com.zalvevex.Screens.texts
import com.zalvevex.Screens.views
import com.zalvevex.host.HostRunner
import filescloud.FilesCloud
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.Security

/** The Files jobs as the app joins them, against the Files cloud stand-in over a temporary folder. */
@RunWith(HostRunner::class)
class FilesJobsTest {
    private lateinit var app: Application
    private lateinit var cloud: FilesCloud
    private lateinit var drive: FilesDrive
    /**
     * Computed again on each read, from whichever application the current test holds.
     */
    private val authority get() = FilesConfig.authority(app)

    @Before
    fun setUp() {
        // A JVM keeps its registered providers across tests, so the provider is added only when
        // none named AndroidKeyStore is present yet.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        app = RuntimeEnvironment.getApplication()
        // A new temporary folder per test keeps files, chunks and tasks from one test out of the
        // next; start() returns the running server.
        cloud = FilesCloud(Files.createTempDirectory("files-cloud").toFile()).start()
        // Both the web and the cloud API address point at the same local server. commit() writes
        // before it returns, so anything reading these preferences afterwards sees the cloud's
        // address.
        app.getSharedPreferences(FilesConfig.PREFS, Context.MODE_PRIVATE).edit()
            .putString(FilesConfig.KEY_WEB, cloud.base).putString(FilesConfig.KEY_CLOUD_API, cloud.base).commit()
        // Fetched only after the preferences are written.
        drive = FilesDrive.get(app)
    }

    @After
    fun tearDown() {
        cloud.stop()
        // The singleton outlives a test in this JVM; the next test gets a fresh application.
        for (c in listOf(FilesDrive::class.java, FilesKeys::class.java)) c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click or callback completes
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(a: Activity, label: String) {
        // Clicks the first TextView, in depth-first order, whose text equals the label exactly. If
        // no view matches, first throws NoSuchElementException.
        views(a).first { (it as? TextView)?.text?.toString() == label }.performClick()
        idle()
    }

    /** Sign in as the user does: the button, the browser on the connect page, the link back. */
    private fun signIn(): ActivityController<FilesSignInActivity> {
        val screen = Robolectric.buildActivity(FilesSignInActivity::class.java).setup()
        tap(screen.get(), "Sign in")
        // The sign-in button starts an activity whose data URI is the connect page;
        // nextStartedActivity takes it off the shadow application's queue of started activities.
        val page = shadowOf(app).nextStartedActivity.data!!
        val c = URL(page.toString()).openConnection() as HttpURLConnection
        // Redirects are turned off so that the 302 and its location header can be read. That
        // location is the link back into the app, and it is handed to the screen as the browser
        // would hand it.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("location"))))
        // Sign-in ends when a text beginning "Signed in." appears on the screen.
        await("sign-in") { texts(screen.get()).any { it.startsWith("Signed in.") } }
        return screen
    }

    /** The rows a query answers, column by name, and its extras. */
    private class Rows(val rows: List<Map<String, String?>>, val extras: Bundle) {
        /**
         * Values of one column in row order; a row without that column gives null.
         */
        fun col(name: String) = rows.map { it[name] }
        /**
         * Throws if no row has that display name, or if the matching row's document id is null.
         */
        fun docOf(name: String) = rows.first { it[Document.COLUMN_DISPLAY_NAME] == name }[Document.COLUMN_DOCUMENT_ID]!!
    }

    /**
     * Every column is read as a string by name. The extras are taken before use() closes the
     * cursor.
     */
    private fun query(uri: Uri): Rows = app.contentResolver.query(uri, null, Bundle(), null)!!.use { c ->
        val out = ArrayList<Map<String, String?>>()
        while (c.moveToNext()) out += c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
        Rows(out, c.extras)
    }

    /** A folder's rows once the provider has fetched it (it answers "loading" first). */
    private fun children(docId: String): Rows {
        val uri = DocumentsContract.buildChildDocumentsUri(authority, docId)
        repeat(300) {
            val r = query(uri)
            // A result counts as loaded only when it is not flagged as loading and has at least
            // one row. An empty folder therefore never passes, and the call fails after 300 rounds
            // of idle plus 20 ms.
            if (!r.extras.getBoolean(DocumentsContract.EXTRA_LOADING) && r.rows.isNotEmpty()) return r
            idle()
            Thread.sleep(20)
        }
        throw AssertionError("$docId never loaded")
    }

    private fun read(docId: String): ByteArray =
        app.contentResolver.openInputStream(DocumentsContract.buildDocumentUri(authority, docId))!!.use { it.readBytes() }

    @Test
    fun signInListsTheComputersAndSignOutClearsThem() {
        val screen = signIn().get()
        assertTrue(drive.auth.signedIn())
        // The sign-in screen shows one CheckBox per computer, and the provider's roots carry the
        // same titles in the same order.
        assertEquals(listOf("Studio Mac", "Tower PC"), views(screen).filterIsInstance<CheckBox>().map { it.text.toString() })
        assertEquals(listOf("Studio Mac", "Tower PC"), query(DocumentsContract.buildRootsUri(authority)).col(DocumentsContract.Root.COLUMN_TITLE))
        tap(screen, "Sign out")
        assertFalse(drive.auth.signedIn())
        assertTrue(drive.computers.isEmpty())
        // Once signed out, the only root left is the one that offers sign-in.
        assertEquals(listOf(DocIds.SIGNIN), query(DocumentsContract.buildRootsUri(authority)).col(DocumentsContract.Root.COLUMN_ROOT_ID))
    }

    @Test
    fun aHiddenComputerLeavesTheFilesRoots() {
        val screen = signIn().get()
        // Clicking the tower computer's CheckBox hides it. The roots then hold only studio, and
        // the drive records tower as hidden.
        views(screen).filterIsInstance<CheckBox>().first { it.text == "Tower PC" }.performClick()
        assertEquals(listOf("studio"), query(DocumentsContract.buildRootsUri(authority)).col(DocumentsContract.Root.COLUMN_ROOT_ID))
        assertEquals(setOf("tower"), drive.hiddenComputers())
    }

    @Test
    fun browsingReadsTheComputersFolders() {
        signIn()
        val roots = children(DocIds.computer("studio"))
        assertEquals(listOf("Home", "Inbox", "Private"), roots.col(Document.COLUMN_DISPLAY_NAME))
        val home = children(roots.docOf("Home"))
        assertEquals(listOf("Projects", "notes.txt"), home.col(Document.COLUMN_DISPLAY_NAME))
        val projects = children(home.docOf("Projects"))
        assertEquals(listOf("budget.csv", "plan.md"), projects.col(Document.COLUMN_DISPLAY_NAME))
        val plan = projects.docOf("plan.md")
        // The bytes served for plan.md must equal the file at the same path under the cloud's
        // folder, so each listed name maps to a folder of that name on disk.
        assertArrayEquals(File(cloud.dir, "studio/Home/Projects/plan.md").readBytes(), read(plan))
        // A protected root asks to be unlocked; a missing item is not found.
        val locked = runCatching { query(DocumentsContract.buildChildDocumentsUri(authority, roots.docOf("Private"))) }
        assertTrue(locked.exceptionOrNull() is AuthenticationRequiredException)
        // The item id nope does not exist under studio's home, so opening it throws
        // FileNotFoundException.
        assertTrue(runCatching { read(DocIds.item("studio", "home", "nope")) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test
    fun rangeReadsFetchOnlyTheBlocksAsked() {
        signIn()
        // A 3 MiB file whose byte i is i*7 cut to a byte, so any slice of it can be compared
        // against the file itself.
        val big = File(cloud.dir, "studio/Home/big.bin").apply { writeBytes(ByteArray(3 shl 20) { (it * 7).toByte() }) }
        val home = children(children(DocIds.computer("studio")).docOf("Home"))
        val item = drive.item("studio", DocIds.parse(home.docOf("big.bin")).let { (it as DocIds.Parsed.Item).itemId })!!
        // The reader is given its own started HandlerThread.
        val reader = RangeReader(drive, "studio", item.id, item.size, HandlerThread("range").apply { start() })
        val buf = ByteArray(100)
        // Across the first block boundary, and a short read at the end.
        assertEquals(100, reader.onRead((1L shl 20) - 50, 100, buf))
        assertArrayEquals(big.readBytes().copyOfRange((1 shl 20) - 50, (1 shl 20) + 50), buf)
        // With 10 bytes left before the end, a 100-byte request returns 10; a request at the end
        // itself returns 0.
        assertEquals(10, reader.onRead(big.length() - 10, 100, buf))
        assertEquals(0, reader.onRead(big.length(), 100, buf))
        reader.onRelease()
    }

    @Test
    fun aFileAddedOnTheComputerShowsInTheNextListing() {
        signIn()
        val homeId = children(DocIds.computer("studio")).docOf("Home")
        // Home is listed once first, so the provider has fetched it before the file is added.
        children(homeId)
        File(cloud.dir, "studio/Home/added.txt").writeText("new")
        // The change poller marks the folder stale; the next query fetches it again.
        await("the change") {
            val c = query(DocumentsContract.buildChildDocumentsUri(authority, homeId))
            "added.txt" in c.col(Document.COLUMN_DISPLAY_NAME)
        }
    }

    @Test
    fun anExpiredCursorIsFetchedAgainWithTheRoots() {
        signIn()
        val homeId = children(DocIds.computer("studio")).docOf("Home")
        // The app starts again over roots stored with a cursor the cloud has since expired.
        val stored = drive.cache.rootsFile("studio")
        // Every stored cursor value in studio's roots file is replaced with 0.0.
        stored.writeText(stored.readText().replace(Regex("\"cursor\":\"[^\"]+\""), "\"cursor\":\"0.0\""))
        FilesDrive::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A new provider is created, as it would be at app start, before a new FilesDrive is
        // fetched over the edited file.
        Robolectric.buildContentProvider(ZalvevexDocumentsProvider::class.java).create(app.packageManager.resolveContentProvider(authority, 0)!!)
        drive = FilesDrive.get(app)
        children(homeId)
        // Passes once the roots file exists again and no longer holds the 0.0 cursor.
        await("fresh roots") { stored.exists() && "\"cursor\":\"0.0\"" !in stored.readText() }
    }

    // ---- saving to a computer ----------------------------------------------------------------

    private fun notices(): List<String> = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        .allNotifications.map { "${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}" }

    /** Picks [path] (computer, then folders) in the share screen and saves there. */
    private fun shareTo(intent: Intent, vararg path: String) {
        // A new share screen is built for each call, from the given intent.
        val screen = Robolectric.buildActivity(ShareToComputerActivity::class.java, intent).setup().get()
        for (step in path) {
            await(step) { texts(screen).contains(step) }
            // The row whose title (its first line) is the step.
            var row: View = views(screen).first { (it as? TextView)?.text?.toString() == step && (it.parent as ViewGroup).getChildAt(0) == it }
            // Climbs from the title to its nearest clickable ancestor, which is the row that takes
            // the click.
            while (!row.isClickable) row = row.parent as View
            row.performClick()
        }
        // Saving is offered only once the chosen folder has finished loading.
        await("the folder") { texts(screen).contains("Save here") && !texts(screen).contains("Loading…") }
        tap(screen, "Save here")
        // The share screen finishing is taken as the sign that the copy has been handed to the
        // drive.
        await("the copy") { screen.isFinishing }
    }

    /**
     * Waits until every cached record is done or failed. With no records at all, all() is true, so
     * the wait ends at once.
     */
    private fun drained() = await("uploads") { drive.cache.records().all { it.state == "done" || it.state == "failed" } }

    @Test
    fun sharingSavesFilesAndTextIntoTheChosenFolder() {
        val shared = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        // Signed out, the share screen offers sign-in.
        val out = Robolectric.buildActivity(ShareToComputerActivity::class.java, send).setup().get()
        // Before sign-in, the share screen shows only the prompt to sign in.
        assertTrue(texts(out).contains("Sign in to Zalvevex to save to your computers."))
        signIn()
        shareTo(send, "Studio Mac", "Home", "Projects")
        // Shared text with no file is saved in Home as a file whose name starts with "Shared text
        // ".
        shareTo(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note"), "Studio Mac", "Home")
        drained()
        assertArrayEquals(shared.readBytes(), File(cloud.dir, "studio/Home/Projects/${shared.name}").readBytes())
        assertEquals("a note", File(cloud.dir, "studio/Home").listFiles()!!.single { it.name.startsWith("Shared text ") }.readText())
        // notices() joins each notification's title and text with " — ", which is the form matched
        // here.
        await("the saved notice") { notices().contains("Saved to Studio Mac — ${shared.name}") }
    }

    @Test
    fun uploadsGoWholeOrInChunksAndKeepBothOnAClash() {
        signIn()
        val home = children(children(DocIds.computer("studio")).docOf("Home"))
        // Home's own item id is taken from the parentId of notes.txt, which lives inside it.
        val homeId = (DocIds.parse(home.docOf("notes.txt")) as DocIds.Parsed.Item).let { drive.item("studio", it.itemId)!!.parentId!! }
        fun upload(name: String, bytes: ByteArray) {
            // Each pending record starts in the writing state. The test fills its file and then
            // queues it, and drained() waits for the upload to finish.
            val rec = drive.newPending("studio", "home", homeId, name, "application/octet-stream", "writing")
            rec.file.writeBytes(bytes)
            drive.queue(rec)
            drained()
        }
        // Over 4 MiB goes as chunks; a second version sends only the chunks that changed.
        val big = ByteArray(9 shl 20).also { java.util.Random(7).nextBytes(it) }
        upload("big.bin", big)
        assertArrayEquals(big, File(cloud.dir, "studio/Home/big.bin").readBytes())
        // Counts chunk files stored for studio. More than two shows that the file went up as
        // several chunks.
        val stored = File(cloud.dir, ".chunks/studio").list()!!.size
        assertTrue(stored > 2)
        // Changing one byte 10 bytes from the end alters only the last chunk, so exactly one new
        // chunk file appears.
        big[big.size - 10] = 1
        upload("big.bin", big)
        assertEquals(stored + 1, File(cloud.dir, ".chunks/studio").list()!!.size)
        // The second upload under the same name lands as "big (1).bin", so both versions are kept.
        assertArrayEquals(big, File(cloud.dir, "studio/Home/big (1).bin").readBytes())
        await("the copy notice") { notices().any { it.startsWith("Saved as a copy — ") && it.contains("\"big (1).bin\"") } }
        // A small file goes in one request.
        upload("small.txt", "tiny".toByteArray())
        // A file of four bytes is stored directly under its own name.
        assertEquals("tiny", File(cloud.dir, "studio/Home/small.txt").readText())
    }

    @Test
    fun anAsleepComputerParksUploadsAndAFailureIsFinal() {
        signIn()
        // Tower's root listing holds exactly one row, its home folder.
        val towerHome = children(DocIds.computer("tower")).rows.single()[Document.COLUMN_DOCUMENT_ID]!!
        val parent = (DocIds.parse(towerHome) as DocIds.Parsed.Item).itemId
        val rec = drive.newPending("tower", "home", parent, "later.txt", "text/plain", "writing")
        rec.file.writeText("later")
        drive.queue(rec)
        // With tower asleep, the record parks in the waiting_wake state instead of failing.
        await("parked") { drive.cache.record(rec.id)!!.state == "waiting_wake" }
        assertTrue(notices().contains("Wake Tower PC? — Saving later.txt needs Tower PC awake. Tap to wake it."))
        // A restarted app finds the record on disk; once the computer is awake the job drains it.
        FilesDrive::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        drive = FilesDrive.get(app)
        cloud.wakeNow("tower")
        // Gives the cloud a moment after wakeNow before the job runs.
        Thread.sleep(100)
        val job = Robolectric.buildService(FilesUploadJobService::class.java).create().get()
        // Queueing a parked record must leave the upload job pending under
        // FilesDrive.UPLOAD_JOB_ID.
        val scheduled = app.getSystemService(android.app.job.JobScheduler::class.java).getPendingJob(FilesDrive.UPLOAD_JOB_ID)
        assertTrue(scheduled != null)
        // The route cached while asleep ages out first, as it would before the job's backoff ends.
        val routes = FilesDrive::class.java.getDeclaredField("routes").apply { isAccessible = true }
        (routes.get(drive) as MutableMap<*, *>).clear()
        // Starts the job by hand with parameters that carry only the upload job id; the other
        // arguments are null or false.
        job.onStartJob(android.app.job.JobParameters(null, null, FilesDrive.UPLOAD_JOB_ID, null, null, null, 0, false, false, false, null, null, null))
        // Waits until the shadow service reports that the job called jobFinished.
        await("the job") { shadowOf(job).isJobFinished }
        assertEquals("done", drive.cache.record(rec.id)!!.state)
        assertEquals("later", File(cloud.dir, "tower/Home/later.txt").readText())
        // A folder gone from the computer fails for good, with its notice.
        val gone = drive.newPending("tower", "home", "no-such-folder", "lost.txt", "text/plain", "writing")
        drive.queue(gone)
        drained()
        assertEquals("failed", drive.cache.record(gone.id)!!.state)
        await("the failure notice") { notices().any { it.startsWith("Couldn't save lost.txt — ") } }
    }

    @Test
    fun theFilesAppWritesThroughTheProvider() {
        signIn()
        val resolver = app.contentResolver
        fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)
        val homeDoc = children(DocIds.computer("studio")).docOf("Home")
        // A new document is written through an output stream. idle() lets work posted on close
        // run, and drained() waits for the upload.
        val made = DocumentsContract.createDocument(resolver, doc(homeDoc), "text/plain", "new.txt")!!
        resolver.openOutputStream(made)!!.use { it.write("written".toByteArray()) }
        idle()
        drained()
        assertEquals("written", File(cloud.dir, "studio/Home/new.txt").readText())
        val folder = DocumentsContract.createDocument(resolver, doc(homeDoc), Document.MIME_TYPE_DIR, "Photos")!!
        // The folder is checked right away, with no wait, so creating a directory completes before
        // createDocument returns.
        assertTrue(File(cloud.dir, "studio/Home/Photos").isDirectory)
        val note = children(homeDoc).docOf("notes.txt")
        // renameDocument can return null, and the old URI is then used for the move.
        val renamed = DocumentsContract.renameDocument(resolver, doc(note), "groceries.txt") ?: doc(note)
        assertTrue(File(cloud.dir, "studio/Home/groceries.txt").exists())
        DocumentsContract.moveDocument(resolver, renamed, doc(homeDoc), folder)
        assertTrue(File(cloud.dir, "studio/Home/Photos/groceries.txt").exists())
        // Deleting Photos must also remove the renamed file that was moved into it.
        assertTrue(DocumentsContract.deleteDocument(resolver, folder))
        assertFalse(File(cloud.dir, "studio/Home/Photos").exists())
        // Edit in place: the new bytes replace the file's content.
        val plan = children(children(homeDoc).docOf("Projects")).docOf("plan.md")
        // Mode wt truncates, so the file holds only the new bytes afterwards.
        resolver.openOutputStream(doc(plan), "wt")!!.use { it.write("# New plan".toByteArray()) }
        idle()
        drained()
        assertEquals("# New plan", File(cloud.dir, "studio/Home/Projects/plan.md").readText())
    }

    // ---- waking, unlocking and the inbox -----------------------------------------------------

    private fun notice(title: String) = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        .allNotifications.first { it.extras.getCharSequence("android.title") == title }

    /** Starts what a notification or a Files-app button would start. */
    private fun <T : Activity> open(pi: android.app.PendingIntent, cls: Class<T>): T =
        Robolectric.buildActivity(cls, shadowOf(pi).savedIntent).setup().get()

    @Test
    fun openingAFileOfASleepingComputerAsksToWakeIt() {
        signIn()
        val report = children(children(DocIds.computer("tower")).docOf("Home")).docOf("report.txt")
        // Reading a file of the sleeping tower computer throws FileNotFoundException and posts the
        // wake notice used next.
        assertTrue(runCatching { read(report) }.exceptionOrNull() is FileNotFoundException)
        // Not now leaves it asleep.
        val wake = notice("Wake Tower PC?").contentIntent
        // The same notice intent is opened twice: once to refuse here, and once to wake below.
        tap(open(wake, WakePromptActivity::class.java), "Not now")
        assertEquals(com.zalvevex.files.contract.ComputerState.ASLEEP, cloud.computers["tower"]!!.state)
        // Wake, from now on automatically: the computer wakes and the file opens.
        val prompt = open(wake, WakePromptActivity::class.java)
        // The prompt's only CheckBox sets waking to automatic, which the cloud then records as
        // AUTO.
        views(prompt).filterIsInstance<CheckBox>().single().performClick()
        tap(prompt, "Wake")
        await("the wake") { prompt.isFinishing }
        assertEquals(com.zalvevex.files.contract.WakeSetting.AUTO, cloud.computers["tower"]!!.wake)
        assertEquals("Quarterly report, draft 3.\n", String(read(report)))
    }

    @Test
    fun aProtectedFolderOpensAfterTheUserUnlocksIt() {
        signIn()
        val private = children(DocIds.computer("studio")).docOf("Private")
        fun list() = query(DocumentsContract.buildChildDocumentsUri(authority, private))
        // The locked folder throws AuthenticationRequiredException, and its userAction opens
        // UnlockActivity.
        val locked = runCatching { list() }.exceptionOrNull() as AuthenticationRequiredException
        open(locked.userAction, UnlockActivity::class.java)
        // A cancelled biometric prompt grants nothing, so the next listing is still refused.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        assertTrue(runCatching { list() }.exceptionOrNull() is AuthenticationRequiredException)
        val unlock = open(locked.userAction, UnlockActivity::class.java)
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await("the grant") { unlock.isFinishing }
        // After a successful prompt, the protected folder lists its one file.
        assertEquals(listOf("passwords-hint.txt"), children(private).col(Document.COLUMN_DISPLAY_NAME))
    }

    @Test
    fun inboxTasksWaitForApprovalOnEveryComputer() {
        signIn()
        // The Inbox is being watched, as while the Files app shows it.
        children(DocIds.computer("studio"))
        // The Inbox folder is queried once so that it counts as watched.
        query(DocumentsContract.buildChildDocumentsUri(authority, children(DocIds.computer("studio")).docOf("Inbox")))
        cloud.drop("studio", "brief.txt", "Read this")
        cloud.drop("tower", "memo.txt", "And this")
        // notice() throws until a notification with that title exists, so the wait ends once it
        // has been posted.
        await("the inbox notice") { runCatching { notice("Inbox needs approval") }.isSuccess }
        val inbox = open(notice("Inbox needs approval").contentIntent, InboxActivity::class.java)
        await("the tasks") { texts(inbox).containsAll(listOf("brief.txt", "memo.txt")) }
        // Approve hits the first task shown, brief.txt, and Reject then hits the only task left,
        // memo.txt.
        tap(inbox, "Approve")
        await("one left") { !texts(inbox).contains("brief.txt") && texts(inbox).contains("memo.txt") }
        tap(inbox, "Reject")
        await("none left") { texts(inbox).contains("Nothing waits for approval") }
        // Each computer's single task carries the decision made on the screen.
        assertEquals("approved", cloud.tasks("studio").single().getString("state"))
        assertEquals("rejected", cloud.tasks("tower").single().getString("state"))
    }

    // ---- the Files key -----------------------------------------------------------------------

    private fun keysScreen(showing: String): Activity {
        // Each call builds a new key screen and waits until the given text appears on it.
        val screen = Robolectric.buildActivity(FilesKeyActivity::class.java).setup().get()
        await(showing) { texts(screen).contains(showing) }
        return screen
    }

    /** This phone, signed in, holding the account's first key. */
    private fun withKey(): FilesKeys {
        signIn()
        val screen = keysScreen("Set up the Files key")
        tap(screen, "Set up the Files key")
        await("the key") { texts(screen).contains("Files key made on this phone.") }
        return FilesKeys.get(drive)
    }

    @Test
    fun theFirstKeyIsMadeOnThisPhone() {
        val keys = withKey()
        val info = keys.info()
        // A key made on this phone puts it in the Ready state for that key id, and the key screen
        // shows that id.
        assertEquals(FilesKeys.State.Ready(info.keyId!!), keys.state(info))
        keysScreen("Key ${info.keyId}")
    }

    @Test
    fun otherDevicesAreApprovedByTheirCodeDeclinedOrRemoved() {
        val keys = withKey()
        cloud.console("keys ask Laptop")
        cloud.console("keys ask Rogue 123456")
        cloud.console("keys ask Tablet")
        // Requests are keyed by device name, so a repeated name would keep only the last request.
        val asks = keys.approvals(keys.info()).associateBy { it.request.deviceName }
        assertFalse(asks["Rogue"]!!.valid)
        // The request made with an extra argument is reported as not valid, and approving it
        // throws FilesException.
        assertTrue(runCatching { keys.approve(asks["Rogue"]!!) }.exceptionOrNull() is FilesException)
        // Approved on the screen, after its code is shown.
        val screen = keysScreen("Approve")
        tap(screen, "Approve")
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The confirmation dialog shows Laptop's code in groups of three separated by spaces, for
        // example 123456 as 123 456.
        assertTrue(shadowOf(dialog).message.contains(asks["Laptop"]!!.code.chunked(3).joinToString(" ")))
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        await("approved") { texts(screen).contains("Laptop approved.") }
        assertEquals("Laptop opens ${keys.info().keyId}", cloud.console("keys check Laptop"))
        keys.decline(asks["Tablet"]!!)
        keys.removeDevice("dev_Laptop")
        val info = keys.info()
        // After the decline and the approval, only the request judged not valid is still pending.
        assertEquals(listOf("dev_Rogue"), info.pendingRequests.map { it.deviceId })
        // Removing an approved device drops it from the key's device ids and marks the key for
        // rotation.
        assertTrue(info.rotationNeeded && "dev_Laptop" !in info.deviceIds)
    }

    @Test
    fun aNewKeyReachesEveryDeviceAndComputer() {
        val keys = withKey()
        keys.giveComputer("studio")
        val before = keys.info()
        assertTrue("studio" in before.deviceIds)
        keys.removeDevice("studio")
        // After the computer is removed and given the key again, rotate() returns the new key id,
        // which deliver() then hands to studio.
        keys.giveComputer("studio")
        val next = keys.rotate(keys.info())
        keys.deliver("studio", "studio")
        val after = keys.info()
        assertEquals(next, after.keyId)
        assertEquals(before.keyId, after.rotatedFrom)
        // Once delivered, every device holds the current key and no rotation is needed.
        assertTrue(after.devices.all { it.hasCurrentKey } && !after.rotationNeeded)
        assertEquals(FilesKeys.State.Ready(next), keys.state(after))
    }

    @Test
    fun aSleepingComputersFileIsReadFromItsReplica() {
        val keys = withKey()
        keys.giveComputer("studio")
        // Tower is woken only so its folders can be listed.
        cloud.console("wake tower")
        val report = children(children(DocIds.computer("tower")).docOf("Home")).docOf("report.txt")
        // It falls asleep right after the listing: the first open reads the replica, with no wake asked.
        cloud.console("sleep tower")
        // Tower is put to sleep after the listing, yet the read returns the file's bytes. Tower
        // stays asleep, and no wake notice is posted.
        assertArrayEquals(File(cloud.dir, "tower/Home/report.txt").readBytes(), read(report))
        assertEquals(com.zalvevex.files.contract.ComputerState.ASLEEP, cloud.computers["tower"]!!.state)
        assertTrue(notices().none { it.startsWith("Wake") })
    }
}
