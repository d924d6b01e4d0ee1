/*
 * Shows the account's Files key status and runs the key actions: create, request, approve or
 * decline, remove, rotate, and deliver to computers. load fetches info and state on a worker
 * thread, then posts to the main thread, where render clears and rebuilds the scrolling list. Each
 * button action goes through act, which runs one block at a time off the main thread and then
 * reloads with the block's message. While the state is Waiting, each render schedules one delayed
 * reload, and onPause stops that chain through the shared polling flag. The holder sections appear
 * only when the state is Ready and info is present.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvevex.app.R
import com.zalvevex.files.contract.FilesKeyDevice
import com.zalvevex.files.contract.FilesKeyInfo
import kotlin.concurrent.thread

/**
 * The Files key screen: the place where this phone creates the key, asks for
 * access, approves another device after checking its code, gives the key to a
 * computer, or makes a new key after a device was removed. Pending requests are
 * only shown once this phone holds the key.
 */
class FilesKeyActivity : Activity() {

    /**
     * Both are lazy, so they are built on first use once the Activity has a context; keys is built
     * from drive.
     */
    private val drive: FilesDrive by lazy { FilesDrive.get(this) }
    private val keys: FilesKeys by lazy { FilesKeys.get(drive) }
    /**
     * Worker threads post results back to the UI thread through this handler, which also carries
     * the delayed polls.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Holds all the changing content below the header; render empties and refills it each time.
     */
    private lateinit var list: LinearLayout
    /**
     * True while an act block runs. It rejects a second action and makes a pending poll skip its
     * reload.
     */
    private var busy = false
    /**
     * Set only by render in the Waiting state and cleared on pause; a delayed poll reads it before
     * reloading.
     */
    private var polling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FilesUi.column(this, 0, 16)
        root.addView(
            FilesUi.column(this, 24, 8).apply {
                addView(FilesUi.title(this@FilesKeyActivity, "Files key"))
                addView(
                    FilesUi.body(
                        this@FilesKeyActivity,
                        "Your computers keep sealed copies of chosen folders on each " +
                            "other. With the Files key, this phone opens a file from a copy " +
                            "while its computer sleeps, without waking it. The key never " +
                            "leaves your devices.",
                    ),
                )
            },
        )
        list = FilesUi.column(this, 24, 8)
        // -1 is MATCH_PARENT. A height of 0 with weight 1 makes the scroll area take all the
        // height left under the header.
        root.addView(
            ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        FilesUi.setContent(this, root)
    }

    override fun onResume() {
        super.onResume()
        // When signed out, only a prompt is shown and nothing is loaded, so no key calls run.
        if (!drive.auth.signedIn()) {
            list.removeAllViews()
            list.addView(FilesUi.body(this, "Sign in to Contoso Files first."))
            return
        }
        load(message = null)
    }

    override fun onPause() {
        super.onPause()
        // A poll already posted still fires, but it does nothing because polling is false;
        // onResume reloads and turns polling back on if the state is still Waiting.
        polling = false
    }

    private fun load(message: String?) {
        // "Checking…" appears only while the list is empty, on the first load; later reloads keep
        // the old content until render replaces it.
        if (list.childCount == 0) {
            list.addView(FilesUi.body(this, "Checking…"))
        }
        thread(name = "files-key-load") {
            // Info and state are fetched together, and any exception is kept in result instead of
            // escaping the thread.
            val result = runCatching { val info = keys.info(); info to keys.state(info) }
            main.post {
                // Skips rendering when the Activity is closing, because its views are no longer in
                // use.
                if (isFinishing) return@post
                // On failure, a passed-in message wins over the error text. For example, "Declined
                // Pad." still shows even if the reload after it fails.
                result.fold(
                    onSuccess = { (info, state) -> render(info, state, message) },
                    onFailure = { render(null, null, message ?: it.message ?: "Couldn't reach Contoso.") },
                )
            }
        }
    }

