/*
 * Builds the whole sharing UI in code inside one vertical LinearLayout, and rebuilds it from
 * scratch on every render() call. Three boolean flags and AppLink.isPaired choose one of four
 * screens: code entry, paired status, the taps disclosure, or Bluetooth setup. Changes from
 * AppLink and BluetoothRemote arrive through the single refresh listener. It is registered in
 * onResume and removed in onPause, and it posts render() to the UI thread. Button handlers flip
 * flags or call into AppLink, BluetoothRemote or the services, then re-render. Deep links,
 * permission results and back presses feed into the same render path.
 */
package com.zalvevex.phonelink

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvevex.app.R
import com.zalvevex.phonelink.core.HidAvailability
import com.zalvevex.phonelink.core.SharePhase

/**
 * The sharing screen: pair this phone with the user's own Zalvevex account
 * (Settings -> Connections -> Phones -> Add an Android phone), then share the
 * screen live to their desktop/web viewer and, optionally, allow control.
 */
class ScreenShareActivity : Activity() {

  /**
   * Container that render() empties and refills on every pass. It is lateinit, so nothing may call
   * render() before onCreate assigns it.
   */
  private lateinit var root: LinearLayout
  /**
   * Created once in onCreate, so typed text survives each rebuild of the screen. It must be
   * detached from its old parent before it is added again.
   */
  private lateinit var codeInput: EditText
  /**
   * When true, render() shows only the taps disclosure, ahead of every other screen.
   */
  private var showingDisclosure = false
  /**
   * Only takes effect while paired. If unpaired, render() ignores it and shows the main screen,
   * though the flag itself stays set.
   */
  private var showingBluetooth = false
  /**
   * Set by makeDiscoverable to show the numbered iPhone pairing steps. Turn off and Back on the
   * Bluetooth screen clear it again.
   */
  private var pairingHelp = false
  /**
   * Records that the pending Bluetooth permission request came from Turn on.
   * onRequestPermissionsResult starts the service only then, and clears the flag after one use.
   */
  private var turnOnAfterPermission = false
  /**
   * Set once the notification permission has been asked for, so the resume that follows the
   * prompt does not ask again.
   */
  private var askedNotifications = false
  /**
   * Kept as one lambda instance so the same reference reaches both addListener and removeListener.
   * runOnUiThread lets a caller on any thread trigger a render, since views may only be touched on
   * the UI thread.
   */
  private val refresh: () -> Unit = { runOnUiThread { render() } }
  /**
   * Read from the current night-mode bits on every access, so the colour getters below follow the
   * theme each time a view is built.
   */
  private val dark: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES
  private val bg get() = if (dark) Color.rgb(0x1C, 0x1C, 0x1E) else Color.WHITE
  private val ink get() = if (dark) Color.rgb(0xEC, 0xEC, 0xEE) else Color.rgb(0x1E, 0x1E, 0x1E)
  private val muted get() = if (dark) Color.rgb(0xA0, 0xA0, 0xA6) else Color.rgb(0x5A, 0x5A, 0x5A)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // AppLink is initialised first because prefill, just below, already reads AppLink.isPaired.
    AppLink.init(this)

