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
    private val authority get() = FilesConfig.authority(app)

    @Before
    fun setUp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        app = RuntimeEnvironment.getApplication()
        cloud = FilesCloud(Files.createTempDirectory("files-cloud").toFile()).start()
        app.getSharedPreferences(FilesConfig.PREFS, Context.MODE_PRIVATE).edit()
            .putString(FilesConfig.KEY_WEB, cloud.base).putString(FilesConfig.KEY_CLOUD_API, cloud.base).commit()
        drive = FilesDrive.get(app)
    }

    @After
    fun tearDown() {
        cloud.stop()
        // The singleton outlives a test in this JVM; the next test gets a fresh application.
        FilesDrive::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, as background work finishes. */
    private fun await(what: String, done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return out
    }

    private fun tap(a: Activity, label: String) {
        views(a).first { (it as? TextView)?.text?.toString() == label }.performClick()
        idle()
    }

    private fun texts(a: Activity) = views(a).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Sign in as the user does: the button, the browser on the connect page, the link back. */
    private fun signIn(): ActivityController<FilesSignInActivity> {
        val screen = Robolectric.buildActivity(FilesSignInActivity::class.java).setup()
        tap(screen.get(), "Sign in")
        val page = shadowOf(app).nextStartedActivity.data!!
        val c = URL(page.toString()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("location"))))
        await("sign-in") { texts(screen.get()).any { it.startsWith("Signed in.") } }
        return screen
    }

    /** The rows a query answers, column by name, and its extras. */
    private class Rows(val rows: List<Map<String, String?>>, val extras: Bundle) {
        fun col(name: String) = rows.map { it[name] }
        fun docOf(name: String) = rows.first { it[Document.COLUMN_DISPLAY_NAME] == name }[Document.COLUMN_DOCUMENT_ID]!!
    }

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
        assertEquals(listOf("Studio Mac", "Tower PC"), views(screen).filterIsInstance<CheckBox>().map { it.text.toString() })
        assertEquals(listOf("Studio Mac", "Tower PC"), query(DocumentsContract.buildRootsUri(authority)).col(DocumentsContract.Root.COLUMN_TITLE))
        tap(screen, "Sign out")
        assertFalse(drive.auth.signedIn())
        assertTrue(drive.computers.isEmpty())
        assertEquals(listOf(DocIds.SIGNIN), query(DocumentsContract.buildRootsUri(authority)).col(DocumentsContract.Root.COLUMN_ROOT_ID))
    }

    @Test
    fun aHiddenComputerLeavesTheFilesRoots() {
        val screen = signIn().get()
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
        assertArrayEquals(File(cloud.dir, "studio/Home/Projects/plan.md").readBytes(), read(plan))
        // A protected root asks to be unlocked; a missing item is not found.
        val locked = runCatching { query(DocumentsContract.buildChildDocumentsUri(authority, roots.docOf("Private"))) }
        assertTrue(locked.exceptionOrNull() is AuthenticationRequiredException)
        assertTrue(runCatching { read(DocIds.item("studio", "home", "nope")) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test
    fun rangeReadsFetchOnlyTheBlocksAsked() {
        signIn()
        val big = File(cloud.dir, "studio/Home/big.bin").apply { writeBytes(ByteArray(3 shl 20) { (it * 7).toByte() }) }
        val home = children(children(DocIds.computer("studio")).docOf("Home"))
        val item = drive.item("studio", DocIds.parse(home.docOf("big.bin")).let { (it as DocIds.Parsed.Item).itemId })!!
        val reader = RangeReader(drive, "studio", item.id, item.size, HandlerThread("range").apply { start() })
        val buf = ByteArray(100)
        // Across the first block boundary, and a short read at the end.
        assertEquals(100, reader.onRead((1L shl 20) - 50, 100, buf))
        assertArrayEquals(big.readBytes().copyOfRange((1 shl 20) - 50, (1 shl 20) + 50), buf)
        assertEquals(10, reader.onRead(big.length() - 10, 100, buf))
        assertEquals(0, reader.onRead(big.length(), 100, buf))
        reader.onRelease()
    }

    @Test
    fun aFileAddedOnTheComputerShowsInTheNextListing() {
        signIn()
        val homeId = children(DocIds.computer("studio")).docOf("Home")
        children(homeId)
        File(cloud.dir, "studio/Home/added.txt").writeText("new")
        // The change poller marks the folder stale; the next query fetches it again.
        await("the change") {
            val c = query(DocumentsContract.buildChildDocumentsUri(authority, homeId))
            "added.txt" in c.col(Document.COLUMN_DISPLAY_NAME)
        }
    }
}
