/*
 * Lists inbox tasks that wait for approval on the computers in Files, and sends the user's approve
 * or reject answer. Each resume calls load, which shows a placeholder and then queries each
 * computer's client on a background thread. It keeps tasks in needs_approval and collects one
 * error line per computer that fails, then hands both lists to show on the UI thread. answer runs
 * the chosen call on its own thread, toasts the outcome and then calls load again.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Inbox tasks on the computers shown in Files: what was saved for the agent waits here until the
 * user approves it (the agent may then read it) or rejects it.
 */
class InboxActivity : Activity() {

    private val drive by lazy { FilesDrive.get(this) }
    private lateinit var list: LinearLayout

    /** One waiting task, with the computer it sits on. */
    private class Task(val cid: String, val id: String, val name: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FilesUi.column(this, 24, 16)
        root.addView(FilesUi.title(this, "Inbox tasks"))
        root.addView(FilesUi.body(this, "Your agent reads a file only after you approve it."))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Height 0 with weight 1 lets the scroll view take the space left under the title and
         * text.
         */
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        FilesUi.setContent(this, root)
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume picks up tasks added or answered while the activity was away.
        load()
    }

    private fun load() {
        list.removeAllViews()
        list.addView(FilesUi.row(this, "Loading…", null, null))
        thread(name = "files-inbox") {
            val tasks = ArrayList<Task>()
            val errors = ArrayList<String>()
            // When signed out, no computer is asked and the list shows only this message.
            if (!drive.auth.signedIn()) errors += "Sign in to see your inbox tasks."
            else for (c in drive.computersInFiles()) {
                try {
                    // A reply without a tasks array is skipped silently, but a failed call or bad
                    // JSON lands in the catch.
                    val arr = JSONObject(drive.client(c.id).inboxTasksText()).optJSONArray("tasks") ?: continue
                    for (i in 0 until arr.length()) {
                        val t = arr.getJSONObject(i)
                        if (t.optString("state") == "needs_approval") {
                            tasks += Task(c.id, t.optString("task_id"), t.optString("name"))
                        }
                    }
                } catch (e: Exception) {
                    // One failing computer does not stop the rest, and its line is shown after all
                    // tasks.
                    errors += "${c.name}: ${e.message ?: "couldn't reach it"}"
                }
            }
            runOnUiThread { show(tasks, errors) }
        }
    }

    private fun show(tasks: List<Task>, errors: List<String>) {
        list.removeAllViews()
        // The empty message appears only when there are neither tasks nor errors.
        if (tasks.isEmpty() && errors.isEmpty()) list.addView(FilesUi.row(this, "Nothing waits for approval", null, null))
        for (t in tasks) {
            list.addView(FilesUi.row(this, t.name, drive.computerName(t.cid), null))
            list.addView(FilesUi.button(this, "Approve", primary = true) { answer(t, approve = true) })
            list.addView(FilesUi.gap(this, 8))
            list.addView(FilesUi.button(this, "Reject", primary = false) { answer(t, approve = false) })
            list.addView(FilesUi.gap(this, 16))
        }
        errors.forEach { list.addView(FilesUi.row(this, it, null, null)) }
    }

    private fun answer(t: Task, approve: Boolean) {
        thread(name = "files-inbox-answer") {
            val error = try {
                val client = drive.client(t.cid)
                // The reply text is ignored, so only a thrown exception counts as failure.
                if (approve) client.inboxApproveText(t.id) else client.inboxRejectText(t.id)
                null
            } catch (e: Exception) {
                e.message ?: "Couldn't reach ${drive.computerName(t.cid)}"
            }
            runOnUiThread {
                Toast.makeText(this, error ?: if (approve) "Approved ${t.name}" else "Rejected ${t.name}",
                    Toast.LENGTH_SHORT).show()
                load()
            }
        }
    }
}
