// The start: plays the phone's OS and user for the app under Robolectric. It boots the app, launches the
// manifest's launcher activity and reads one host command per line on stdin (see README, "Run").
package com.zalvevex.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricPrompt
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.zalvevex.phonelink.AppLink
import keystore.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.security.Security
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** The application the OS gives the app: binding runs the bound service as Android would. */
class HostApp : Application() {
    /**
     * Each connection maps to the controller of the service it bound, so unbindService can find
     * and destroy that instance. Binding a second connection builds a second instance of the
     * service.
     */
    private val bound = HashMap<ServiceConnection, ServiceController<out Service>>()

    /**
     * Only explicit intents bind: without a component there is no class to build, so the call
     * returns false. The service is created and its binder taken from onBind here and now, before
     * the caller gets true.
     */
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val cls = service.component?.className ?: return false
        // A connection already bound to this service stays with the one instance, as on Android.
        if (bound[conn]?.get()?.javaClass?.name == cls) return true
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(cls) as Class<Service>, service).create()
        val binder = controller.get().onBind(service)
        bound[conn] = controller
        // Posted, not called: the app hears onServiceConnected only once the main looper runs (in
        // pump), after bindService has returned, as on Android.
        android.os.Handler(Looper.getMainLooper()).post { conn.onServiceConnected(service.component, binder) }
        return true
    }

    override fun unbindService(conn: ServiceConnection) {
        // An unknown or already unbound connection throws, with Android's message. Otherwise
        // onUnbind comes before destroy.
        val controller = bound.remove(conn) ?: throw IllegalArgumentException("Service not registered")
        controller.get().onUnbind(controller.intent)
        controller.destroy()
    }
}

/**
 * HostRunner leaves AuthenticationRequiredException uninstrumented, and the four shadows replace
 * the framework methods the host plays. Native graphics mode makes View.draw into a Bitmap yield
 * real pixels for `shot` and takeScreenshot.
 */
