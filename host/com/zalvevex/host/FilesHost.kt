// The start's Files part: runs the Files cloud stand-in, plays the browser for the sign-in page, and
// plays the system Files app over the app's documents provider (`files …` host commands).
package com.zalvevex.host

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.zalvevex.app.files.DocIds
import com.zalvevex.app.files.FilesConfig
import filescloud.FilesCloud
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

/**
 * StorageManager.openProxyFileDescriptor, whose proxy bridge Robolectric lacks: the reader gets a pipe fed
 * in order from the callback's onGetSize and onRead, called on the given handler, then onRelease.
 */
@Implements(StorageManager::class)
class HostStorageManager : ShadowStorageManager() {
    @Implementation
    fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
        val fifo = File.createTempFile("proxy", ".fifo").apply { delete() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo $fifo failed" }
        thread(isDaemon = true, name = "proxy-bridge") {
            fun <T> onHandler(call: () -> T): T = FutureTask(call).also { handler.post(it) }.get()
            try {
                FileOutputStream(fifo).use { out ->
                    val size = onHandler { callback.onGetSize() }
                    val buf = ByteArray(128 shl 10)
                    var at = 0L
                    while (at < size) {
                        val n = onHandler { callback.onRead(at, minOf(buf.size.toLong(), size - at).toInt(), buf) }
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        at += n
                    }
                }
            } catch (e: Exception) {
                // The reader closed its end, or a read failed: the reader sees the file end there.
                System.err.println("proxy bridge: ${e.message}")
            } finally {
                fifo.delete()
                handler.post { callback.onRelease() }
            }
        }
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}

class FilesHost(private val app: Context, private val pump: (Long) -> Unit) {
    val cloud = FilesCloud(File(System.getProperty("files.cloud.dir", "target/files-cloud")),
        System.getProperty("files.cloud.port", "8320").toInt()).start()
    val authority = FilesConfig.authority(app)
    private val resolver get() = app.contentResolver

    init {
        // The Files web and control plane point at the stand-in on this machine.
        app.getSharedPreferences(FilesConfig.PREFS, Context.MODE_PRIVATE).edit()
            .putString(FilesConfig.KEY_WEB, cloud.base).putString(FilesConfig.KEY_CLOUD_API, cloud.base).commit()
        println("files cloud: ${cloud.base} over ${cloud.dir}")
    }

