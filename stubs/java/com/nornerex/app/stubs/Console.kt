/*
 * Stand-in for the page's JavaScript engine and the launcher (see README). The console starts
 * MainActivity under Robolectric on a fresh copy of the device stand-in, then calls the bridge the page
 * would call, one `method arg...` line of standard input at a time, and prints every script the bridge
 * hands the page, every return value and every intent the app starts. `grant write-settings` and
 * `grant overlay` stand for the user's grants in system settings. Leaving the app for those screens or for
 * Shizuku's permission dialog pauses and resumes MainActivity. The tests drive the app through AppRun.
 */
package com.nornerex.app.stubs

import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.Display
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.nornerex.app.MainActivity
import com.nornerex.app.WebBridge
import com.nornerex.app.v4.ShellCommandExecutor
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSettings
import rikka.shizuku.Shizuku
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Console {
    @Test
    fun run() {
        val app = AppRun(File(System.getProperty("console.seed", "stubs/device")), ::println)
        System.`in`.bufferedReader().forEachLine { line -> if (line.isNotBlank()) app.command(line) }
        app.close()
    }

    companion object {
        /** Optional argument: the seed folder to copy the device from (default stubs/device). */
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("console.seed", it) }
            val result = JUnitCore().run(Console::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * One run of the app: a fresh device from the seed ([prepare] may change it first), the seed's apps
 * installed, Shizuku's binder handed over unless the device holds a `no-shizuku` marker, and
 * MainActivity started with its bridge.
 */
class AppRun(seed: File = File("stubs/device"), private val print: (String) -> Unit = {}, prepare: (File) -> Unit = {}) {
    val device = File(System.getenv("STUB_DEVICE") ?: error("STUB_DEVICE is not set"))
    val application: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val webView: WebView
    val bridge: WebBridge
    val scripts = mutableListOf<String>()
    val startedActivities = mutableListOf<Intent>()
    val services = linkedMapOf<String, ServiceController<out Service>>()
    private val shizuku: ShizukuServer?
    private val looper = shadowOf(Looper.getMainLooper())
    private val shell by lazy {
        WebBridge::class.java.getDeclaredField("shell").apply { isAccessible = true }.get(bridge) as ShellCommandExecutor
    }
    private var lastScript: String? = null
    private var startId = 0

    init {
        device.deleteRecursively()
        seed.copyRecursively(device)
        prepare(device)
        installApps()
        // A fresh install holds no WRITE_SETTINGS grant until the user gives it.
        setWriteSettings(AppOpsManager.MODE_ERRORED)
        // A QHD panel that runs at 60 or 120 Hz, like the seed's wm size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 1440, 3200, 60f), Display.Mode(2, 1440, 3200, 120f))
        shizuku = if (File(device, "no-shizuku").exists()) null else ShizukuServer()
        Shizuku.onBinderReceived(shizuku, application.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = controller.get().getAppWebView()
        bridge = shadowOf(webView).getJavascriptInterface("Android") as WebBridge
        settle()
    }

    /** Runs one console line: `grant write-settings|overlay`, or a bridge method and its arguments. */
    fun command(line: String) {
        // Arguments are split on whitespace, so a string argument cannot hold a space, unlike a
        // string passed from page script.
        val words = line.trim().split(Regex("\\s+"))
        if (words[0] == "grant") return grant(words.getOrElse(1) { "" })
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == words[0] && it.parameterCount == words.size - 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return print("no bridge method ${words[0]} taking ${words.size - 1} arguments")
        val args = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Int::class.javaPrimitiveType -> words[i + 1].toInt()
                Float::class.javaPrimitiveType -> words[i + 1].toFloat()
                Boolean::class.javaPrimitiveType -> words[i + 1].toBooleanStrict()
                else -> words[i + 1]
            }
        }
        val result = method.invoke(bridge, *args.toTypedArray())
        if (method.returnType != Void.TYPE) print("=> $result")
        settle()
    }

    fun grant(what: String) {
        when (what) {
            "write-settings" -> setWriteSettings(AppOpsManager.MODE_ALLOWED)
            "overlay" -> ShadowSettings.setCanDrawOverlays(true)
            else -> return print("grant write-settings|overlay")
        }
        print("granted $what")
        leaveAndComeBack()
    }

    /** The user leaves MainActivity for a system screen or dialog and comes back: its resume rescans. */
    private fun leaveAndComeBack() {
        controller.pause().resume()
        settle()
    }

    private fun setWriteSettings(mode: Int) {
        shadowOf(application.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), application.packageName, mode)
    }

    /**
     * Waits for the bridge's shell worker, running the main looper one task at a time meanwhile; then,
     * if the app asked Shizuku for permission, the user answers its dialog and comes back.
     */
    fun settle() {
        do {
            val done = CountDownLatch(1)
            shell.runOnWorker { done.countDown() }
            while (done.count > 0 || !looper.isIdle) {
                if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
                observe()
            }
            observe()
        } while (!looper.isIdle)
        if (shizuku?.dialogShown == true) {
            shizuku.dialogShown = false
            leaveAndComeBack()
        }
    }

    fun close() {
        controller.pause().stop().destroy()
        observe()
    }

    /** Robolectric's WebView keeps only the last script, so each is taken as soon as a task ran. */
    private fun observe() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script != null && script !== lastScript) {
            lastScript = script
            scripts += script
            print(script)
        }
        val shadowApp = shadowOf(application)
        // Robolectric hands started activities back newest first.
        generateSequence { shadowApp.nextStartedActivity }.toList().asReversed().forEach { startedActivities += it; print("startActivity ${it.toUri(0)}") }
        generateSequence { shadowApp.nextStartedService }.forEach { intent ->
            print("startService ${intent.toUri(0)}")
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(service.get()).isStoppedBySelf) {
                services.remove(name)?.destroy()
                print("stopSelf $name")
            }
        }
        generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
            print("stopService ${intent.toUri(0)}")
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    private fun installApps() {
        val packageManager = shadowOf(application.packageManager)
        File(device, "apps").readLines().filter { it.isNotBlank() }.forEach { line ->
            val (name, label) = line.trim().split(" ", limit = 2)
            packageManager.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            val component = ComponentName(name, "$name.MainActivity")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
}
