/*
 * Builds one scrolling status screen entirely in code and rebuilds it from scratch whenever
 * something changes. onCreate initialises ServerController and creates the root layout and the
 * never-read input once. render() then clears root and adds every row again from the current state
 * of ServerController (status, Accessibility, pairing requests, sessions), AppLink and
 * PetOfferPrefs. onResume registers refresh with ServerController and AppLink so their changes
 * redraw the screen, and onPause unregisters it. Buttons that change local state call render()
 * themselves right after the change.
 */
package com.zalvevex.phonelink

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.zalvevex.phonelink.core.RpcDispatcher
import java.text.DateFormat
import java.util.Date

/**
 * The whole app UI: a small status screen with one button to start or stop
 * the daemon, pending pairing requests and the list of paired computers.
 */
class MainActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * One lambda instance is kept in a field so onPause removes the same object that onResume
     * added. runOnUiThread lets listeners call it from any thread, while render still touches
     * views only on the UI thread.
     */
    private val refresh: () -> Unit = { runOnUiThread { render() } }

    // Colors follow the phone's light or dark theme.
    private val dark: Boolean
        get() = (resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    /**
     * These colors are getters, so they are recomputed on each use and every render picks up the
     * current theme.
     */
    private val bgColor: Int get() = if (dark) Color.rgb(28, 28, 30) else Color.WHITE
    private val inkColor: Int get() = if (dark) Color.rgb(236, 236, 238) else Color.rgb(30, 30, 30)
    private val mutedColor: Int get() = if (dark) Color.rgb(160, 160, 166) else Color.rgb(90, 90, 90)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the first render, which reads ServerController.settings, pairing
        // and auth.
        ServerController.init(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The 20 dp padding is converted to pixels; at density 2.625 that is 52.5, truncated
            // to 52 px.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(bgColor)
        }
        // The input is created once here, not in render(), so typed text survives each rebuild. It
        // has to exist before onResume's first render, because renderErrorHelp uses this lateinit
        // field.
        blockInput = EditText(this).apply {
            hint = "App name or package"
            contentDescription = "App name or package to never read"
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            setSingleLine(true)
            setTextColor(inkColor)
            setHintTextColor(mutedColor)
            // Pressing Done on the keyboard adds the entry just like the Add button. Returning
            // true marks the action handled, and false leaves other actions to the default
            // behaviour.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addBlockFromInput()
                    true
                } else {
                    false
                }
            }
        }
        // The ScrollView has root as its only child, so long session and app lists scroll instead
        // of being cut off.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(bgColor)
            addView(root)
        }
        setContentView(scroll)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This redraws after the notification permission answer, so the error-help state line
        // reflects the new grant.
        render()
    }

    override fun onResume() {
        super.onResume()
        // State may have changed while paused, so the screen registers for updates and redraws at
        // once.
        ServerController.addListener(refresh)
        AppLink.addListener(refresh)
        render()
    }

    override fun onPause() {
        ServerController.removeListener(refresh)
        AppLink.removeListener(refresh)
        super.onPause()
    }

    /**
     * The color default is evaluated at each call, so it follows the current theme; every line
     * gets 6 dp of vertical padding.
     */
    private fun text(s: String, size: Float = 15f, bold: Boolean = false, color: Int = inkColor): TextView =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }

    private fun button(label: String, onClick: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

    /**
     * The result is truncated, not rounded: 6 dp at density 2.625 gives 15.75, which becomes 15
     * px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun accessibilityOn(): Boolean {
        // The setting holds colon-separated "package/class" component names, and it is null when
        // nothing was ever enabled.
        val enabled = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // Matching on the "package/" prefix finds any service of this app, but not another package
        // whose name merely starts with this one.
        return enabled.split(':').any { it.startsWith("$packageName/") }
    }

    private fun render() {
        // Every child is discarded on each render; only blockInput is reused, so any other view
        // state is rebuilt from data.
        root.removeAllViews()
        val settings = ServerController.settings

        root.addView(text("Zalvevex Phone Link", size = 22f, bold = true))
        root.addView(text(
            "Lets Zalvevex bots use the apps already signed in on this phone. " +
                "Nothing runs on the lock screen, in Settings or in this app.",
            size = 14f, color = mutedColor
        ))
        root.addView(text(ServerController.statusLine(), size = 16f, bold = true))

        // Accessibility service state: connected, enabled but not yet bound, or off.
        val driverLine = when {
            // A non-null ops means the service is bound. This is checked before the setting,
            // because the setting can be on while Android has not yet connected the service.
            ServerController.ops != null -> "Accessibility: connected"
            accessibilityOn() -> "Accessibility: enabled, waiting for Android to connect it"
            else -> "Accessibility: off — finish setup from Zalvevex on your " +
                "Mac or PC (Settings › Connections › Your phone)"
        }
        root.addView(text(driverLine, size = 14f))
        // Only the first 8 characters of the id are shown; a shorter id is shown whole.
        root.addView(text(
            "This phone: ${settings.deviceName}  ·  id ${settings.deviceId.take(8)}",
            size = 13f, color = mutedColor
        ))

        if (!settings.provisioned) {
            root.addView(text(
                "Not set up yet. On your Mac or PC, open Zalvevex › Settings › " +
                    "Connections › Phones › Let Zalvevex use your phone, with this " +
                    "phone on the same Wi-Fi. It walks you through Wireless debugging, " +
                    "so no cable is needed.",
                size = 14f
            ))
        }

        val startStop = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Only one of Start or Stop is shown. Neither click calls render(), so the button flips
        // only when ServerController notifies refresh.
        if (ServerController.isRunning()) {
            startStop.addView(button("Stop") { ServerController.stopByUser(this) })
        } else {
            startStop.addView(button("Start") { ServerController.startByUser(this) })
        }
        root.addView(startStop)

        // Pairing requests waiting for an answer, each with Allow and Deny.
        val pending = ServerController.pairing.pendingRequests
        if (pending.isNotEmpty()) {
            root.addView(text("Waiting for your answer", size = 17f, bold = true))
            pending.forEach { req ->
                val link = if (req.local) "USB cable / this phone" else "network"
                // The key suffix appears only when the request carries a fingerprint; otherwise
                // the string is empty.
                val key = req.fingerprint?.let { " · key $it" } ?: ""
                root.addView(text("\"${req.clientName}\" wants to pair ($link)$key", size = 14f))
                root.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // Answers are keyed by requestId. As with Start and Stop, the row goes away
                    // only once a listener triggers refresh.
                    addView(button("Allow") { ServerController.pairing.answer(req.requestId, true) })
                    addView(button("Deny") { ServerController.pairing.answer(req.requestId, false) })
                })
            }
        }

        val sessions = ServerController.auth.activeSessions
        root.addView(text("Paired computers (${sessions.size})", size = 17f, bold = true))
        if (sessions.isEmpty()) {
            root.addView(text("None", size = 14f, color = mutedColor))
        }
        // This formats with short date and time styles in the device's locale.
        val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        sessions.forEach { s ->
            val route = listOfNotNull(s.lastAddress, s.lastVia).joinToString(" · ")
            root.addView(text(
                "${s.clientName}\nlast used ${fmt.format(Date(s.lastActiveAtMs))}" +
                    if (route.isEmpty()) "" else " · $route",
                size = 14f
            ))
            // render() is called directly so the revoked row disappears without waiting for a
            // listener.
            root.addView(button("Revoke") {
                ServerController.auth.revokeSession(s.id)
                render()
            })
        }
        // "Revoke all" appears only with two or more sessions, since a single session already has
        // its own Revoke button.
        if (sessions.size > 1) {
            root.addView(button("Revoke all") {
                ServerController.auth.revokeAll()
                render()
            })
        }

        renderScreenShare()
        renderErrorHelp()

        // Bottom spacing.
        root.addView(View(this).apply { minimumHeight = dp(24) })
    }

    /** Whether error-help offers can be posted as notifications. */
    private fun notificationsAllowed(): Boolean = Notifications.canPostPetOffer(this)

    /** A package name as its app's label where it is installed, the raw value
     *  otherwise: a block entry may describe an app that is not installed. */
    private fun appName(entry: String): String {
        // Entries that don't look like package names are shown as typed, with no lookup. A failed
        // lookup, such as for an uninstalled package, falls back to the raw entry.
        if (!RpcDispatcher.PACKAGE_RE.matches(entry)) return entry
        return try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(entry, 0))
                .toString()
        } catch (_: Exception) {
            entry
        }
    }

    private fun addBlockFromInput() {
        // Null text becomes empty, and surrounding spaces are trimmed, so a blank entry is
        // ignored.
        val value = blockInput.text?.toString()?.trim().orEmpty()
        if (value.isEmpty()) return
        PetOfferPrefs.settings(this).addBlock(value)
        // The field is cleared before rendering, so the new entry appears in the list with an
        // empty input below it.
        blockInput.setText("")
        render()
    }

    // Kept across renders so the block-list row can read the typed value.
    private lateinit var blockInput: EditText

    /** One manage row: the label and an action button whose content
     *  description names the item it acts on. */
    private fun itemRow(
        label: String,
        action: String,
        announce: String,
        onAction: () -> Unit,
    ): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // weight 1 so a long label wraps instead of pushing the
        // button off the right edge of a narrow screen.
        addView(
            text(label, size = 14f),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        )
        // The contentDescription lets screen readers tell apart the many identical "Unmute" or
        // "Remove" buttons.
        addView(button(action, onAction).apply { contentDescription = announce })
    }

    @Suppress("SetTextI18n")
    private fun renderScreenShare() {
        // AppLink is initialised on every render, before its isPaired and session are read.
        AppLink.init(this)
        root.addView(text("Share screen through your account", size = 17f, bold = true))
        // The first matching branch wins, so isLive is checked before isOn.
        val status = when {
            !AppLink.isPaired ->
                "Not connected. Use this when Zalvevex Desktop can't start the live screen."
            AppLink.session.isLive ->
                "Sharing. Someone in your Zalvevex account is watching."
            AppLink.session.isOn ->
                "Ready. Nobody is watching right now."
            else -> "Connected. Not sharing."
        }
        root.addView(text(status, size = 14f))
        root.addView(button("Open screen sharing") {
            startActivity(Intent(this, ScreenShareActivity::class.java))
        })
    }

    /** Error watching toggle with its current state, plus the muted apps
     *  and the never-read block list, each manageable from here. */
    @Suppress("SetTextI18n")
    private fun renderErrorHelp() {
        val prefs = PetOfferPrefs.settings(this)
        root.addView(text("Error help", size = 17f, bold = true))
        root.addView(text(
            "When an app on this phone shows an error, your bot offers to help " +
                "in a notification. Fix it opens Zalvevex with the error filled " +
                "in. Nothing is sent until you send it.",
            size = 14f, color = mutedColor,
        ))
        // isChecked is set before the listener is attached, so restoring the saved state does not
        // fire the listener.
        root.addView(Switch(this).apply {
            text = "Offer help when an app shows an error"
            textSize = 15f
            setTextColor(inkColor)
            setPadding(0, dp(8), 0, dp(8))
            isChecked = prefs.watching
            setOnCheckedChangeListener { _, on ->
                prefs.watching = on
                // On Android 13 and later, posting notifications needs a runtime grant. It is
                // requested only when the switch is turned on and the permission is still missing.
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        POST_PERMISSION_REQUEST,
                    )
                }
                // The render is posted rather than called directly, so the switch is not removed
                // from the view tree inside its own change callback.
                root.post { render() }
            }
        })
        if (prefs.watching) {
            // Say why the toggle may be on without offers being able to show.
            val state = when {
                ServerController.ops == null ->
                    "On · waiting for Accessibility to connect"
                !notificationsAllowed() ->
                    "On · notifications are off for Zalvevex, so offers can't show"
                else -> "Watching for errors"
            }
            root.addView(text(state, size = 14f, bold = true))
            // The button opens this app's notification settings page directly.
            if (!notificationsAllowed()) {
                root.addView(button("Turn on notifications") {
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                })
            }
        }
        root.addView(text(
            "Password managers, banking apps and Messages are never read. " +
                "Nor are password fields.",
            size = 13f, color = mutedColor,
        ))

        val muted = prefs.muted
        root.addView(text("Muted apps (${muted.size})", size = 15f, bold = true))
        if (muted.isEmpty()) {
            root.addView(text(
                "None. Tap Mute on an offer to stop offers for that app.",
                size = 14f, color = mutedColor,
            ))
        }
        // Each muted package is shown by its app label, while unmute uses the raw package value.
        muted.forEach { pkg ->
            val name = appName(pkg)
            root.addView(itemRow(name, "Unmute", "Unmute $name") {
                prefs.unmute(pkg)
                render()
            })
        }

        val blocked = prefs.blockList
        root.addView(text("Never read (${blocked.size})", size = 15f, bold = true))
        if (blocked.isEmpty()) {
            root.addView(text("No apps added.", size = 14f, color = mutedColor))
        }
        blocked.forEach { value ->
            val name = appName(value)
            root.addView(itemRow(name, "Remove", "Remove $name from never read") {
                prefs.removeBlock(value)
                render()
            })
        }
        // The input outlives each render, so detach it from its previous row first.
        (blockInput.parent as? ViewGroup)?.removeView(blockInput)
        // Weight 1 lets the input take all width left beside the Add button.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                blockInput,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                button("Add") { addBlockFromInput() }.apply {
                    contentDescription = "Add to never read"
                }
            )
        })
    }

    private companion object {
        /**
         * This request code is passed with the POST_NOTIFICATIONS request.
         * onRequestPermissionsResult does not check it and re-renders for any result.
         */
        const val POST_PERMISSION_REQUEST = 41
    }
}
