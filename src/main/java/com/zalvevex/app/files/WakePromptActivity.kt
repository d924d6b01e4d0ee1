/*
 * Builds a dialog-sized prompt in code from the intent extras named in the companion object. The
 * Wake button locks both buttons, then on a background thread optionally stores the AUTO setting,
 * calls consentWake, then kickUploads and notifyRoots. Success and failure alike end in a toast on
 * the UI thread and the activity finishing.
 */
package com.zalvevex.app.files

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvevex.app.R
import com.zalvevex.files.contract.WakeReason
import com.zalvevex.files.contract.WakeSetting
import kotlin.concurrent.thread

/**
 * Asks the user to confirm waking an asleep computer before a file on it is
 * opened or saved, with an option to wake that computer automatically from
 * then on.
 */
class WakePromptActivity : Activity() {

    private val drive by lazy { FilesDrive.get(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a computer id there is nothing to wake, so the activity closes before building
        // any UI.
        val computerId = intent.getStringExtra(EXTRA_COMPUTER) ?: run { finish(); return }
        // Whenever fromWire returns null, the prompt uses OPEN_FILE for both its wording and the
        // consent call.
        val reason = WakeReason.fromWire(intent.getStringExtra(EXTRA_REASON) ?: "")
            ?: WakeReason.OPEN_FILE
        val itemId = intent.getStringExtra(EXTRA_ITEM)
        val fileName = intent.getStringExtra(EXTRA_FILE)
        val name = drive.computerName(computerId)

        val ui = this
        val root = FilesUi.column(ui).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = FilesUi.dp(ui, 28).toFloat()
                setColor(getColor(R.color.files_bg))
            }
        }

        root.addView(FilesUi.title(ui, "Wake $name?"))
        // Only UPLOAD reads as saving and every other reason reads as opening, e.g. UPLOAD with no
        // file name gives "Saving files".
        val what = when (reason) {
            WakeReason.UPLOAD -> if (fileName != null) "Saving $fileName" else "Saving files"
            else -> if (fileName != null) "Opening $fileName" else "Opening this file"
        }
        val body = FilesUi.body(ui, "$what needs $name awake. While awake it uses your plan's awake rate. " +
            "Browsing the last synced list stays free.")
        root.addView(body)

        val always = CheckBox(ui).apply {
            text = "Wake this computer automatically from now on"
            setTextColor(getColor(R.color.files_text))
        }
        root.addView(always)
        root.addView(FilesUi.gap(ui, 16))

        val buttons = LinearLayout(ui)
        buttons.orientation = LinearLayout.HORIZONTAL
        val decline = FilesUi.button(ui, "Not now", false) { finish() }
        // Declared lateinit because the click handler below disables this same button, which has
        // no value yet while the handler is being created.
        lateinit var wake: TextView
        wake = FilesUi.button(ui, "Wake", true) {
            // Both buttons are disabled so a second wake request or a dismissal cannot start while
            // the worker thread runs.
            wake.isEnabled = false
            decline.isEnabled = false
            body.text = "Waking $name…"
            thread(name = "files-wake") {
                val msg = try {
                    // The AUTO setting is stored before the consent call, so if storing it throws,
                    // no wake is requested and the error toast is shown instead.
                    if (always.isChecked) {
                        drive.setWakeSetting(computerId, WakeSetting.AUTO)
                    }
                    val resp = drive.consentWake(computerId, reason, itemId)
                    drive.kickUploads()
                    drive.notifyRoots()
                    val eta = resp.estimatedWakeS
                    // The estimate is appended only when it is positive, e.g. 45 gives "(about 45
                    // s)"; the upload wording never mentions it.
                    if (reason == WakeReason.UPLOAD) {
                        "Waking $name. Your files upload as soon as it is up."
                    } else {
                        "Waking $name" +
                            (if (eta != null && eta > 0) " (about $eta s)" else "") +
                            ". Open the file again in a moment."
                    }
                } catch (e: Exception) {
                    "Couldn't wake $name: ${e.message}"
                }
                // Toast and finish must run on the UI thread; the activity closes after success
                // and failure alike.
                runOnUiThread {
                    android.widget.Toast.makeText(ui, msg, android.widget.Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
        // Each call makes a fresh LayoutParams with zero width and weight 1, so the two buttons
        // split the row evenly.
        val lp = { LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        buttons.addView(decline, lp().apply { marginEnd = FilesUi.dp(ui, 8) })
        buttons.addView(wake, lp())
        root.addView(buttons)

        setContentView(root)
        // The window takes 90 percent of the screen width, e.g. 972 px on a 1080 px display, and
        // wraps its height.
        window.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Intent extra keys; only EXTRA_COMPUTER is required, and the others may be absent.
     */
    companion object {
        const val EXTRA_COMPUTER = "computer_id"
        const val EXTRA_REASON = "reason"
        const val EXTRA_ITEM = "item_id"
        const val EXTRA_FILE = "file_name"
    }
}