    root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(20), dp(20), dp(20))
      setBackgroundColor(bg)
    }
    // Capital letters and no suggestions suit a typed one-time code. The Done key calls connect()
    // and returns true to consume the action; other actions return false and keep their default
    // handling.
    codeInput = EditText(this).apply {
      hint = "Code from Zalvevex"
      contentDescription = "One-time code from Zalvevex"
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
      imeOptions = EditorInfo.IME_ACTION_DONE
      setSingleLine(true)
      setTextColor(ink)
      setHintTextColor(muted)
      setOnEditorActionListener { _, id, _ ->
        if (id == EditorInfo.IME_ACTION_DONE) { connect(); true } else false
      }
    }
    // No render() here: onResume always follows onCreate and draws the first frame.
    prefill(intent)
    // The ScrollView lets long screens such as the Bluetooth steps scroll. It gets the same
    // background so no other colour shows around root.
    setContentView(ScrollView(this).apply {
      setBackgroundColor(bg)
      addView(root)
    })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A running activity gets the new link here instead of in onCreate, so it prefills and
    // re-renders directly.
    prefill(intent)
    render()
  }

  /**
   * Command-code pairing: zalvevex://phone-share?code=<one-time code> only
   * PRE-FILLS the field. Nothing is claimed automatically - the user must see
   * and enter the code themselves, exactly as when pasting it from Zalvevex.
   */
  private fun prefill(intent: Intent?) {
    // Launcher intents with no data, and links with another scheme or host, leave the field
    // untouched.
    val data = intent?.data ?: return
    if (data.scheme != "zalvevex" || data.host != "phone-share") return
    // Keeps only letters, digits and hyphens, then at most 32 characters. For example "ab c!-12"
    // becomes "abc-12". A missing parameter returns early; an empty result, or an already paired
    // phone, leaves the field as it was.
    val code = data.getQueryParameter("code")?.filter { it.isLetterOrDigit() || it == '-' }
      ?.take(32) ?: return
    if (code.isNotEmpty() && !AppLink.isPaired) codeInput.setText(code)
  }

  override fun onResume() {
    super.onResume()
    // Listeners live only between onResume and onPause, so state changes redraw the screen only
    // while it is in the foreground.
    AppLink.addListener(refresh)
    BluetoothRemote.init(this)
    BluetoothRemote.addListener(refresh)
    AppLink.ensureControl()
    AppLink.shareStateChanged()
    // Ask for notification permission once this phone is paired.
    if (AppLink.isPaired && !askedNotifications && Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // Asked once per screen, only on API 33+, where POST_NOTIFICATIONS is a runtime permission:
      // the prompt pauses and resumes this screen. onRequestPermissionsResult only re-renders for
      // this request code.
      askedNotifications = true
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
    }
    render()
  }

  override fun onPause() {
    // Both listeners are removed before super.onPause, so no render is queued once the activity is
    // pausing.
    AppLink.removeListener(refresh)
    BluetoothRemote.removeListener(refresh)
    super.onPause()
    // AppLink.shareStateChanged is called here after super.onPause, and again on each resume.
    AppLink.shareStateChanged()
  }

  @Deprecated("Back without AndroidX")
  override fun onBackPressed() {
    // Back first closes the disclosure. Next it closes the Bluetooth screen, also dropping the
    // pairing steps. Only then does default back handling run.
    if (showingDisclosure) { showingDisclosure = false; render(); return }
    if (showingBluetooth) { showingBluetooth = false; pairingHelp = false; render(); return }
    super.onBackPressed()
  }

  /**
   * Scales by screen density and truncates. For example, 20 at density 2.75 gives 55 pixels.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  /**
   * TextView.textSize takes scaled pixels. Text defaults to 15sp in the ink colour, with 6dp
   * padding above and below.
   */
  private fun text(s: String, size: Float = 15f, bold: Boolean = false, color: Int = ink) =
    TextView(this).apply {
      text = s
      textSize = size
      setTextColor(color)
      if (bold) typeface = Typeface.DEFAULT_BOLD
      setPadding(0, dp(6), 0, dp(6))
    }

  /**
   * isAllCaps = false keeps labels in the case they are written.
   */
  private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
    text = label
    isAllCaps = false
    setOnClickListener { onClick() }
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
  }

  /**
   * Lays the given views out side by side, in argument order.
   */
  private fun row(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    views.forEach { addView(it) }
  }

  /**
   * Empty view whose 16dp minimum height serves as vertical spacing.
   */
  private fun gap(): View = View(this).apply { minimumHeight = dp(16) }

  /**
   * The setting is a colon-separated list of package/class entries. It returns true if any entry
   * belongs to this package: "x.y/.A:<this package>/.Svc" gives true, and a null setting gives
   * false.
   */
  private fun accessibilityEnabled(): Boolean {
    val enabled = Settings.Secure.getString(
      contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    return enabled.split(':').any { it.startsWith("$packageName/") }
  }

  private fun render() {
    root.removeAllViews()
    if (showingDisclosure) { renderDisclosure(); return }
    // If both flags are set, the disclosure wins because it is checked first.
    if (showingBluetooth && AppLink.isPaired) { renderBluetooth(); return }

    root.addView(text("Share this phone's screen", 22f, true))
    root.addView(
      text(
        "Let your own Zalvevex account see this screen, and tap on it if you allow that. " +
          "Nothing is shared until you tap Share screen and say yes to Android's prompt.",
        size = 14f, color = muted
      )
    )

    if (AppLink.isPaired) renderPaired() else renderClaim()
    root.addView(gap())
  }

  private fun renderClaim() {
    root.addView(gap())
    root.addView(text("Connect to your Zalvevex account", 17f, true))
    root.addView(
      text(
        "In Zalvevex (web, desktop or app), open Settings › Connections › Phones › " +
          "Add an Android phone. Enter the code it shows. The code connects this phone " +
          "to the account that made it.",
        size = 14f
      )
    )
    // The same EditText instance is reused across renders, so detach it from the
    // previous frame before adding it again.
    (codeInput.parent as? ViewGroup)?.removeView(codeInput)
    // Read once per render. While pairing, the field is disabled and Connect is replaced by
    // Cancel.
    val pairing = AppLink.pairing
    codeInput.isEnabled = !pairing
    root.addView(codeInput, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ))
    if (pairing) {
      val code = AppLink.pairCode
      // Until a pair code is known, only "Connecting…" shows.
      if (code == null) {
        root.addView(text("Connecting…", size = 14f, bold = true))
      } else {
        // For example, "ABC123" is shown as "ABC 123". A code of three characters or fewer shows
        // unchanged, followed by a space.
        root.addView(
          text(
            "Approve this phone in Zalvevex. Check that it shows the same code:",
            size = 14f
          )
        )
        // Split after the third character for easier comparison.
        root.addView(text(code.take(3) + " " + code.drop(3), 28f, true))
      }
      root.addView(button("Cancel") { AppLink.cancelPairing() })
    } else {
      root.addView(button("Connect") { connect() })
    }
    // Any pairing error is shown under both the Connect and Cancel states.
    AppLink.pairError?.let { root.addView(text(it, size = 14f, bold = true)) }
  }

  private fun connect() {
    // Trimmed text under 4 characters is ignored. So is any attempt while pairing is already in
    // progress, so pressing Done and Connect together never calls pair twice.
    val code = codeInput.text?.toString()?.trim().orEmpty()
    if (code.length < 4 || AppLink.pairing) return
    AppLink.pair(code, null)
  }

  private fun renderPaired() {
    // Falls back to "this phone" when there are no credentials or no name.
    val name = AppLink.credentials()?.name ?: "this phone"
    root.addView(
      text(
        "Connected as \"$name\"" +
          if (AppLink.controlConnected) "" else " · reconnecting",
        size = 14f, color = muted
      )
    )

    root.addView(gap())
    root.addView(text("Screen", 17f, true))
    val share = AppLink.session
    // For OFF, lastEnded picks the wording; any other or null value gives plain "Not sharing."
    val status = when (share.phase) {
      SharePhase.LIVE -> "Sharing. Someone in your Zalvevex account is watching."
      SharePhase.PAUSED -> "Ready. Nobody is watching right now."
      SharePhase.OFF -> when (share.lastEnded) {
        "idle" -> "Not sharing. It stopped after 10 minutes with nobody watching."
        "locked" -> "Not sharing. It stopped when the phone locked."
        else -> "Not sharing."
      }
    }
    root.addView(text(status, bold = true))
    // share.isOn, not phase, chooses the button. Starting always goes through
    // ProjectionConsentActivity, while stopping calls ProjectionService.stopShare directly with
    // "stopped".
    if (share.isOn) {
      root.addView(button("Stop sharing") { ProjectionService.stopShare(this, "stopped") })
    } else {
      root.addView(button("Share screen") {
        startActivity(Intent(this, ProjectionConsentActivity::class.java))
      })
    }
    root.addView(
      text(
        "Android shows a chip in the status bar while sharing; tap it to stop at any time. " +
          "Apps that hide their content (banking, passwords) show as black.",
        size = 13f, color = muted
      )
    )

    root.addView(gap())
    root.addView(text("Taps", 17f, true))
    // There are three states. Non-null ops means taps are on. The service enabled in Settings but
    // ops still null means waiting. Otherwise taps are off, and Turn on opens the disclosure
    // before Settings.
    val liveOps = AppLink.ops
    if (liveOps != null) {
      root.addView(
        text(
          "On. A viewer you allow in Zalvevex can tap and type on this phone while you share.",
          size = 14f
        )
      )
      root.addView(button("Turn off in Settings") { openAccessibilitySettings() })
    } else if (accessibilityEnabled()) {
      root.addView(text("Turned on. Waiting for Android to start it.", size = 14f))
    } else {
      root.addView(text("Off. Viewers can watch but not tap.", size = 14f))
      root.addView(button("Turn on taps") { showingDisclosure = true; render() })
    }

    root.addView(gap())
    root.addView(text("Control my iPhone by Bluetooth", 17f, true))
    root.addView(text(bluetoothSummary(), size = 14f))
    root.addView(button("Set up") { showingBluetooth = true; render() })

    root.addView(gap())
    // The Bluetooth service is stopped before AppLink.unpair, then the screen is redrawn.
    root.addView(button("Disconnect this phone") {
      BluetoothRemoteService.stop(this)
      AppLink.unpair(this)
      render()
    })
    root.addView(
      text(
        "Removes the connection from this phone. Remove it in Zalvevex too " +
          "(Settings › Connections › Phones).",
        size = 13f, color = muted
      )
    )
  }

  /**
   * Agree clears the flag but does not render before leaving for Settings; the render in onResume
   * redraws on return.
   */
  private fun renderDisclosure() {
    root.addView(text("Before you turn on taps", 22f, true))
    root.addView(text(getString(R.string.share_a11y_disclosure)))
    root.addView(
      text(
        "If Android says the setting is restricted: open Settings › Apps › Zalvevex, " +
          "tap ⋮ (top right), then Allow restricted settings, and try again.",
        size = 13f, color = muted
      )
    )
    root.addView(
      row(
        button("Agree and open Settings") {
          showingDisclosure = false
          openAccessibilitySettings()
        },
        button("Not now") { showingDisclosure = false; render() },
      )
    )
  }

  // --- Bluetooth keyboard + mouse -----

  private fun bluetoothSummary(): String {
    // Checked in order: unsupported (device or state), then connected, then isOn, so an
    // unsupported phone never reports On.
    val state = BluetoothRemote.state()
    if (BluetoothRemote.deviceUnsupported() || state.availability == HidAvailability.UNSUPPORTED) {
      return "Bluetooth keyboard and mouse is not available on this phone: " +
        "Android does not offer it on this model."
    }
    return when {
      state.connected -> "On. Connected to ${state.name ?: "your iPhone"}."
      BluetoothRemote.isOn() -> "On. Waiting for your iPhone to connect."
      else -> "Off. Use this phone as a Bluetooth keyboard and mouse for your iPhone."
    }
  }

  private fun renderBluetooth() {
    root.addView(text("Control my iPhone by Bluetooth", 22f, true))
    root.addView(
      text(
        "This phone becomes a Bluetooth keyboard and mouse for your own iPhone. " +
          "Your Zalvevex assistant (Desktop or cloud) can then move the pointer, tap and " +
          "type on the iPhone, and sees the result through the Zalvevex screen broadcast " +
          "on the iPhone. Anything that sends a message, spends money or changes security " +
          "still waits for your approval.",
        size = 14f, color = muted
      )
    )
    root.addView(gap())

    // Uses the same unsupported test as bluetoothSummary, and offers only Back.
    if (BluetoothRemote.deviceUnsupported() ||
      BluetoothRemote.state().availability == HidAvailability.UNSUPPORTED
    ) {
      // Never a fake pairing screen: say plainly that this phone cannot do it.
      root.addView(
        text(
          "Bluetooth keyboard and mouse is not available on this phone: " +
            "Android does not offer it on this model.", bold = true
        )
      )
      root.addView(button("Back") { showingBluetooth = false; render() })
      return
    }

    val state = BluetoothRemote.state()
    // While off, availability picks the message. Turn on may first ask for permissions.
    if (!BluetoothRemote.isOn()) {
      root.addView(
        text(
          when (state.availability) {
            HidAvailability.BLUETOOTH_OFF ->
              "Bluetooth is off on this phone. Turn it on, then tap Turn on."
            HidAvailability.NO_PERMISSION ->
              "Off. Zalvevex asks for Nearby devices so it can be a Bluetooth keyboard and mouse."
            else -> "Off."
          }, bold = true
        )
      )
      root.addView(row(
        button("Turn on") { turnOnBluetoothRemote() },
        button("Back") { showingBluetooth = false; render() },
      ))
      return
    }

    root.addView(
      text(
        when {
          state.connected -> "Connected to ${state.name ?: "your iPhone"}."
          // Reachable while the remote is on but Bluetooth reports off.
          state.availability == HidAvailability.BLUETOOTH_OFF ->
            "Bluetooth is off on this phone. Turn it on to reconnect."
          else -> "On. Waiting for your iPhone to connect."
        }, bold = true
      )
    )
    if (state.connected) {
      root.addView(
        text(
          "On the iPhone, turn on AssistiveTouch so a pointer shows: " +
            "Settings › Accessibility › Touch › AssistiveTouch.",
          size = 13f, color = muted
        )
      )
      root.addView(button("Disconnect iPhone") { BluetoothRemote.disconnect(); render() })
    }

    root.addView(gap())
    root.addView(text("Pair a new iPhone", 17f, true))
    // Shown only after Make this phone visible. If the phone's own name is unknown, the steps say
    // "this phone".
    if (pairingHelp) {
      val ownName = BluetoothRemote.ownName()
      val shown = if (ownName != null) "\"$ownName\"" else "this phone"
      root.addView(
        text(
          "1. On your iPhone, open Settings › Bluetooth.\n" +
            "2. Under Other Devices, tap $shown. Accept the pairing on both phones.\n" +
            "3. Turn on AssistiveTouch: Settings › Accessibility › Touch › AssistiveTouch.\n" +
            "4. In the Zalvevex app on the iPhone, start the screen broadcast.",
          size = 14f
        )
      )
      root.addView(
        text("This phone stays visible for 2 minutes.", size = 13f, color = muted)
      )
    }
    root.addView(button("Make this phone visible") { makeDiscoverable() })

    // Devices are matched to the connected one by address. The name falls back to the address, and
    // every other bonded device gets a Use button.
    val bonded = BluetoothRemote.bondedDevices()
    if (bonded.isNotEmpty()) {
      root.addView(gap())
      root.addView(text("Already paired", 17f, true))
      val connected = BluetoothRemote.connectedDevice()?.address
      bonded.forEach { device ->
        val name = BluetoothRemote.safeName(device) ?: device.address
        if (device.address == connected) {
          root.addView(text("$name · connected", size = 14f))
        } else {
          root.addView(button("Use $name") { BluetoothRemote.connect(device); render() })
        }
      }
    }

    root.addView(gap())
    root.addView(row(
      button("Turn off") {
        BluetoothRemoteService.stop(this)
        pairingHelp = false
        render()
      },
      button("Back") { showingBluetooth = false; pairingHelp = false; render() },
    ))
  }

  private fun turnOnBluetoothRemote() {
    // Only the missing permissions are requested, and the flag marks that the service should start
    // once they are answered. With none missing, the service starts at once.
    val missing = BluetoothRemote.neededPermissions().filter {
      checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
      turnOnAfterPermission = true
      requestPermissions(missing.toTypedArray(), REQ_BLUETOOTH)
      return
    }
    BluetoothRemoteService.start(this)
    render()
  }

  /** Asks Android to make this phone discoverable for two minutes. */
  private fun makeDiscoverable() {
    // Set before launching, so the steps appear even if the request cannot be started; exceptions
    // are ignored. 120 seconds matches the "2 minutes" text.
    pairingHelp = true
    try {
      startActivityForResult(
        Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
          .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120),
        REQ_DISCOVERABLE
      )
    } catch (_: Exception) {
    }
    render()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Permissions are checked again because the user may have denied some. Every request code,
    // including 42, still ends in a render.
    if (requestCode == REQ_BLUETOOTH && turnOnAfterPermission) {
      turnOnAfterPermission = false
      if (BluetoothRemote.hasPermissions(this)) BluetoothRemoteService.start(this)
    }
    render()
  }

  /**
   * Exceptions from launching Settings, such as no activity to handle it, are ignored and leave
   * the screen as it is.
   */
  private fun openAccessibilitySettings() {
    try {
      startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    } catch (_: Exception) {
    }
  }

  /**
   * Request codes kept apart from the 42 used for notifications.
   */
  private companion object {
    const val REQ_BLUETOOTH = 43
    const val REQ_DISCOVERABLE = 44
  }
}