    private fun render(info: FilesKeyInfo?, state: FilesKeys.State?, message: String?) {
        list.removeAllViews()
        if (message != null) {
            list.addView(small(message))
            list.addView(FilesUi.gap(this, 12))
        }
        // Set before the branches. Only Waiting leaves it true, so moving to any other state ends
        // the poll chain.
        polling = state is FilesKeys.State.Waiting

        when (state) {
            // A null state only comes from a failed load, so only a retry is offered.
            null -> list.addView(button("Try again", primary = true) { load(null) })

            is FilesKeys.State.NoKey -> {
                list.addView(
                    FilesUi.body(
                        this,
                        "Your account has no Files key yet. Make it on this " +
                            "phone, then approve your other devices from here.",
                    ),
                )
                list.addView(button("Set up the Files key", primary = true) {
                    // The string the act block returns becomes the message shown above the
                    // reloaded screen.
                    act { keys.createFirstKey(); "Files key made on this phone." }
                })
            }

            is FilesKeys.State.NeedsRequest -> {
                list.addView(
                    FilesUi.body(
                        this,
                        "Your other devices already have the Files key. Ask one of them " +
                            "to share it with this phone.",
                    ),
                )
                list.addView(button("Ask for access", primary = true) {
                    // Returning null shows no message after the reload; the refreshed state
                    // decides what appears.
                    act { keys.requestAccess(); null }
                })
            }

            is FilesKeys.State.Waiting -> {
                list.addView(
                    FilesUi.body(
                        this,
                        "Approve this phone on another of your devices (Files settings " +
                            "> Devices on the web, Desktop or iPhone). It shows this code:",
                    ),
                )
                list.addView(code(state.code, textSize = 34f))
                list.addView(small("Waiting for approval…"))
                list.addView(button("Send the request again", primary = false) {
                    act { keys.requestAccess(); null }
                })
                // Each Waiting render schedules exactly one poll, and that poll's render schedules
                // the next one. This gives a reload every POLL_MS while the phone waits.
                schedulePoll()
            }

            is FilesKeys.State.Ready -> {
                list.addView(FilesUi.row(this, "Ready", "Key ${state.keyId}", onClick = null))
                // The holder sections need info; when it is null, only the Ready row shows.
                if (info != null) renderHolder(info)
            }
        }
    }

    /** What a device that holds the key can do. */
    private fun renderHolder(info: FilesKeyInfo) {
        // Each approval carries its request, a code, and a valid flag.
        val approvals = keys.approvals(info)
        if (approvals.isNotEmpty()) {
            section("Waiting for approval", "Approve a device only if it shows the same code as here.")
            for (approval in approvals) {
                list.addView(FilesUi.body(this, approval.request.deviceName))
                // valid decides both whether the code is shown and whether an Approve button is
                // added.
                if (approval.valid) {
                    list.addView(code(approval.code, textSize = 22f))
                } else {
                    // An invalid request gets no Approve button, only Decline.
                    list.addView(
                        small(
                            "This request's code doesn't match its key. Don't approve " +
                                "it; decline it and ask the device to request again.",
                        ),
                    )
                }
                list.addView(
                    LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(
                            FilesUi.button(this@FilesKeyActivity, "Decline", primary = false) {
                                act {
                                    keys.decline(approval)
                                    "Declined ${approval.request.deviceName}."
                                }
                            },
                            LinearLayout.LayoutParams(0, -2, 1f).apply {
                                marginEnd = FilesUi.dp(this@FilesKeyActivity, 8)
                            },
                        )
                        if (approval.valid) {
                            addView(
                                FilesUi.button(this@FilesKeyActivity, "Approve", primary = true) {
                                    confirmApprove(approval)
                                },
                                LinearLayout.LayoutParams(0, -2, 1f),
                            )
                        }
                    },
                )
                list.addView(FilesUi.gap(this, 12))
            }
        }

        // Appears when info reports that a device was removed since the key was made.
        if (info.rotationNeeded) {
            section(
                "New key needed",
                "A device was removed. Make a new Files key so it can't open copies " +
                    "made from now on.",
            )
            list.addView(button("Make a new key", primary = true) { act { rotate(info) } })
        }

        if (info.devices.isNotEmpty()) {
            section("Devices with the Files key", null)
            for (device in info.devices) deviceRow(device)
        }

