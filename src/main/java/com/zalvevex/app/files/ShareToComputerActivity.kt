package com.zalvevex.app.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvevex.files.contract.ItemKind
import com.zalvevex.files.contract.RootKind
import kotlin.concurrent.thread

/**
 * System share target: saves shared files or text into a folder the user picks
 * on one of their computers.
 *
 * The user chooses a computer, a root and a folder, and may ask their agent to
 * read what is saved. Each share becomes a pending file that joins the Files
 * upload queue.
 */
class ShareToComputerActivity : Activity() {

    private val drive by lazy { FilesDrive.get(this) }
    private val prefs by lazy { getSharedPreferences("files_drive", MODE_PRIVATE) }

    private data class Level(
        val cid: String?,
        val rid: String?,
        val iid: String?,
        val title: String,
    )

    private lateinit var heading: TextView
    private lateinit var where: TextView
    private lateinit var list: LinearLayout
    private lateinit var save: TextView
    private lateinit var askAgent: CheckBox

    private val stack = ArrayList<Level>()
    // Counts render() calls; a load draws its rows only if no later render started.
    private var renders = 0
    private var shared: List<Uri> = emptyList()
    private var sharedText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readShare(intent)
        if (shared.isEmpty() && sharedText == null) {
            // Nothing was shared.
            android.widget.Toast.makeText(this, "Nothing to save", android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val root = FilesUi.column(this, 0, 16)

        val top = FilesUi.column(this, 24, 8)
        heading = FilesUi.title(this, "Save to computer")
        where = FilesUi.body(
            this,
            if (shared.size <= 1) "1 item" else "${shared.size} items",
        )
        top.addView(heading)
        top.addView(where)

        askAgent = CheckBox(this).apply {
            text = "Ask my agent to read it"
            setTextColor(getColor(com.zalvevex.app.R.color.files_text))
            // Toggling the box changes which roots are offered and whether the last-used row
            // shows, so the current level is reloaded. An empty stack means the sign-in panel is
            // showing, and render() would throw on stack.last().
            setOnCheckedChangeListener { _, _ -> if (stack.isNotEmpty()) render() }
        }
        top.addView(askAgent)
        top.addView(
            FilesUi.body(
                this,
                "It goes to Inbox and waits for your approval. Your agent reads nothing until you approve it.",
            ),
        )
        root.addView(top)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 lets the list take whatever space is left between the header
        // and the Save bar.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))

        val bar = FilesUi.column(this, 24, 12)
        save = FilesUi.button(this, "Save here", primary = true) { saveHere() }
        bar.addView(FilesUi.matchWidth(save))
        root.addView(bar)

        FilesUi.setContent(this, root)
        if (!drive.auth.signedIn()) {
            showSignIn()
            return
        }
        push(Level(null, null, null, "Choose a computer"))
    }

    override fun onResume() {
        super.onResume()
        // If the user signed in from the row below and came back, start the
        // picker instead of leaving them on a sign-in panel.
        if (stack.isEmpty() && ::list.isInitialized && drive.auth.signedIn()) {
            push(Level(null, null, null, "Choose a computer"))
        }
    }

    private fun readShare(i: Intent) {
        when (i.action) {
            Intent.ACTION_SEND -> {
                val one = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (one != null) {
                    shared = listOf(one)
                } else {
                    // A text share carries its payload as text, not a stream. It is
                    // saved as a plain text file.
                    sharedText = i.getStringExtra(Intent.EXTRA_TEXT)
                }
            }
            Intent.ACTION_SEND_MULTIPLE ->
                shared = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: emptyList()
            else -> Unit
        }
    }

    private fun showSignIn() {
        list.removeAllViews()
        save.visibility = View.GONE
        list.addView(
            FilesUi.column(this).apply {
                addView(FilesUi.body(this@ShareToComputerActivity, "Sign in to Zalvevex to save to your computers."))
                addView(FilesUi.matchWidth(FilesUi.button(this@ShareToComputerActivity, "Sign in", primary = true) {
                    startActivity(Intent(this@ShareToComputerActivity, FilesSignInActivity::class.java))
                }))
            },
        )
    }

    private fun push(l: Level) {
        stack.add(l)
        render()
    }

    @Deprecated("Framework Activity back handling; the app has no androidx activity dependency")
    override fun onBackPressed() {
        // Back pops one level. At the computer list it closes the share screen.
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            render()
        } else {
            super.onBackPressed()
        }
    }

