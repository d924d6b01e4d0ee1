package com.zalvevex.phonelink

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zalvevex.phonelink.core.SecureEnvelope
import com.zalvevex.phonelink.core.X25519
import keystore.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.zalvevex.host.HostRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.zalvevex.Screens.texts
import com.zalvevex.host.HostApp
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.Security
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The Phone Link jobs as the app joins them: MainActivity, the service, provisioning, pairing, routes, RPC. */
@RunWith(HostRunner::class)
class PhoneLinkJobsTest {
    private lateinit var app: Application
    private var port = 0

    @Before
    fun setUp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        app = RuntimeEnvironment.getApplication()
        port = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("phonelink", Context.MODE_PRIVATE).edit().putInt("listen_port", port).commit()
        ServerController.init(app)
    }

    @After
    fun tearDown() {
        ServerController.stopByUser(app)
        // The singletons outlive a test in this JVM; the next test gets a fresh application.
        for (o in listOf(ServerController, AppLink)) o.javaClass.getDeclaredField("app").apply { isAccessible = true }.set(o, null)
        ServerController.ops = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(a: Activity, label: String) {
        fun find(v: View): View? = if (v is Button && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val button = find(a.window.decorView)
        assertNotNull("no button $label", button)
        button!!.performClick()
        idle()
    }

    /** One HTTP/1.1 request over a socket; returns status line code, head and body. */
    private fun http(method: String, path: String, body: String? = null, p: Int = port, host: String = "127.0.0.1"): Triple<Int, String, String> {
        Socket(host, p).use { s ->
            val bytes = body?.toByteArray() ?: ByteArray(0)
            s.getOutputStream().write(("$method $path HTTP/1.1\r\nHost: x\r\nContent-Length: ${bytes.size}\r\n\r\n").toByteArray() + bytes)
            val text = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            return Triple(text.substring(9, 12).toInt(), text.substringBefore("\r\n\r\n"), text.substringAfter("\r\n\r\n"))
        }
    }

    private fun serverUp(): Boolean = try { http("GET", "/whoami").first == 200 } catch (_: Exception) { false }

    private val pool = Executors.newCachedThreadPool()

    private fun pairAsync(body: JSONObject): Future<Triple<Int, String, String>> =
        pool.submit(Callable { http("POST", "/pair", body.toString()) })

    /** Waits on the main looper until the prompt shows, then answers it as the person at the phone. */
    private fun awaitPrompt(): PairingNotifier.Pending {
        repeat(200) {
            idle()
            ServerController.pairing.pendingRequests.firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no pairing prompt")
    }

    private fun pairPlain(): ByteArray {
        val call = pairAsync(JSONObject().put("client_name", "laptop").put("plain", true))
        ServerController.pairing.answer(awaitPrompt().requestId, true)
        val (status, _, body) = call.get()
        assertEquals(body, 200, status)
        return com.zalvevex.phonelink.core.Hex.decode(JSONObject(body).getString("token"))!!
    }

    private fun rpc(key: ByteArray, method: String, params: JSONObject = JSONObject()): JSONObject {
        val nonce = SecureEnvelope.randomBytes(16)
        val env = SecureEnvelope.sealRequest(key,
            JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", params).toString(),
            System.currentTimeMillis() / 1000, nonce)
        val (status, _, body) = http("POST", "/rpc", env.toString())
        assertEquals(body, 200, status)
        return JSONObject(SecureEnvelope.openResponse(key, nonce, JSONObject(body)))
    }

    @Test
    fun statusScreenStartsAndStopsTheServerAndManagesLists() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(activity).contains("Not running"))
        assertTrue(texts(activity).any { it.startsWith("Not set up yet") })
        assertTrue(texts(activity).any { it.startsWith("Accessibility: off") })
        tap(activity, "Start")
        assertTrue(serverUp())
        assertTrue(texts(activity).any { it.startsWith("Running on port $port") })
        tap(activity, "Stop")
        assertFalse(serverUp())
        assertTrue(ServerController.settings.userStopped)
        // An empty Add is ignored; a typed entry lands in the never-read list and can be removed.
        tap(activity, "Add")
        assertTrue(texts(activity).contains("Never read (0)"))
        fun field(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(activity.window.decorView)!!.setText("com.example.bank")
        tap(activity, "Add")
        assertTrue(texts(activity).contains("Never read (1)"))
        tap(activity, "Remove")
        assertTrue(texts(activity).contains("Never read (0)"))
        // Android connects the accessibility service, then unbinds it.
        val a11y = Robolectric.buildService(PhoneLinkAccessibilityService::class.java).create()
        PhoneLinkAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(a11y.get())
        idle()
        assertTrue(texts(activity).contains("Accessibility: connected"))
        a11y.get().onUnbind(Intent())
        idle()
        assertNull(ServerController.ops)
    }

    @Test
    fun serviceNotificationShowsStatusAndItsStopStopsTheServer() {
        ServerController.startByUser(app)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(PhoneLinkService::class.java, intent).create().startCommand(0, 1)
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = shadowOf(nm).getNotification(1)
        assertEquals(ServerController.statusLine(), n.extras.getCharSequence("android.text").toString())
        assertTrue(serverUp())
        n.actions.single { it.title == "Stop" }.actionIntent.send()
        idle()
        assertFalse(serverUp())
    }

    private fun provision(vararg extras: Pair<String, Any>): Pair<Int, String?> {
        val intent = Intent("com.zalvevex.phonelink.PROVISION").setClassName(app, ProvisionReceiver::class.java.name)
        extras.forEach { (k, v) -> when (v) { is String -> intent.putExtra(k, v); is Int -> intent.putExtra(k, v); is Boolean -> intent.putExtra(k, v) } }
        var result: Pair<Int, String?>? = null
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { result = resultCode to resultData }
        }, null, Activity.RESULT_FIRST_USER, null, null)
        idle()
        return result!!
    }

    @Test
    fun provisioningAppliesSettingsStartsTheServerAndRefusesBadValues() {
        val other = ServerSocket(0).use { it.localPort }
        val (code, data) = provision("device_name" to "Kitchen", "listen_port" to other, "arm_pairing" to true)
        assertEquals(Activity.RESULT_OK, code)
        assertTrue(data!!.startsWith("provisioned device_id=${ServerController.settings.deviceId} name=Kitchen"))
        assertTrue(data.endsWith("port=$other armed=true"))
        assertEquals(200, http("GET", "/whoami", p = other).first)
        val (bad, error) = provision("listen_port" to 80)
        assertEquals(Activity.RESULT_CANCELED, bad)
        assertEquals("error: listen_port must be 1024..65535", error)
        assertEquals("error: allow_remote_access must be a boolean", provision("allow_remote_access" to "flase").second)
        assertEquals(other, ServerController.settings.port)
        // The armed grant approves one loopback plain request without a prompt.
        port = other
        val (status, _, body) = http("POST", "/pair", JSONObject().put("client_name", "cli").put("plain", true).toString())
        assertEquals(200, status)
        assertEquals(64, JSONObject(body).getString("token").length)
    }

    @Test
    fun pairingFromADesktopClient() {
        ServerController.startServer()
        // X25519 mode: the client unpads token_ct to the key that tok names.
        val priv = X25519.generatePrivateKey()
        val pub = X25519.publicKey(priv)
        val call = pairAsync(JSONObject().put("client_name", "laptop").put("pub", Base64.getEncoder().encodeToString(pub)))
        val prompt = awaitPrompt()
        assertEquals(429, http("POST", "/pair", JSONObject().put("client_name", "b").put("plain", true).toString()).first)
        val nm = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).allNotifications.single { it.channelId == Notifications.CHANNEL_PAIRING }
        notification.actions.single { it.title == "Allow" }.actionIntent.send()
        idle()
        val reply = JSONObject(call.get().third)
        val devicePub = Base64.getDecoder().decode(reply.getString("pub"))
        val pad = SecureEnvelope.pairingPad(X25519.sharedSecret(priv, devicePub), pub, devicePub)
        val key = SecureEnvelope.xor(com.zalvevex.phonelink.core.Hex.decode(reply.getString("token_ct"))!!, pad)
        assertEquals(reply.getString("tok"), SecureEnvelope.tokenId(key))
        assertNull(ServerController.pairing.pendingRequests.firstOrNull { it.requestId == prompt.requestId })
        // Denied in the app, then the local channel cools down.
        val denied = pairAsync(JSONObject().put("client_name", "rogue").put("plain", true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitPrompt()
        idle()
        tap(activity, "Deny")
        assertEquals(403, denied.get().first)
        val (status, head, body) = http("POST", "/pair", JSONObject().put("client_name", "again").put("plain", true).toString())
        assertEquals(429, status)
        assertTrue(head.contains("Retry-After:"))
        assertEquals("pair_cooldown", JSONObject(body).getJSONObject("error").getString("code"))
        assertTrue(texts(activity).contains("Paired computers (1)"))
    }

    @Test
    fun publicRoutesAnswerWithTheirHeaders() {
        ServerController.startServer()
        val id = ServerController.settings.deviceId
        val (s1, h1, b1) = http("GET", "/whoami")
        assertEquals(200, s1)
        assertTrue(h1.contains("X-ICTRL-Device: $id"))
        assertFalse(h1.contains("Access-Control-Allow-Origin"))
        assertEquals("android", JSONObject(b1).getString("platform"))
        val (s2, h2, b2) = http("GET", "/")
        assertTrue(s2 == 200 && h2.contains("text/markdown") && h2.contains("Access-Control-Allow-Origin: *"))
        assertTrue(b2.contains("v1 envelope"))
        assertTrue(JSONObject(http("GET", "/schema").third).getJSONArray("methods").length() > 0)
        assertEquals(200, http("GET", "/skill.md").first)
        assertEquals(200, http("OPTIONS", "/rpc").first)
        assertEquals(404, http("GET", "/nope").first)
    }

    @Test
    fun sealedRpcReachesEachServerMethod() {
        ServerController.startServer()
        val key = pairPlain()
        assertEquals(port, rpc(key, "get_config").getJSONObject("result").getInt("port"))
        assertEquals("Den", rpc(key, "set_config", JSONObject().put("device_name", "Den"))
            .getJSONObject("result").getString("device_name"))
        assertEquals("Den", ServerController.settings.deviceName)
        val nm = app.getSystemService(NotificationManager::class.java)
        rpc(key, "hold_notice", JSONObject().put("waiting", true).put("effect", "send").put("app", "Mail"))
        assertTrue(shadowOf(nm).getNotification(Notifications.ID_HOLD).extras.getCharSequence("android.text")!!
            .startsWith("Your bot wants to send a message in Mail."))
        rpc(key, "hold_notice", JSONObject().put("waiting", false))
        assertNull(shadowOf(nm).getNotification(Notifications.ID_HOLD))
        assertEquals("shell_unavailable", rpc(key, "shell", JSONObject().put("command", "ls"))
            .getJSONObject("error").getString("type"))
        assertEquals("off", rpc(key, "screen_service").getJSONObject("result").getJSONObject("projection").getString("state"))
        assertFalse(rpc(key, "mesh_restart").getJSONObject("result").getBoolean("started"))
        assertTrue(rpc(key, "stop_server").getJSONObject("result").getBoolean("stopping"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(serverUp())
    }

    /** Runs the main looper until the mesh reports [state]; background threads deliver the reports. */
    private fun awaitMesh(state: String): String? {
        repeat(250) {
            idle()
            val c = ServerController.config()
            if (c.meshState == state) return c.meshHost
            Thread.sleep(20)
        }
        throw AssertionError("mesh stayed ${ServerController.config().meshState}")
    }

    @Test
    @Config(application = HostApp::class)
    fun meshNodeServesThePhoneAndFollowsProvisioning() {
        // Without a control URL the mesh stays stopped.
        provision("allow_remote_access" to false)
        assertEquals("stopped", ServerController.config().meshState)
        provision("mesh_control_url" to "https://ctl.example", "mesh_auth_key" to "key-1", "allow_remote_access" to false)
        val host = awaitMesh("running")!!
        val (ip, meshPort) = host.substringBefore(':') to host.substringAfter(':').toInt()
        assertEquals(host, JSONObject(http("GET", "/whoami").third).getString("mesh_host"))
        assertEquals(200, http("GET", "/whoami", p = meshPort, host = ip).first)
        assertEquals("plain_forbidden", JSONObject(http("POST", "/pair",
            JSONObject().put("client_name", "m").put("plain", true).toString(), meshPort, ip).third)
            .getJSONObject("error").getString("code"))
        // The one-shot key is cleared once the node runs; a new key reaches a new node.
        val config = File(app.filesDir, "mesh/mesh-config.json")
        assertEquals("key-1", JSONObject(config.readText()).getString("authKey"))
        provision("mesh_auth_key" to "key-2", "allow_remote_access" to false)
        awaitMesh("running")
        assertEquals("key-2", JSONObject(config.readText()).getString("authKey"))
        // A new port: the mesh address reaches the phone there.
        port = ServerSocket(0).use { it.localPort }
        provision("listen_port" to port, "allow_remote_access" to false)
        val moved = awaitMesh("running")!!
        val reply = try { http("GET", "/whoami", p = moved.substringAfter(':').toInt(), host = moved.substringBefore(':')) } catch (e: java.io.IOException) {
            val logs = org.robolectric.shadows.ShadowLog.getLogs().filter { it.tag.startsWith("PhoneLink") }.map { it.msg }
            throw AssertionError("$moved after the move to $port: $e; the app logged $logs")
        }
        assertEquals(200, reply.first)
        // mesh_restart over /rpc starts a new node (provisioning armed a plain grant).
        val key = com.zalvevex.phonelink.core.Hex.decode(JSONObject(http("POST", "/pair",
            JSONObject().put("client_name", "cli").put("plain", true).toString()).third).getString("token"))!!
        assertTrue(rpc(key, "mesh_restart").getJSONObject("result").getBoolean("started"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(awaitMesh("running") != moved)
        // Stop stops the mesh with the server.
        ServerController.stopByUser(app)
        assertEquals("stopped", ServerController.config().meshState)
    }

    /** The accessibility service Android binds while the user has it on, over the window on screen. */
    private fun accessibility(activity: Activity): com.zalvevex.host.A11yHost {
        com.zalvevex.host.A11yHost.screenView = { activity.window.decorView }
        return com.zalvevex.host.A11yHost(app, { activity }) {}.also { it.command("on") }
    }

    @Test
    @Config(application = HostApp::class, shadows = [com.zalvevex.host.HostAccessibilityService::class,
        com.zalvevex.host.HostBitmap::class, com.zalvevex.host.HostNodeInfo::class])
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun botsReadAndUseTheScreenThroughRpc() {
        ServerController.startServer()
        val key = pairPlain()
        assertEquals("accessibility_off", rpc(key, "ui_tree").getJSONObject("error").getString("type"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val a11y = accessibility(activity)
        assertTrue(rpc(key, "ui_tree").getJSONObject("result").getString("tree").contains("label: 'Zalvevex Phone Link'"))
        val add = rpc(key, "find_element", JSONObject().put("element_id", "Add")).getJSONObject("result").getJSONArray("matches").getJSONObject(0)
        assertEquals("label", add.getString("how"))
        // Scroll to the never-read field, type into it by name in one call (its tap is played while the call
        // waits), then tap Add: the entry shows.
        repeat(6) {
            assertTrue(rpc(key, "scroll", JSONObject().put("direction", "down")).getJSONObject("result").getBoolean("scrolled"))
            a11y.refresh(); idle()
        }
        val typed = pool.submit(Callable { rpc(key, "type_text", JSONObject().put("text", "com.example.bank").put("element_id", "App name or package")) })
        while (!typed.isDone) { a11y.refresh(); idle(); Thread.sleep(10) }
        assertTrue(typed.get().toString(), typed.get().getJSONObject("result").getBoolean("typed"))
        rpc(key, "tap", JSONObject().put("element_id", "Add"))
        a11y.refresh(); idle(); a11y.refresh()
        assertTrue(texts(activity).contains("Never read (1)"))
        assertTrue(rpc(key, "ui_tree", JSONObject().put("text", "com.example.bank")).getJSONObject("result").getInt("count") > 1)
        assertTrue(rpc(key, "press", JSONObject().put("key", "back")).getJSONObject("result").getBoolean("pressed"))
        // The capture is drawn on the main thread while this one waits, as a phone's system would.
        val shot = pool.submit(Callable { rpc(key, "screenshot").getJSONObject("result") })
        while (!shot.isDone) { idle(); Thread.sleep(10) }
        val png = Base64.getDecoder().decode(shot.get().getString("data"))
        assertEquals(activity.window.decorView.width, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size).width)
        val apps = rpc(key, "list_apps").getJSONObject("result").getJSONArray("apps").toString()
        assertTrue(apps.contains("\"com.example.notes\"") && apps.contains("\"Notes\""))
        assertEquals("com.example.maps", rpc(key, "launch_app", JSONObject().put("package", "com.example.maps")).getJSONObject("result").getString("launched"))
        assertEquals("invalid_params", rpc(key, "launch_app", JSONObject().put("package", "no package")).getJSONObject("error").getString("type"))
    }

    @Test
    @Config(application = HostApp::class, shadows = [com.zalvevex.host.HostNodeInfo::class])
    fun errorHelpOffersAFixForAnErrorWindow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val a11y = accessibility(activity)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun offers() = nm.allNotifications.filter { it.channelId == Notifications.CHANNEL_PET_OFFER }
        a11y.showApp("com.example.notes Notes \"Notes keeps stopping\"")
        assertTrue("off: no offer", offers().isEmpty())
        PetOfferPrefs.settings(app).watching = true
        a11y.showApp("com.example.notes Notes \"Notes keeps stopping\"")
        val offer = offers().single()
        val fixIt = shadowOf(offer.actions.single { it.title == "Fix it" }.actionIntent).savedIntent
        assertEquals("com.google.androidbrowserhelper.trusted.LauncherActivity", fixIt.component!!.className)
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(fixIt.data!!.fragment!!.substringAfter("pet-offer="))))
        assertEquals("Notes" to "Notes keeps stopping", payload.getString("app") to payload.getString("line"))
        // The same line again gets no second offer.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        a11y.showApp("com.example.notes Notes \"Notes keeps stopping\"")
        assertTrue(offers().isEmpty())
        // Mute on another app's offer: it shows under Muted apps and gets no more offers.
        a11y.showApp("com.example.maps Maps \"Maps has stopped\"")
        offers().single().actions.single { it.title == "Mute" }.actionIntent.send()
        idle()
        assertTrue(PetOfferPrefs.settings(app).muted.contains("com.example.maps"))
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { assertTrue(texts(it).contains("Muted apps (1)")) }
        // A password manager, and an app on the never-read list, are never read.
        PetOfferPrefs.settings(app).addBlock("com.example.camera")
        a11y.showApp("com.agilebits.onepassword 1Password \"1Password keeps stopping\"")
        a11y.showApp("com.example.camera Camera \"Camera keeps stopping\"")
        assertTrue(offers().isEmpty())
    }

    /** adbd on this machine admitting [admitted]; this phone's `adb_address` setting points at it. */
    private fun adbd(admitted: java.security.KeyPair): adbd.Adbd {
        val keys = File.createTempFile("adb_keys", "").apply { writeText(Base64.getEncoder().encodeToString(admitted.public.encoded)) }
        return adbd.Adbd(keys).start().also {
            app.getSharedPreferences("phonelink", Context.MODE_PRIVATE).edit()
                .putString(ServerController.KEY_ADB_ADDRESS, "127.0.0.1:${it.port}").commit()
        }
    }

    private fun rsa() = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Runs [job] with adbd admitting a fresh key, the server started and a plain pairing's key. */
    private fun withAdbd(job: (admitted: java.security.KeyPair, daemon: adbd.Adbd, key: ByteArray) -> Unit) {
        val admitted = rsa()
        val daemon = adbd(admitted)
        try {
            ServerController.startServer()
            job(admitted, daemon, pairPlain())
        } finally {
            daemon.stop()
        }
    }

    @Test
    fun shellRunsThroughAdbdWithTheProvisionedKey() = withAdbd { admitted, _, key ->
        provision("adb_key" to Base64.getEncoder().encodeToString(rsa().private.encoded), "allow_remote_access" to false)
        assertEquals("shell_failed", rpc(key, "shell", JSONObject().put("command", "id")).getJSONObject("error").getString("type"))
        provision("adb_key" to Base64.getEncoder().encodeToString(admitted.private.encoded), "allow_remote_access" to false)
        assertEquals("hi\n", rpc(key, "shell", JSONObject().put("command", "echo hi")).getJSONObject("result").getString("output"))
    }

    @Test
    fun theScreenServiceStartsAndCarriesStreams() = withAdbd { admitted, daemon, key ->
        assertEquals("not_set_up", rpc(key, "screen_service").getJSONObject("result").getString("state"))
        provision("adb_key" to Base64.getEncoder().encodeToString(admitted.private.encoded), "allow_remote_access" to false)
        val status = rpc(key, "screen_service").getJSONObject("result")
        assertEquals(status.toString(), "running", status.getString("state"))
        assertTrue(status.getJSONArray("launch").getString(0).contains("com.zalvevex.shell.Server token="))
        fun stream(body: JSONObject): Socket {
            val env = SecureEnvelope.sealRequest(key, body.toString(), System.currentTimeMillis() / 1000, SecureEnvelope.randomBytes(16)).toString()
            return Socket("127.0.0.1", port).apply {
                getOutputStream().write("POST /stream HTTP/1.1\r\nHost: x\r\nContent-Length: ${env.length}\r\n\r\n$env".toByteArray())
            }
        }
        stream(JSONObject().put("scid", "7").put("kind", "video").put("args", org.json.JSONArray(listOf("max_size=720")))).use {
            val text = it.getInputStream().bufferedReader()
            assertEquals("HTTP/1.1 101 Switching Protocols", text.readLine())
            assertTrue(generateSequence { text.readLine() }.take(12).any { line -> line == "STANDIN-VIDEO 7 max_size=720" })
        }
        stream(JSONObject().put("scid", "7").put("kind", "audio")).use { assertTrue(it.getInputStream().bufferedReader().readLine().contains(" 400 ")) }
        daemon.stop()
        stream(JSONObject().put("scid", "7").put("kind", "control")).use { assertTrue(it.getInputStream().bufferedReader().readLine().contains(" 503 ")) }
    }

    @Test
    fun keystoreSealerRefusesATamperedBlob() {
        val sealer = KeystoreSealer("test_v1")
        val blob = sealer.seal("secret".toByteArray())
        assertEquals("secret", String(sealer.open(blob)))
        blob[blob.size - 1] = (blob[blob.size - 1].toInt() xor 1).toByte()
        assertTrue(runCatching { sealer.open(blob) }.isFailure)
        assertTrue(runCatching { sealer.open(byteArrayOf(9, 12)) }.isFailure)
    }
}