        // A computer counts as holding the key when its id is in info.deviceIds.
        val computers = drive.computersInFiles()
        if (computers.isNotEmpty()) {
            section(
                "Computers",
                "A computer needs the key to keep sealed copies for your other computers.",
            )
            for (computer in computers) {
                val has = computer.id in info.deviceIds
                list.addView(
                    FilesUi.row(
                        this,
                        computer.name,
                        if (has) "Has the key" else "No key yet",
                        onClick = null,
                    ),
                )
                list.addView(
                    button(if (has) "Send the key again" else "Give key", primary = false) {
                        act {
                            // A computer that already holds the key gets it again through deliver,
                            // with its id as both arguments; otherwise giveComputer is used.
                            if (has) keys.deliver(computer.id, computer.id)
                            else keys.giveComputer(computer.id)
                            "${computer.name} has the Files key."
                        }
                    },
                )
            }
        }
    }

    /** Replaces the key, then gives it to the listed computers and names those it couldn't reach. */
    private fun rotate(info: FilesKeyInfo): String {
        // Rotation runs first. If it throws, act shows the error and no delivery is tried.
        keys.rotate(info)
        // A failed delivery to one computer doesn't undo the new key.
        val missing = drive.computers.filter { it.id in info.devices.map { device -> device.deviceId } }
            .mapNotNull { computer ->
                runCatching { keys.deliver(computer.id, computer.id) }
                    .fold(onSuccess = { null }, onFailure = { computer })
            }
        // With two computers where "Desk" fails, the result is "New key made. Give it to Desk when
        // they're on."
        return if (missing.isEmpty()) "New key made."
        else "New key made. Give it to ${missing.joinToString { it.name }} when they're on."
    }

    private fun deviceRow(d: FilesKeyDevice) {
        // Compares with the signed-in device id to label this phone's own row.
        val self = d.deviceId == drive.auth.deviceId
        list.addView(
            FilesUi.row(
                this,
                if (self) "${d.deviceName} (this phone)" else d.deviceName,
                if (d.hasCurrentKey) "Has the current key" else "Waiting for the new key",
                onClick = null,
            ),
        )
        list.addView(
            button("Remove", primary = false) {
                // The removal runs through act only after the positive button; Cancel does
                // nothing.
                AlertDialog.Builder(this)
                    .setTitle("Remove ${d.deviceName}?")
                    .setMessage(
                        "${d.deviceName} loses the Files key. Make a new key afterwards " +
                            "so it can't open new copies.",
                    )
                    .setPositiveButton("Remove") { _, _ ->
                        act { keys.removeDevice(d.deviceId); "${d.deviceName} removed." }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            },
        )
    }

    /** Approval needs an explicit confirmation after the code check. */
    private fun confirmApprove(a: FilesKeys.Approval) {
        // The dialog repeats the code in spaced form, so it can be checked a second time against
        // the other device.
        AlertDialog.Builder(this)
            .setTitle("Give ${a.request.deviceName} the Files key?")
            .setMessage(
                "It can then open your replicas. Check that ${a.request.deviceName} " +
                    "shows ${a.code.spaced()}.",
            )
            .setPositiveButton("Approve") { _, _ -> act { keys.approve(a); "${a.request.deviceName} approved." } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Runs one slow step, then reloads and reports the outcome. */
    private fun act(block: () -> String?) {
        // Taps made while an action runs are dropped, not queued.
        if (busy) return
        busy = true
        // Inserted at the top of the current content; the render that follows clears it.
        list.addView(small("Working…"), 0)
        thread(name = "files-key-act") {
            // An Exception turns into its message, or a generic one, and is shown the same way as
            // a success message.
            val outcome = try {
                block()
            } catch (e: Exception) {
                e.message ?: "Something went wrong. Try again."
            }
            main.post {
                // busy is cleared before reloading, even when the Activity is closing, so a later
                // action is never locked out.
                busy = false
                if (!isFinishing) load(outcome)
            }
        }
    }

    private fun schedulePoll() {
        // Runs once after POLL_MS. If it is skipped because busy is set, the reload from act
        // re-renders and schedules again when the state is still Waiting.
        main.postDelayed({ if (polling && !isFinishing && !busy) load(null) }, POLL_MS)
    }

    private fun section(title: String, footer: String?) {
        list.addView(FilesUi.gap(this, 20))
        list.addView(TextView(this).apply {
            text = title
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.files_text))
        })
        if (footer != null) list.addView(small(footer))
        list.addView(FilesUi.gap(this, 8))
    }

    /**
     * Stretches the button to full width and adds an 8dp top margin; the safe cast leaves the
     * margin unset if the params are not LinearLayout's.
     */
    private fun button(text: String, primary: Boolean, onClick: () -> Unit): View =
        FilesUi.matchWidth(FilesUi.button(this, text, primary, onClick)).also {
            (it.layoutParams as? LinearLayout.LayoutParams)?.topMargin =
                FilesUi.dp(this, 8)
        }

    private fun code(code: String, textSize: Float): TextView =
        TextView(this).apply {
            text = code.spaced()
            this.textSize = textSize
            typeface = Typeface.MONOSPACE
            setTextColor(getColor(R.color.files_text))
            // Screen readers hear the characters one at a time, for example "Code 1 2 3 4 5 6",
            // instead of one long number.
            contentDescription = "Code ${code.toList().joinToString(" ")}"
        }

    private fun small(text: String): TextView =
        TextView(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(getColor(R.color.files_text_secondary))
        }

    /** "123 456": splits a six-character code in half. */
    private fun String.spaced(): String =
        if (length == 6) take(3) + " " + takeLast(3) else this

    private companion object {
        /**
         * Five seconds between reloads while waiting for approval.
         */
        const val POLL_MS = 5_000L
    }
}