@RunWith(HostRunner::class)
@Config(application = HostApp::class, shadows = [HostAccessibilityService::class, HostBitmap::class, HostNodeInfo::class, HostStorageManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var app: Application
    /**
     * The back stack: the last controller is the top activity. Finished or replaced entries are
     * removed by pump and launch.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * Started services keyed by class name, one controller each; kept in insertion order.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Counts up with every startCommand, so each start a service gets has a new start id.
     */
    private var startId = 0
    private lateinit var files: FilesHost
    private lateinit var a11y: A11yHost
    private lateinit var accountRelay: relay.Relay
    // The screen-capture grant the system gave last; `capture stop` ends it as the status-bar chip does.
    private var projection: HostProjection? = null

    /**
     * A JUnit test, so that main's JUnitCore runs the whole session inside the Robolectric
     * sandbox.
     */
    @Test
    fun run() {
        app = RuntimeEnvironment.getApplication()
        if (System.getProperty("host.log") != null) ShadowLog.stream = System.err
        // The provider is registered before any app code runs, so the app's first key lookups can
        // reach it.
        Security.addProvider(AndroidKeyStoreStandIn())
        // The account cloud's base URL points at this machine: the relay stand-in, unless given.
        accountRelay = relay.Relay(System.getProperty("relay.port", "8310").toInt())
        // commit writes at once, so the launcher activity started below already reads this base
        // URL. The cloud.url property overrides the relay's.
        app.getSharedPreferences(AppLink.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AppLink.KEY_BASE_URL, System.getProperty("cloud.url", accountRelay.base)).commit()
        // The Files host waits by running the phone, not by sleeping: its pump callback is
        // waitFor.
        files = FilesHost(app) { ms -> waitFor(ms.toDouble()) }
        startAdbd()
        a11y = A11yHost(app, { top() }) { back() }
        // The dialog's window comes first, since it covers the activity. This is what the
        // accessibility host and tick draw.
        A11yHost.screenView = { (dialog()?.window ?: top()?.window)?.decorView }
        // Only the app's own launcher activities count; the first one found is launched.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0,
        ).firstOrNull()
        if (launcher != null) {
            launch(Intent(Intent.ACTION_MAIN).setClassName(app, launcher.activityInfo.name))
        } else {
            println("(no launcher activity in the build)")
        }
        // The app's start-up work (services, jobs, follow-up activities) settles before "ready" is
        // printed.
        pump()
        println("ready")
        // While nobody types, the phone keeps running as `wait` runs it, so a client alone can drive it.
        val input = LinkedBlockingQueue<String>()
        // A queue cannot hold null, so end of input is marked by END. readLine returns null at end
        // of stdin, which ends the sequence.
        thread(isDaemon = true, name = "stdin") { generateSequence(::readLine).forEach(input::put); input.put(END) }
        while (true) {
            // With no line after 50 ms, the phone still advances 50 ms, so timers and the network
            // run while stdin is idle.
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) {
                tick()
                continue
            }
            // Identity, not equality: only the END object itself ends the loop, never a line that
            // was read.
            if (line === END) break
            val cmd = line.trim()
            if (cmd.isEmpty() || cmd.startsWith("#")) continue
            println("> $cmd")
            // quit returns from run, so the test passes and main exits with 0.
            if (cmd == "quit") break
            // A failing command prints its error and the session goes on. Every command is
            // followed by pump and a flush, so a client reading stdout sees the whole answer.
            try {
                command(cmd)
            } catch (e: Throwable) {
                println("error: ${e.javaClass.simpleName}: ${e.message}")
                if (System.getProperty("host.log") != null) e.printStackTrace()
            }
            pump()
            System.out.flush()
        }
    }

    private fun command(cmd: String) {
        // "tap Save #2" gives verb "tap" and rest "Save #2". A command with no space gives an
        // empty rest.
        val verb = cmd.substringBefore(' ')
        val rest = cmd.substringAfter(' ', "").trim()
        when (verb) {
            "screen" -> screen()
            "shot" -> shot(rest)
            "tap" -> tap(rest)
            "type" -> type(rest)
            "back" -> back()
            "open" -> launch(Intent().setClassName(app, rest))
            "view" -> start(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "broadcast" -> broadcast(rest)
            "notifications" -> notifications()
            "act" -> act(rest)
            "share" -> share(rest)
            "files" -> files.command(rest)
            "cloud" -> println(files.cloud.console(rest))
            "prompt" -> prompt(rest)
            "relay" -> println(accountRelay.console(rest))
            "capture" -> projection?.stop() ?: println("(no capture running)")
            "bluetooth" -> bluetooth(rest)
            "accessibility" -> a11y.command(rest)
            "app" -> a11y.showApp(rest)
            "wait" -> waitFor((rest.toDoubleOrNull() ?: 1.0) * 1000)
            else -> println("unknown command: $verb")
        }
    }

    /**
     * Null when the back stack is empty.
     */
    private fun top(): Activity? = activities.lastOrNull()?.get()

    /**
     * The intent must name its component. The launch mode comes from the manifest.
     */
    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // singleTop on top, or singleTask anywhere: the running activity gets the intent.
        val mode = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode
        // The running instance nearest the top is the one found. For example, with [Main,
        // Settings, Detail], launching singleTask Settings finds index 1.
        val running = activities.indexOfLast { it.get().javaClass == cls }
        // singleTop reuses the activity only when it is on top; singleTask reuses it at any depth.
        if (running >= 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK ||
                (mode == ActivityInfo.LAUNCH_SINGLE_TOP && running == activities.lastIndex))) {
            // The activities above the reused one are torn down top first. In the example, Detail
            // is destroyed and Settings gets the new intent.
            while (activities.size > running + 1) activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities[running].newIntent(intent)
            println("activity: ${cls.simpleName} (new intent)")
            return
        }
        // The old top is paused and stopped but stays on the stack, so back can return to it.
        activities.lastOrNull()?.pause()?.stop()
        // setup takes the new activity through create, start and resume, to a visible window.
        activities += Robolectric.buildActivity(cls, intent).setup()
        println("activity: ${cls.simpleName}")
    }

    /** An implicit or explicit start, resolved as Android would, within the app. */
    private fun start(intent: Intent) {
        // Permission requests never reach a dialog: they are granted at once.
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return allowPermissions(intent)
        if (intent.action == android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE) {
            // The extra defaults to 120 s. The seconds go back as the result code, which is how
            // Android answers this request.
            val seconds = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)
            top()?.let { shadowOf(it).receiveResult(intent, seconds, null) }
            return println("(system: \"Make this phone visible for $seconds s?\" answered Allow)")
        }
        // The consent activity is matched by its class name's suffix. A grant needs an activity to
        // receive the result; with none, nothing happens.
        if (intent.component?.className?.endsWith("MediaProjectionPermissionActivity") == true) {
            projection = HostProjection.answer(top() ?: return, intent)
            return
        }
        // An explicit class is taken as it is. An implicit intent counts only when it resolves to
        // an activity of this app's package.
        val target = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.name
        if (target == null) {
            // An http(s) view goes to the browser. If the page redirects to a link, that link is
            // started again through this method, as the app's link handling would get it.
            val url = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW && it.scheme in setOf("http", "https") }
            // A view of the Files provider's authority opens the Files app at that root.
            val root = intent.data?.takeIf { it.authority == files.authority && intent.action == Intent.ACTION_VIEW }
            when {
                url != null -> files.browse(url)?.let { start(Intent(Intent.ACTION_VIEW, it)) }
                root != null -> files.show(root)
                else -> println("(opened outside the app: $intent)")
            }
            return
        }
        val pkg = intent.component?.packageName
        // An explicit component of another package shows that app's empty window over this one.
        if (pkg != null && pkg != app.packageName) return a11y.opened(pkg)
        try {
            // Checked before launch, so an activity the build lacks prints a note instead of
            // throwing in Class.forName.
            Class.forName(target)
        } catch (_: ClassNotFoundException) {
            println("(not in the build: $target)")
            return
        }
        // A copy of the intent, now aimed at the resolved class in this app, so the caller's
        // intent is left as it was.
        launch(Intent(intent).setClassName(app, target))
    }

    /** The permission dialog, answered "allow". */
    private fun allowPermissions(intent: Intent) {
        // A request without names is dropped, with no result.
        val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: return
        // Granted before the result is delivered, so permission checks in
        // onRequestPermissionsResult already pass.
        shadowOf(app).grantPermissions(*names)
        val act = top() ?: return
        // The dialog's answer goes back as Android returns it, so the activity may ask again later.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        // For example, two requested names get results [GRANTED, GRANTED] with RESULT_OK.
        shadowOf(act).receiveResult(intent, Activity.RESULT_OK, answer)
        println("allowed ${names.joinToString()}")
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE (invisible or gone) is
     * skipped together with its whole subtree.
     */
    private fun views(v: View, out: MutableList<View>) {
        if (v.visibility != View.VISIBLE) return
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
    }

    /** A dialog showing over the activity takes the touches, as on a phone. */
    private fun dialog(): android.app.Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Only one window is listed: the showing dialog's if any, otherwise the top activity's.
     */
    private fun allViews(): List<View> {
        val out = ArrayList<View>()
        (dialog()?.window ?: top()?.window)?.decorView?.let { views(it, out) }
        return out
    }

    /**
     * One line per visible view, in tree order, under a header of activity class and title.
     */
    private fun screen() {
        val act = top() ?: return println("(no activity)")
        println("[${act.javaClass.simpleName}] ${act.title ?: ""}")
        if (dialog() != null) println("[dialog]")
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("[prompt] ${it.title} — ${it.subtitle ?: ""} (prompt ok | prompt cancel)") }
        for (v in allViews()) {
            // The branch order matters: EditText and CompoundButton are themselves TextViews, and
            // CompoundButton extends Button, so the narrower type is matched first. Views with
            // empty text, and views that are no TextView, print nothing.
            val line = when (v) {
                is EditText -> "[field${if (v.isFocused) ", focused" else ""}] ${v.text}" +
                    (v.hint?.let { " (hint: $it)" } ?: "")
                is CompoundButton -> "[${if (v.isChecked) "on" else "off"}] ${v.text}"
                is android.widget.Button -> "[button] ${v.text}" +
                    (v.contentDescription?.let { " (${it})" } ?: "")
                is TextView -> v.text?.toString()?.takeIf { it.isNotEmpty() }
                else -> null
            } ?: continue
            println(line)
        }
    }

    /**
     * The phone's adbd stand-in, admitting the key in target/adbd/adbkey (made once), which a desktop
     * provisions with `--es adb_key <that file's text>`. The app's `adb_address` setting points at it.
     */
    private fun startAdbd() {
        // The adbd.dir property moves the key directory; it is created when missing.
        val dir = File(System.getProperty("adbd.dir", "target/adbd")).apply { mkdirs() }
        val key = File(dir, "adbkey")
        // The key pair is made only when adbkey is missing, so a desktop provisioned once stays
        // admitted in later runs. adbkey holds the private key's encoded bytes in Base64, and
        // adb_keys holds the public key, one line ending in a newline.
        if (!key.exists()) {
            val pair = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            key.writeText(java.util.Base64.getEncoder().encodeToString(pair.private.encoded))
            File(dir, "adb_keys").writeText(java.util.Base64.getEncoder().encodeToString(pair.public.encoded) + "\n")
        }
        // adbd admits the keys listed in adb_keys; the port comes from adbd.port, 5556 by default.
        val adbd = adbd.Adbd(File(dir, "adb_keys"), System.getProperty("adbd.port", "5556").toInt()).start()
        // The address goes into the app's settings, so the app connects to this adbd on loopback.
        app.getSharedPreferences("phonelink", Context.MODE_PRIVATE).edit()
            .putString(com.zalvevex.phonelink.ServerController.KEY_ADB_ADDRESS, "127.0.0.1:${adbd.port}").commit()
        println("adbd: 127.0.0.1:${adbd.port}, admits the key in ${key.path}")
    }

    /**
     * `bluetooth on|off` switches the phone's Bluetooth (`unsupported|supported`: a phone without it);
     * `bluetooth pair NAME` adds a paired device (the
     * user paired it in Android's Bluetooth settings). Android's HID Device profile itself cannot run here.
     */
    private fun bluetooth(arg: String) {
        if (arg == "unsupported" || arg == "supported") {
            // This switches support for every adapter at once; on and off are left as they are.
            org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(arg == "supported")
            return println("bluetooth: $arg on this phone")
        }
        val adapter = shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter)
        when {
            arg == "on" || arg == "off" -> adapter.setEnabled(arg == "on")
            arg.startsWith("pair ") -> {
                // The address's last byte counts the devices paired: the first is
                // 00:11:22:33:44:01, the second …:02.
                val device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(++bonded))
                shadowOf(device).setName(arg.removePrefix("pair "))
                shadowOf(device).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
                // Paired devices add up, and the adapter gets the whole set again each time.
                pairedDevices += device
                adapter.setBondedDevices(pairedDevices.toSet())
            }
            else -> return println("bluetooth on | off | pair NAME")
        }
        println("bluetooth: ${arg}")
    }

    private var bonded = 0
    private val pairedDevices = ArrayList<android.bluetooth.BluetoothDevice>()

    /** The phone's user at the biometric or screen-lock prompt: confirms it, or cancels it. */
    private fun prompt(answer: String) {
        // Without a showing prompt, nothing is answered.
        ShadowBiometricPrompt.getCurrentPrompt() ?: return println("(no prompt showing)")
        // Any answer other than "ok" cancels, as the user backing out would.
        if (answer == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        println("prompt: $answer")
    }

    private fun shot(file: String) {
        // Only the top activity's window is saved; a showing dialog is not in the picture.
        val root = top()?.window?.decorView ?: return println("(no activity)")
        val bmp = frame(root)
        FileOutputStream(File(file)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file (${bmp.width}x${bmp.height})")
    }

    /** The window drawn once, as the display draws a frame: what moves on as it is drawn (a fling) moves on. */
    private fun frame(root: View): Bitmap =
        Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { root.draw(Canvas(it)) }

    /** `tap TEXT`, or `tap TEXT #N` for the Nth view showing it. */
    private fun tap(arg: String) {
        // "Save #2" gives nth 2 and label "Save"; without a suffix, nth is 1.
        val nth = Regex(" #(\\d+)$").find(arg)?.groupValues?.get(1)?.toInt() ?: 1
        val label = arg.replace(Regex(" #\\d+$"), "")
        val all = allViews()
        // Exact matches on text or content description come first, and the Nth of them is taken.
        // Otherwise the first clickable view whose text contains the label is taken, and nth is
        // not used.
        val match = all.filter { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }.getOrNull(nth - 1)
            ?: all.firstOrNull { (it as? TextView)?.text?.contains(label) == true && it.isClickable }
            ?: return println("no view shows \"$label\"")
        // A touch lands on the innermost clickable view under the finger.
        var target: View = match
        // If no ancestor is clickable, the click goes to the outermost view reached.
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        println("tapped ${target.javaClass.simpleName}")
    }

    private fun type(text: String) {
        // The top activity's focused field comes first; otherwise the first field on screen, which
        // may be in a dialog.
        val field = (top()?.currentFocus as? EditText) ?: allViews().filterIsInstance<EditText>().firstOrNull()
            ?: return println("no field")
        field.requestFocus()
        // Text is appended to what the field holds, not put in its place.
        field.append(text)
        // The field's IME action is fired as the keyboard's enter key would. Unspecified (0)
        // becomes Done; a field set to actionSearch gets search.
        val action = field.imeOptions and EditorInfo.IME_MASK_ACTION
        field.onEditorAction(if (action == 0) EditorInfo.IME_ACTION_DONE else action)
        println("typed into ${field.hint ?: "field"}")
    }

    private fun back() {
        // Back goes to the first taker: a showing dialog is cancelled, then another app's window
        // is closed, and only then does the activity handle it.
        dialog()?.let { return it.cancel() }
        if (a11y.back()) return
        val top = activities.lastOrNull() ?: return
        @Suppress("DEPRECATION")
        top.get().onBackPressed()
    }

    private fun broadcast(args: String) {
        // The words are the action, then flag, key and value triples. For example, "ACT --ez on
        // true --ei n 3" puts the boolean on=true and the int n=3. Words left over that make no
        // full triple are ignored.
        val words = args.split(Regex("\\s+")).toMutableList()
        val intent = Intent(words.removeAt(0))
        var i = 0
        while (i + 2 < words.size) {
            val (flag, key, value) = Triple(words[i], words[i + 1], words[i + 2])
            when (flag) {
                "--es" -> intent.putExtra(key, value)
                "--ez" -> intent.putExtra(key, value.toBoolean())
                "--ei" -> intent.putExtra(key, value.toInt())
                else -> return println("unknown flag $flag")
            }
            i += 3
        }
        // As `adb shell am broadcast -n`: explicit to the app's receiver for the action.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, 0)
            .firstOrNull { it.activityInfo.packageName == app.packageName }
        if (receiver != null) intent.setClassName(app, receiver.activityInfo.name)
        // Ordered, with a final receiver that prints the result the way `am broadcast` does. It
        // starts at RESULT_CANCELED, so a receiver that sets no result leaves that code.
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                println("Broadcast completed: result=$resultCode, data=\"${resultData ?: ""}\"")
            }
        }, null, Activity.RESULT_CANCELED, null, null)
    }

    private fun notifications() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val list = nm.activeNotifications
        if (list.isEmpty()) println("(no notifications)")
        for (sbn in list) {
            val n = sbn.notification
            val extras = n.extras
            // android.title and android.text are the extras a notification builder stores its
            // title and text under.
            println("#${sbn.id} [${n.channelId}] ${extras.getCharSequence("android.title") ?: ""}" +
                " — ${extras.getCharSequence("android.text") ?: ""}")
            n.actions?.forEach { println("    action: ${it.title}") }
        }
    }

    private fun act(args: String) {
        // "act 3" sends notification 3's content intent; "act 3 Reply" sends its action titled
        // Reply. An id that is not a number throws, and the run loop prints the error.
        val id = args.substringBefore(' ').toInt()
        val label = args.substringAfter(' ', "").trim()
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = nm.activeNotifications.firstOrNull { it.id == id }?.notification
            ?: return println("no notification #$id")
        val pi = if (label.isEmpty()) n.contentIntent
        else n.actions?.firstOrNull { it.title.toString() == label }?.actionIntent
        pi ?: return println("no action \"$label\"")
        pi.send()
        // Auto-cancel notifications are removed after the send, as the system does on a tap.
        if (n.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(id)
        println("sent")
    }

    private fun share(args: String) {
        // "share --text hi there" shares the text "hi there". Otherwise the words are a file path
        // and an optional MIME type, with octet-stream when the type is missing.
        if (args.startsWith("--text ")) {
            return start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args.removePrefix("--text ")))
        }
        val file = File(args.substringBefore(' '))
        val mime = args.substringAfter(' ', "").ifBlank { "application/octet-stream" }
        // The stream is a file: URI of the absolute path. It goes through start, so only a
        // receiver in this app takes it.
        start(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.absoluteFile)))
    }

    private fun waitFor(ms: Double) {
        // Wall-clock time: each pass advances the looper 50 ms and sleeps 50 ms, so the phone's
        // time roughly keeps pace with real time.
        val end = System.currentTimeMillis() + ms.toLong()
        while (System.currentTimeMillis() < end) {
            tick()
            Thread.sleep(50)
        }
    }

    /** 50 ms of the phone's time: the main looper's clock moves on, Android's part runs, the screen is drawn. */
    private fun tick() {
        // The paused main looper's clock moves 50 ms on, and tasks falling due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        pump()
        // The bitmap is thrown away; drawing is done so that whatever advances while drawn moves
        // on.
        A11yHost.screenView()?.let { frame(it) }
        System.out.flush()
    }

    /** Android's part between commands: run the main looper, start and stop what the app asked for. */
    private fun pump() {
        val shadowApp = shadowOf(app)
        // At most 20 rounds: it stops after the first round that started, stopped, finished or ran
        // nothing. Accessibility refreshes and toasts do not keep it going.
        repeat(20) {
            try {
                // A crash in a main-looper task is printed and the round goes on, so one failure
                // does not end the session.
                shadowOf(Looper.getMainLooper()).idle()
            } catch (e: Throwable) {
                println("app error: ${e.javaClass.simpleName}: ${e.message}")
            }
            var busy = false
            // Each round takes at most one started service, one stopped service, one service that
            // stopped itself and one started activity. A burst of them therefore needs several
            // rounds.
            shadowApp.nextStartedService?.let { startService(it); busy = true }
            shadowApp.nextStoppedService?.let { stopService(it.component?.className); busy = true }
            services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.let { stopService(it.key); busy = true }
            shadowApp.nextStartedActivity?.let {
                try { start(it) } catch (e: Exception) { println("app error: ${e.javaClass.simpleName}: ${e.message}") }
                busy = true
            }
            if (runJobs()) busy = true
            a11y.refresh()
            // Toasts, as the user reads them.
            while (toasts < ShadowToast.shownToastCount()) println("toast: ${ShadowToast.getTextOfLatestToast()}").also { toasts++ }
            // Only the top activity is checked per round. The one below it is restarted and
            // resumed, as back navigation would bring it on screen.
            activities.lastOrNull()?.takeIf { it.get().isFinishing }?.let {
                activities.removeAt(activities.size - 1)
                it.pause().stop().destroy()
                activities.lastOrNull()?.restart()?.resume()
                println("finished ${it.get().javaClass.simpleName}")
                busy = true
            }
            if (!busy) return
        }
    }

    /** A job the app scheduled, running in its service, or waiting out its backoff after asking to run again. */
    private class Job(val info: JobInfo, val service: JobService?, val dueAt: Long, val tries: Int)
    /**
     * Keyed by job id, as the scheduler keys them; a new entry for an id replaces the old.
     */
    private val jobs = HashMap<Int, Job>()
    /**
     * Toasts already printed, so each toast prints once.
     */
    private var toasts = 0

    /** JobScheduler's part: any network is there, so a scheduled job starts at once; a retry waits its backoff. */
    private fun runJobs(): Boolean {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        var ran = false
        // Iterates over a copy, since entries are removed and replaced within the loop.
        for ((id, job) in jobs.entries.toList()) {
            val svc = job.service
            if (svc != null && shadowOf(svc).isJobFinished) {
                jobs.remove(id)
                println("job $id finished${if (shadowOf(svc).isRescheduleNeeded) ", again later" else ""}")
                if (shadowOf(svc).isRescheduleNeeded) {
                    // The backoff policy is not read: the delay doubles per try, capped at 32
                    // times. With a 30 000 ms initial backoff, tries 2 gives 120 000 ms.
                    val backoff = job.info.initialBackoffMillis shl minOf(job.tries, 5)
                    jobs[id] = Job(job.info, null, System.currentTimeMillis() + backoff, job.tries + 1)
                }
            } else if (svc == null && job.dueAt <= System.currentTimeMillis()) {
                jobs.remove(id)
                // Once due, the job is handed back to the scheduler, so the loop below starts it
                // as a pending job.
                scheduler.schedule(job.info)
            }
        }
        for (info in scheduler.allPendingJobs) {
            // A job whose service is still running is not started a second time.
            if (jobs[info.id]?.service != null) continue
            // Cancelled in the scheduler first, so the next pass does not start it again; from
            // here on the map tracks it.
            scheduler.cancel(info.id)
            @Suppress("UNCHECKED_CAST")
            val svc = Robolectric.buildService(Class.forName(info.service.className) as Class<JobService>).create().get()
            // The job's id and extras; every other field is null, 0 or false.
            val params = JobParameters(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null)
            jobs[info.id] = Job(info, svc, 0, jobs[info.id]?.tries ?: 0)
            println("job ${info.id} started")
            // onStartJob returning false means the work is done already, so no finish is awaited.
            if (!svc.onStartJob(params)) jobs.remove(info.id)
            ran = true
        }
        return ran
    }

    private fun startService(intent: Intent) {
        val cls = intent.component?.className ?: return
        // A service already running gets a new start command rather than a second instance.
        val controller = services.getOrPut(cls) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(cls) as Class<Service>, intent).create()
        }
        // Flags 0 and a new start id on each start, as stopSelf(startId) needs.
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun stopService(cls: String?) {
        // A null or unknown class stops nothing.
        services.remove(cls ?: return)?.destroy()
    }

    companion object {
        /** Marks the end of stdin in the queue of lines. */
        private val END = String(charArrayOf())

        @JvmStatic
        fun main(args: Array<String>) {
            // main runs Start as the one JUnit test, inside the Robolectric runner. Failure traces
            // go to stderr, and the exit code is 1 when the run failed.
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
