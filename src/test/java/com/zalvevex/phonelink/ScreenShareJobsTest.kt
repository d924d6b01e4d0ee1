/*
 * Drives the phone's screen-share flow end to end under Robolectric, with a local relay standing
 * in for the account side of the link. Each test builds ScreenShareActivity or the consent and
 * service components, types or taps through the real views, and then waits for the effect to show
 * up on the screen, in AppLink's state or in the relay's log. setUp points AppLink at the relay's
 * base URL before any screen is built. tearDown unpairs, stops the relay and clears the
 * singletons' app field so the next test starts from nothing. Pairing goes through the shared
 * paired() helper, and the control, share and Bluetooth tests all start from it.
 */
package com.zalvevex.phonelink

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalvevex.Screens.texts
import com.zalvevex.host.HostProjection
import com.zalvevex.host.HostRunner
import com.zalvevex.phonelink.core.SharePhase
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.Relay
import java.security.Security

/** Screen sharing through the account, against the relay stand-in: pairing, control and the share. */
@RunWith(HostRunner::class)
class ScreenShareJobsTest {
    private lateinit var app: Application
    private lateinit var relay: Relay

    @Before
    fun setUp() {
        // Registers a provider under the AndroidKeyStore name only if none is installed, because
        // providers are JVM-wide and survive from one test to the next.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        app = RuntimeEnvironment.getApplication()
        relay = Relay()
        // commit() rather than apply() makes sure the relay URL is on disk before any activity
        // reads the preferences.
        app.getSharedPreferences(AppLink.PREFS, Context.MODE_PRIVATE).edit().putString(AppLink.KEY_BASE_URL, relay.base).commit()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        if (AppLink.isPaired) AppLink.unpair(app)
        relay.stop()
        // ServerController and AppLink are objects that hold on to an Application. Nulling their
        // private app field by reflection stops the next test from seeing this test's application.
        for (o in listOf(ServerController, AppLink)) o.javaClass.getDeclaredField("app").apply { isAccessible = true }.set(o, null)
    }

