/*
 * Builds one screen whose status text and action list are rebuilt by render from the drive's
 * sign-in state and computer list. A launch or new intent carrying a sign-in callback URI is
 * finished on a background thread, which completes sign-in and fetches computers, then posts back
 * to the UI thread to notify roots, re-render and, on success, ask for notification permission.
 * When signed in with no known computers and no error, render starts one background fetch per
 * activity instance. Checkbox toggles write visibility straight to the drive, and buttons start
 * sign-in, open the provider, open the key screen or sign out.
 */
package com.zalvevex.app.files

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.zalvevex.app.R
import kotlin.concurrent.thread

/**
 * Sign-in screen for the Files provider: completes the sign-in callback,
 * lets the user pick which computers show in the Files app, and opens it.
 */
class FilesSignInActivity : Activity() {

    private val drive by lazy { FilesDrive.get(this) }
    /**
     * Set when the background computer fetch starts, so it runs at most once per activity instance
     * even though each fetch result calls render again.
     */
    private var refreshed = false

    /**
     * Built in onCreate before handle runs; handle and render write into these, so neither may run
     * before onCreate has set them.
     */
    private lateinit var status: TextView
    private lateinit var actions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FilesUi.column(this, padV = 48)
        root.addView(FilesUi.title(this, "Brightfold Files"))
        status = FilesUi.body(this, "")
        actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(status)
        root.addView(actions)
        FilesUi.setContent(this, root)

        // A callback launch shows its own progress text and renders later from the worker thread;
        // any other launch renders the current state at once with no error.
        if (!handle(intent)) render(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest launch; a new intent that is not a callback
        // leaves the screen unchanged.
        setIntent(intent)
        handle(intent)
    }

    /** Pick one thing to do with this launch. True when it was a sign-in return. */
    private fun handle(i: Intent?): Boolean {
        val uri = i?.data
        if (!drive.auth.isCallback(uri)) return false
        i!!.setData(null) // don't finish the sign-in twice on a restart

        status.text = "Finishing sign-in…"
        actions.removeAllViews()
        // Both steps run off the main thread, and an exception from either becomes the error text,
        // so a failed fetch after a successful sign-in still shows an error above the signed-in
        // screen.
        thread(name = "files-signin") {
            var error: String? = null
            try {
                drive.auth.completeSignIn(uri!!)
                drive.refreshComputers()
            } catch (e: Exception) {
                error = e.message ?: "Sign-in failed"
            }
            // Roots are notified even after a failure, so the provider reflects whatever state the
            // attempt left.
            runOnUiThread {
                drive.notifyRoots()
                render(error)
                if (error == null) askNotifications()
            }
        }
        return true
    }

    private fun render(error: String?) {
        // Each call clears and rebuilds the action list, so repeated renders never duplicate
        // checkboxes or buttons.
        actions.removeAllViews()
        val signedIn = drive.auth.signedIn()
        // A blank line separates the error from the status, e.g. "Sign-in failed" followed by the
        // sign-in prompt.
        val prefix = if (error != null) "$error\n\n" else ""

        if (!signedIn) {
            status.text = prefix +
                "Sign in to see your computers in the Files app and save to " +
                "them from any app. Browsing a sleeping computer never wakes it."
            actions.addView(FilesUi.matchWidth(
                FilesUi.button(this, "Sign in", primary = true) { startSignIn() }))
            actions.addView(FilesUi.gap(this, 12))
            actions.addView(FilesUi.body(this,
                "By continuing you confirm you are 18 or older and agree to the " +
                    "Terms (brightfold.example/terms) and Privacy Policy " +
                    "(brightfold.example/privacy)."))
            return
        }

        val computers = drive.computers
        status.text = prefix + when {
            computers.isEmpty() ->
                "Signed in. Add a computer at ai.brightfold.example and it shows up " +
                    "in the Files app under Brightfold."
            else ->
                "Signed in. Choose which computers show in the Files app, beside " +
                    "Drive and Downloads. Share > Save to computer saves into any " +
                    "of them from any app. Browsing a sleeping computer never " +
                    "wakes it."
        }

        if (computers.isNotEmpty()) {
            // A box starts checked unless its computer id is in the hidden set; toggling writes to
            // the drive without re-rendering.
            val hidden = drive.hiddenComputers()
            for (c in computers) {
                val box = CheckBox(this).apply {
                    text = c.name
                    textSize = 16f
                    isChecked = c.id !in hidden
                    minHeight = FilesUi.dp(this@FilesSignInActivity, 48)
                    setTextColor(getColor(R.color.files_text))
                    setOnCheckedChangeListener { _, shown -> drive.setShownInFiles(c.id, shown) }
                }
                actions.addView(box)
            }
            actions.addView(FilesUi.gap(this, 16))
        }

        actions.addView(FilesUi.matchWidth(
            FilesUi.button(this, "Open Files", primary = true) { openFiles() }))
        actions.addView(FilesUi.gap(this, 12))
        actions.addView(FilesUi.matchWidth(
            FilesUi.button(this, "Files key", primary = false) {
                startActivity(Intent(this, FilesKeyActivity::class.java))
            }))
        actions.addView(FilesUi.gap(this, 12))
        actions.addView(FilesUi.matchWidth(
            FilesUi.button(this, "Sign out", primary = false) {
                drive.signOut()
                // Re-rendering after sign-out shows the signed-out prompt and its Sign in button.
                render(null)
            }))

        // No computers known yet: fetch the list once per visit.
        if (computers.isEmpty() && error == null) refreshInBackground()
    }

    private fun refreshInBackground() {
        // After the first call, later renders with an empty list show the empty-list text without
        // starting another fetch.
        if (refreshed) return
        refreshed = true
        thread(name = "files-computers") {
            var error: String? = null
            try { drive.refreshComputers() } catch (e: Exception) { error = e.message }
            // Skipped once the activity is finishing; an exception with no message leaves error
            // null and renders like success.
            runOnUiThread { if (!isFinishing) render(error) }
        }
    }

    /**
     * Opens the sign-in page in a Custom Tab, or in any browser when no
     * Custom Tab can be launched.
     */
    private fun startSignIn() {
        val url = try { drive.auth.beginSignIn() } catch (e: Exception) {
            // Starting sign-in needs secure storage; report its failure.
            render("This phone's secure storage is not available: ${e.message}")
            return
        }
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, url)
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, url))
        }
    }

    /**
     * Opens the first computer shown in Files, or the provider's roots when
     * none is shown.
     */
    private fun openFiles() {
        val computer = drive.computersInFiles().firstOrNull()
        val uri = if (computer != null) {
            // A root URI for the chosen computer id under the drive's authority, typed as a root
            // item so a documents browser can open it.
            DocumentsContract.buildRootUri(drive.authority, computer.id)
        } else {
            DocumentsContract.buildRootsUri(drive.authority)
        }
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, DocumentsContract.Root.MIME_TYPE_ITEM)
            // Lets the app that handles the view read the provider URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(view)
        } catch (e: Exception) {
            // Nothing handles the root: fall back to the document picker.
            startActivity(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Accepts any MIME type, so the picker lists every openable document.
                type = "*/*"
            })
        }
    }

    private fun askNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        // Requests only when not yet granted, so repeated successful sign-ins do not prompt again.
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 22)
    }
}