    private fun render() {
        val here = stack.last()
        heading.text = here.title
        // Save shows only once a folder is known. Root levels carry their root item id, so a root
        // itself can be saved into.
        save.visibility = if (here.iid != null) View.VISIBLE else View.GONE
        list.removeAllViews()
        list.addView(FilesUi.row(this, "Loading…", null, null))
        val turn = ++renders
        thread(name = "files-share-list") {
            val rows = try {
                load(here)
            } catch (e: Exception) {
                // The error row has no target, so it cannot be opened.
                listOf(
                    Triple(e.message ?: "Couldn't reach the computer", null, null),
                )
            }
            runOnUiThread {
                // The list loads off the main thread, so by the time it finishes the user may have
                // gone forward or back, or toggled the agent box, which loads an equal level again.
                // Rows are drawn only if the same level is still on top and no later render started.
                if (stack.lastOrNull() != here || turn != renders) return@runOnUiThread
                list.removeAllViews()
                if (rows.isEmpty()) {
                    list.addView(FilesUi.row(this, if (here.iid != null) "No folders here. Save here, or go back." else "Nothing here yet", null, null))
                }
                rows.forEach { (title, sub, target) ->
                    list.addView(FilesUi.row(this, title, sub, target?.let { { push(it) } }))
                    list.addView(
                        View(this).apply {
                            setBackgroundColor(getColor(com.zalvevex.app.R.color.files_divider))
                            layoutParams = LinearLayout.LayoutParams(-1, 1)
                        },
                    )
                }
                // The Inbox and settings shortcuts appear only on the computer list.
                if (here.cid == null) {
                    list.addView(FilesUi.row(this, "Inbox tasks", "Approve or reject what your agent may read") {
                        startActivity(Intent(this, InboxActivity::class.java))
                    })
                    list.addView(FilesUi.row(this, "Zalvevex Files settings", "Choose which computers show in Files") {
                        startActivity(Intent(this, FilesSignInActivity::class.java))
                    })
                }
            }
        }
    }

    /**
     * @return rows of (title, subtitle, target). A row with a null target
     * cannot be opened.
     */
    private fun load(l: Level): List<Triple<String, String?, Level?>> {
        if (l.cid == null) {
            // Fall back to the cached computers when the refresh fails.
            val computers = try {
                drive.refreshComputers()
            } catch (e: Exception) {
                // The refresh error is rethrown only when no computers are cached. render() then
                // shows its message as a single row that cannot be opened.
                drive.computers.ifEmpty { throw e }
            }
            val out = ArrayList<Triple<String, String?, Level?>>()
            // The last-used target comes first, unless the agent is asked.
            if (!askAgent.isChecked) lastTarget()?.let {
                out.add(
                    Triple("Last used: ${it.title}", drive.computerName(it.cid!!), it),
                )
            }
            for (c in computers) {
                // Availability is shown, but no computer is hidden.
                val note = when {
                    c.status == "online" -> "Awake"
                    c.wakeable -> "Asleep · asks before waking it to save"
                    else -> "Offline · saves when it is back"
                }
                out.add(Triple(c.name, note, Level(c.id, null, null, c.name)))
            }
            return out
        }
        val cid = l.cid
        if (l.rid == null) {
            // A computer is a list of roots; fall back to the cached roots when
            // the refresh fails.
            val list = try {
                drive.refreshRoots(cid)
            } catch (e: Exception) {
                drive.rootsCached(cid) ?: throw e
            }
            val all = list.roots
            // Roots nested inside another listed root are skipped, as are roots
            // that are read-only or protected.
            val mountIds = all.map { it.id }.toSet()
            val roots = all.filter {
                // A root is skipped only when its parent is also in this list. If the parent is
                // missing, the nested root is still shown.
                !(it.parentRootId != null && it.parentRootId in mountIds) && it.policy.write && !it.policy.`protected`
            }
            // When the agent is asked, only an Inbox root that allows agent
            // processing is offered.
            val offered = roots.filter { !askAgent.isChecked || (it.kind == RootKind.INBOX && it.policy.agentProcess) }
            return offered.map {
                Triple(it.name, null, Level(cid, it.id, it.rootItemId, it.name))
            }
        }
        // A folder: list its writable subfolders, falling back to the cache.
        val listing = try {
            drive.refreshListing(cid, l.rid, l.iid!!)
        } catch (e: Exception) {
            drive.listingCached(cid, l.rid, l.iid!!) ?: throw e
        }
        return listing.items.filter { it.kind == ItemKind.FOLDER && it.permissions.write }.map {
            val rid = it.rootLink ?: l.rid
            // For a mount link, the target is the mount's root item when it is known.
            val iid = it.rootLink?.let { link -> drive.root(cid, link)?.rootItemId } ?: it.id
            Triple(it.name, null, Level(cid, rid, iid, it.name))
        }
    }