    /**
     * Runs everything posted to the main looper, so a click's handlers and any UI updates finish
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, done: () -> Boolean) = com.zalvevex.Screens.await(what, 750, done)

    /**
     * Walks the decor view depth first and returns the first view that matches pick. The !! throws
     * if nothing matches, which fails the test at the lookup itself.
     */
    private fun find(a: Activity, pick: (View) -> Boolean): View {
        fun walk(v: View): View? = if (pick(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(a.window.decorView)!!
    }

    /**
     * Matches on the exact visible text, so a renamed button label breaks this lookup.
     */
    private fun tap(a: Activity, label: String) {
        find(a) { (it as? TextView)?.text?.toString() == label }.performClick()
        idle()
    }

    /** Enters a claim code on the screen-share screen, as the user types it. */
    private fun enter(screen: Activity, code: String) {
        (find(screen) { it is EditText } as EditText).setText(code)
        tap(screen, "Connect")
    }

    /**
     * Counts pair requests the relay has logged so far. paired() compares this against a count
     * taken earlier, because pairingWithAClaimCode has already caused one request before it calls
     * paired().
     */
    private fun asked() = relay.log.count { it.contains("asks to pair") }

    private fun paired(): Activity {
        val screen = Robolectric.buildActivity(ScreenShareActivity::class.java).setup().get()
        val before = asked()
        // The relay's code command prints a line that ends with the current claim code, so the
        // last space-separated word is the code itself.
        enter(screen, relay.console("code").substringAfterLast(' '))
        try {
            await("the pair request") { asked() > before }
        } catch (e: AssertionError) {
            // Adds the screen's texts, AppLink's pairing state and the relay log to the timeout
            // message, so a failed pairing shows where it stopped.
            throw AssertionError("${e.message}; the screen shows ${texts(screen)}, pairing=${AppLink.pairing}, relay saw ${relay.log}")
        }
        relay.console("approve")
        // Waits for both the UI label and the relay's control channel, since either one can come
        // before the other.
        await("connected") { texts(screen).any { it.startsWith("Connected as") } && relay.log.contains("control open") }
        return screen
    }

    @Test
    fun pairingWithAClaimCode() {
        val screen = Robolectric.buildActivity(ScreenShareActivity::class.java).setup().get()
        // A code the relay never issued should get the refusal text, not a pair request.
        enter(screen, "NOPE42")
        await("refused") { texts(screen).contains("That code is wrong or has expired. Ask for a new one.") }
        // The deep link fills the code; the owner declines.
        val code = relay.console("code").substringAfterLast(' ')
        // The same screen opened from a VIEW intent whose URI carries the code must put that code
        // in the text field.
        val linked = Robolectric.buildActivity(ScreenShareActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("zalvevex://phone-share?code=$code"))).setup().get()
        assertEquals(code, (find(linked) { it is EditText } as EditText).text.toString())
        tap(linked, "Connect")
        await("the pair request") { asked() > 0 }
        await("the code step") { texts(linked).contains("Approve this phone in Zalvevex. Check that it shows the same code:") }
        relay.console("deny")
        await("declined") { texts(linked).contains("The owner declined this phone.") }
        // Approved, then disconnected.
        val screen2 = paired()
        assertTrue(AppLink.isPaired)
        // Paired without the notification permission: asked once, not again on the resume after the prompt.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val again = Robolectric.buildActivity(ScreenShareActivity::class.java).setup()
        val asked = shadowOf(again.get()).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.POST_NOTIFICATIONS))
        again.pause().resume()
        assertSame(asked, shadowOf(again.get()).lastRequestedPermission)
        tap(screen2, "Disconnect this phone")
        assertTrue(!AppLink.isPaired && texts(screen2).contains("Connect"))
    }

    @Test
    fun theAccountControlsThePhone() {
        paired()
        // A screen request asks the user; its tap opens the consent screen.
        relay.console("request")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls for the posted notification by its id, which has to match the id the app uses when
        // it posts it.
        await("the request") { nm.getNotification(3101) != null }
        // The notification's tap intent has to open ProjectionConsentActivity, not the share
        // screen.
        assertEquals(ProjectionConsentActivity::class.java.name, shadowOf(nm.getNotification(3101).contentIntent).savedIntent.component!!.className)
        relay.console("prompt")
        await("prompt reply") { relay.log.any { it.contains("\"result\":{\"shown\":true,\"live\":false}") } }
        relay.console("call nope.method")
        await("unknown method") { relay.log.any { it.contains("\"code\":\"unknown_method\"") } }
        // No share: a tap is ignored, not lost.
        relay.console("tap 10 10")
        // With no share running, the relay's tap reply has to count the event as ignored rather
        // than handled.
        await("input reply") { relay.log.any { it.contains("\"handled\":0,\"ignored\":1") } }
    }

    @Test
    fun theShareRunsAsFarAsTheHostGoes() {
        paired()
        val consent = Robolectric.buildActivity(ProjectionConsentActivity::class.java).setup().get()
        // HostProjection.answer replies to the activity the consent screen started for a result,
        // and that lets the app start ProjectionService.
        HostProjection.answer(consent, shadowOf(consent).nextStartedActivityForResult.intent)
        val start = shadowOf(app).nextStartedService
        // Robolectric only records started services. The test builds the service from the recorded
        // intent and delivers onStartCommand itself.
        Robolectric.buildService(ProjectionService::class.java, start).create().startCommand(0, 1)
        // Two binary ingest frames show the stream is flowing, while the session still starts out
        // PAUSED until the relay sends resume.
        await("ingest") { relay.log.count { it.startsWith("ingest ← binary") } >= 2 }
        assertEquals(SharePhase.PAUSED, AppLink.session.phase)
        relay.console("resume")
        await("live") { AppLink.session.isLive }
        relay.console("pause")
        await("paused") { !AppLink.session.isLive }
        ProjectionService.stopShare(app, "stopped")
        // A close code of 1000 is the WebSocket normal closure, and the session keeps the reason
        // passed to stopShare as lastEnded.
        await("ended") { relay.log.any { it.startsWith("ingest closed 1000") } }
        assertEquals("stopped", AppLink.session.lastEnded)
    }

    @Test
    fun theBluetoothScreenWalksThroughItsStates() {
        val screen = paired()
        // With Bluetooth unsupported, Set up has to show the not-available message. The flag is
        // restored before tapping Back so later steps see a normal adapter.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        tap(screen, "Set up")
        assertTrue(texts(screen).contains(com.zalvevex.phonelink.core.HidState.NOT_AVAILABLE_MESSAGE))
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        tap(screen, "Back")
        val adapter = shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter)
        adapter.setEnabled(false)
        tap(screen, "Set up")
        assertTrue(texts(screen).contains("Bluetooth is off on this phone. Turn it on, then tap Turn on."))
        adapter.setEnabled(true)
        val iphone = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Kim's iPhone") }
        adapter.setBondedDevices(setOf(iphone))
        // Back then Set up reopens the Bluetooth screen so it reads the adapter's changed state
        // again.
        tap(screen, "Back"); tap(screen, "Set up")
        assertTrue(texts(screen).contains("Off. Zalvevex asks for Nearby devices so it can be a Bluetooth keyboard and mouse."))
        // Turn on asks for Nearby devices; once allowed the remote starts.
        tap(screen, "Turn on")
        // The first Turn on only asks for the Nearby devices permission. The second tap, once it
        // is granted, starts BluetoothRemoteService.
        assertTrue(shadowOf(screen).lastRequestedPermission!!.requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_CONNECT))
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_ADVERTISE)
        tap(screen, "Turn on")
        Robolectric.buildService(BluetoothRemoteService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        tap(screen, "Back"); tap(screen, "Set up")
        assertTrue(texts(screen).containsAll(listOf("On. Waiting for your iPhone to connect.", "Use Kim's iPhone")))
        tap(screen, "Make this phone visible")
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)
        // The relay's HID methods answer from the remote's state.
        relay.console("call hid.status")
        await("status") { relay.log.any { it.contains("\"availability\":\"ready\",\"needs_you\":\"BT_NOT_PAIRED\"") } }
        // Turning the adapter off after the status call makes the next HID call fail with
        // hid_unavailable, so the relay's HID answers come from the live adapter state.
        adapter.setEnabled(false)
        relay.console("call hid.click")
        await("unavailable") { relay.log.any { it.contains("\"code\":\"hid_unavailable\",\"message\":\"Turn on Bluetooth on your Android phone.\"") } }
        tap(screen, "Turn off")
        // Turn off has to stop the same service that Turn on started.
        assertEquals(BluetoothRemoteService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