    /** The browser: opens the page; a redirect to a link the app handles comes back to the app. */
    fun browse(url: Uri): Uri? {
        // Pages on other hosts are only shown: this machine reaches no other.
        if (url.host != "127.0.0.1" && url.host != "localhost") return null.also { println("(browser shows $url)") }
        val c = URL(url.toString()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val status = c.responseCode
        val location = c.getHeaderField("location")
        c.disconnect()
        println("(browser: $status ${location ?: url})")
        return location?.takeIf { status in 300..399 }?.let(Uri::parse)
    }

    // The button the Files app shows beside an error that the user can resolve.
    private var userAction: android.app.PendingIntent? = null

    /** The Files app opened at one of the provider's roots (or at the list of them). */
    fun show(uri: Uri) {
        val root = if (uri.pathSegments.size >= 2) uri.pathSegments[1] else null
        println("(Files app: ${root ?: "roots"})")
        if (root == null) command("roots") else command("ls ${if (root == DocIds.SIGNIN) root else DocIds.computer(root)}")
    }

    /** `files roots|ls|cat|put|mkdir|mv|rename|rm|auth …`, as the Files app would do them. */
    fun command(args: String) {
        try {
            files(args.split(Regex("\\s+")))
        } catch (e: android.app.AuthenticationRequiredException) {
            userAction = e.userAction
            println("error: ${e.message} (files auth opens it)")
        }
    }

    private fun files(w: List<String>) {
        when (w[0]) {
            "auth" -> userAction?.send() ?: println("(nothing to open)")
            "roots" -> query(DocumentsContract.buildRootsUri(authority)) { c ->
                println("${c.str(DocumentsContract.Root.COLUMN_DOCUMENT_ID)}  ${c.str(DocumentsContract.Root.COLUMN_TITLE)}" +
                    " — ${c.str(DocumentsContract.Root.COLUMN_SUMMARY)}")
            }
            "ls" -> query(DocumentsContract.buildChildDocumentsUri(authority, w[1])) { c ->
                val dir = c.str(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR
                println("${c.str(Document.COLUMN_DOCUMENT_ID)}  ${if (dir) "[dir] " else ""}${c.str(Document.COLUMN_DISPLAY_NAME)}" +
                    (if (dir) "" else "  ${c.str(Document.COLUMN_SIZE)} bytes") +
                    (c.str(Document.COLUMN_SUMMARY)?.let { "  ($it)" } ?: ""))
            }
            "cat" -> {
                val from = w.getOrNull(2)?.toLong() ?: 0
                resolver.openFileDescriptor(doc(w[1]), "r")!!.use { pfd ->
                    FileInputStream(pfd.fileDescriptor).buffered().use { input ->
                        // A streamed file comes through a pipe, which cannot seek: what comes before FROM is read past.
                        var left = from
                        while (left > 0 && input.read() >= 0) left--
                        val bytes = w.getOrNull(3)?.toInt()?.let { n -> input.readNBytes(n) } ?: input.readBytes()
                        print(String(bytes))
                        println("\n(${bytes.size} bytes)")
                    }
                }
            }
            "put" -> {
                val made = DocumentsContract.createDocument(resolver, doc(w[1]), mimeOf(w[2]), w[2])!!
                resolver.openFileDescriptor(made, "w")!!.use { pfd ->
                    File(w[3]).inputStream().use { it.copyTo(java.io.FileOutputStream(pfd.fileDescriptor)) }
                }
                println("created ${DocumentsContract.getDocumentId(made)}")
            }
            "mkdir" -> println("created ${DocumentsContract.getDocumentId(
                DocumentsContract.createDocument(resolver, doc(w[1]), Document.MIME_TYPE_DIR, w[2])!!)}")
            "rename" -> println("renamed ${DocumentsContract.renameDocument(resolver, doc(w[1]), w[2])
                ?.let { DocumentsContract.getDocumentId(it) } ?: w[1]}")
            "mv" -> {
                val parent = parentOf(w[1])
                println("moved to ${DocumentsContract.getDocumentId(
                    DocumentsContract.moveDocument(resolver, doc(w[1]), doc(parent), doc(w[2]))!!)}")
            }
            "rm" -> println(if (DocumentsContract.deleteDocument(resolver, doc(w[1]))) "deleted" else "not deleted")
            else -> println("files roots | ls DOC | cat DOC [FROM LEN] | put PARENT NAME FILE | mkdir PARENT NAME | mv DOC PARENT | rename DOC NAME | rm DOC")
        }
    }

    private fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)

    private fun mimeOf(name: String) = java.net.URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    /** The parent the Files app would know from the folder it shows. */
    private fun parentOf(id: String): String {
        val parts = id.split('/')
        val item = com.zalvevex.app.files.FilesDrive.get(app).item(Uri.decode(parts[1]), Uri.decode(parts[3]))
        return DocIds.item(Uri.decode(parts[1]), Uri.decode(parts[2]), item?.parentId ?: "")
    }

    private fun Cursor.str(col: String): String? = getColumnIndex(col).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

    /**
     * Queries as the Files app does: when the provider announces a change soon after (a refresh it
     * started, or the end of loading), asks again and shows the newer answer.
     */
    private fun query(uri: Uri, row: (Cursor) -> Unit) {
        repeat(5) {
            var changed = false
            val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) { changed = true }
            }
            resolver.registerContentObserver(uri, false, observer)
            val c = resolver.query(uri, null, android.os.Bundle(), null) ?: return println("(no answer)")
            c.use {
                val extras = it.extras
                val patience = if (extras.getBoolean(DocumentsContract.EXTRA_LOADING)) 100 else 15
                repeat(patience) { if (!changed) pump(100) }
                resolver.unregisterContentObserver(observer)
                if (changed) return@repeat
                extras.getString(DocumentsContract.EXTRA_ERROR)?.let { e -> println("error: $e") }
                extras.getString(DocumentsContract.EXTRA_INFO)?.let { i -> println("info: $i") }
                if (it.count == 0) println("(empty)")
                while (it.moveToNext()) row(it)
            }
            return
        }
    }
}