    private fun lastTarget(): Level? {
        val cid = prefs.getString("share_cid", null) ?: return null
        drive.computer(cid) ?: return null
        val rid = prefs.getString("share_rid", null) ?: return null
        val iid = prefs.getString("share_iid", null) ?: return null
        return Level(cid, rid, iid, prefs.getString("share_title", null) ?: "Folder")
    }

    private fun saveHere() {
        val here = stack.last()
        val cid = here.cid ?: return
        val rid = here.rid ?: return
        val iid = here.iid ?: return
        val checked = askAgent.isChecked
        if (checked) {
            // Asking the agent is only allowed at the Inbox root itself.
            val root = drive.root(cid, rid)
            // Saving into a subfolder of the Inbox, or into any other root, is refused while the
            // box is checked. For example, the Inbox root item id is accepted, but a folder inside
            // it is not.
            if (root == null || root.kind != RootKind.INBOX || iid != root.rootItemId) {
                android.widget.Toast.makeText(
                    this,
                    "To ask your agent, save into the computer's Inbox itself.",
                    android.widget.Toast.LENGTH_LONG,
                ).show()
                return
            }
        }
        // The target is remembered before copying starts, so it becomes "Last used" even if the
        // copy fails.
        prefs.edit()
            .putString("share_cid", cid).putString("share_rid", rid)
            .putString("share_iid", iid).putString("share_title", here.title)
            .apply()
        save.isEnabled = false
        save.text = "Copying…"
        thread(name = "files-share-copy") {
            var written = 0
            var firstError: String? = null
            try {
                // An empty stream list means this is a text share; onCreate already finished when
                // neither was present.
                if (shared.isEmpty()) {
                    // Plain text from another app is saved as a text file.
                    val name = "Shared text ${java.text.SimpleDateFormat("yyyy-MM-dd HHmm", java.util.Locale.US).format(java.util.Date())}.txt"
                    drive.newPending(cid, rid, iid, name, "text/plain", "writing").also { pending ->
                        pending.file.writeText(sharedText ?: "")
                        drive.queue(pending)
                    }
                    written++
                } else for (uri in shared) {
                    val name = displayName(uri)
                    // Prefer the provider's type, then the type the sharing app declared, then a
                    // guess from the file name.
                    val mime = contentResolver.getType(uri)
                        ?: intent.type
                        ?: ZalvevexDocumentsProvider.mimeOf(name)
                    val pending = drive.newPending(cid, rid, iid, name, mime, "writing")
                    // When the stream cannot be opened, that item is neither queued nor counted,
                    // and the loop moves on to the next one.
                    contentResolver.openInputStream(uri)?.use { input ->
                        pending.file.outputStream().use { FilesClient.copy(input, it) }
                    } ?: continue
                    drive.queue(pending)
                    written++
                }
            } catch (e: Exception) {
                firstError = e.message
            }
            runOnUiThread {
                val place = "${drive.computerName(cid)} · ${here.title}"
                val msg = when {
                    firstError != null -> "Couldn't copy everything: $firstError"
                    written == 0 -> "Couldn't read what was shared. Nothing was saved."
                    checked -> "Saving to $place. Approve it in Inbox tasks before your agent reads it."
                    written == 1 -> "Saving to $place"
                    else -> "Saving $written files to $place"
                }
                android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun displayName(u: Uri): String {
        try {
            contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { s -> s.isNotBlank() }?.let { s -> return s } }
        } catch (_: Exception) {
        }
        // For example, a last segment of "docs/a.pdf" gives "a.pdf".
        return u.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "Shared file"
    }
}
