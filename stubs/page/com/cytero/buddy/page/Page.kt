// Stand-in for the chat page, whose server can't be had here. It starts the app under Robolectric from its launcher
// activity, through its Application and manifest, then plays a session file line by line as the page and its user
// would, and prints what reached the page and what the app did. Lines ('#' starts a comment):
//   referrer <referrer>               before start: the Play Store's install referrer (key=value&...) for the app
//   update-available <version code>   before start: Play has an update to this version (Play Core's fake)
//   start [key=value ...]             start the launcher activity with these launch extras
//   loaded                            the page has finished loading
//   Bridge.method(arguments)          the page's JavaScript calls a bridge, arguments as in JavaScript (JSON values)
//   permission grant|deny             the user answers the permission dialog that is open
//   update accept|reject              the user answers the update that Play shows
//   file-chooser <uri>                the page opens the file chooser and the user picks <uri>
//   fcm-token <token>                 Firebase hands the app a new push token
package com.cytero.buddy.page

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.messaging.FirebaseMessagingService
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog

private const val SESSION_PROPERTY = "page.session"

fun main(args: Array<String>) {
    require(args.size == 1) { "usage: Page <session file>" }
    System.setProperty(SESSION_PROPERTY, File(args[0]).absolutePath)
    val result = JUnitCore().run(PageSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingWebView::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class PageSession {
    @Test
    fun play() {
        val page = Page(startApplication())
        File(System.getProperty(SESSION_PROPERTY)).readLines()
            .map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() }
            .forEach {
                println("> $it")
                page.play(it)
            }
        page.finish()
    }
}

private class Page(private val application: Application) {
    private val bridgeThread = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge") }
    private var bridgeCall: Future<*>? = null
    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null
    private var clipboardText: CharSequence? = null
    private var appUpdate: FakeAppUpdateManager? = null
    private var playShown: String? = null
    private var logsSeen = 0
    private val amplitudeSeen = mutableSetOf<String>()
    // The SDKs repeat their warnings (Adjust at each retry of its requests): each is printed once.
    private val warningsSeen = mutableSetOf<String>()

    init {
        // AppsFlyer fails on its own threads, as it can't load its DEX on a JVM: one line each.
        Thread.setDefaultUncaughtExceptionHandler { thread, error -> println("app: thread ${thread.name} failed: $error") }
    }

    fun play(line: String) {
        val argument = line.substringAfter(' ', "").trim()
        when (line.substringBefore(' ')) {
            "referrer" -> installPlayStoreReferrer(application, argument)
            "update-available" -> (appUpdate ?: installFakeAppUpdate(application).also { appUpdate = it })
                .setUpdateAvailable(argument.toInt())
            "update" -> checkNotNull(appUpdate) { "Play has no update" }.run { if (argument == "accept") userAcceptsUpdate() else userRejectsUpdate() }
            "start" -> start(argument)
            "loaded" -> shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            "permission" -> answerPermission(argument == "grant")
            "file-chooser" -> chooseFile(argument)
            "fcm-token" -> newToken(argument)
            else -> callBridge(line)
        }
        settle()
        report()
    }

    fun finish() {
        bridgeThread.shutdown()
        settle()
        report()
    }

    private fun start(extras: String) {
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
            ?: error("the manifest has no launcher activity")
        extras.split(' ').filter { '=' in it }.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(launcher, intent).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // What the SDKs write while the app starts is left out.
        logsSeen = ShadowLog.getLogs().size
    }

    private fun callBridge(line: String) {
        val (name, methodName, argumentText) = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line)?.destructured
            ?: error("not a bridge call: $line")
        val bridge = shadowOf(webView).getJavascriptInterface(name) ?: error("no bridge is named $name")
        val arguments = JSONArray("[$argumentText]")
        val method = bridge.javaClass.methods.single {
            it.name == methodName && it.parameterCount == arguments.length() &&
                it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        val values = method.parameterTypes.mapIndexed { index, type ->
            when (type) {
                Boolean::class.java -> arguments.getBoolean(index)
                Int::class.java -> arguments.getInt(index)
                Long::class.java -> arguments.getLong(index)
                Double::class.java -> arguments.getDouble(index)
                else -> if (arguments.isNull(index)) null else arguments.getString(index)
            }
        }
        // WebView calls bridges on its own thread, one call at a time.
        bridgeCall = bridgeThread.submit {
            try {
                val result = method.invoke(bridge, *values.toTypedArray())
                if (method.returnType != Void.TYPE) println("page <- $name.$methodName returned $result")
            } catch (e: InvocationTargetException) {
                println("page <- $name.$methodName threw ${e.targetException}")
            }
        }
    }

    private fun answerPermission(grant: Boolean) {
        answeredPermission = openPermissionDialog() ?: error("no permission dialog is open")
        answerPermissionDialog(activity, grant)
    }

    private fun chooseFile(uri: String) {
        val callback = ValueCallback<Array<Uri>> { println("page <- picked files ${it.toList()}") }
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, FileInputParams("*/*"))
        settle()
        val chooser = shadowOf(activity).nextStartedActivityForResult ?: error("the app opened no chooser")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }

    private fun newToken(token: String) {
        val service = application.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.packageName), 0
        ).singleOrNull()?.serviceInfo ?: error("the manifest registers no messaging service")
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(service.name) as Class<FirebaseMessagingService>
        Robolectric.buildService(serviceClass).create().get().onNewToken(token)
    }

    private fun openPermissionDialog() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }

    /**
     * What Play's update UI shows, or null.
     */
    private fun playShows() = appUpdate?.run {
        when {
            isImmediateFlowVisible -> "the immediate update"
            isConfirmationDialogVisible -> "the flexible update's dialog"
            isInstallSplashScreenVisible -> "the install screen"
            else -> null
        }
    }

    /**
     * Runs the main thread until the bridge call has returned (or waits on an open permission dialog), then a moment
     * more for the work that it left to other threads.
     */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 15_000
        fun waiting() = bridgeCall?.isDone == false && openPermissionDialog() == null
        while (waiting() && System.currentTimeMillis() < deadline) {
            looper.idle()
            Thread.sleep(10)
        }
        repeat(50) {
            looper.idle()
            Thread.sleep(20)
        }
    }

    private fun report() {
        if (!::activity.isInitialized) return
        openPermissionDialog()?.let { println("app: asks for ${it.requestedPermissions.toList()}") }
        val shown = playShows()
        if (shown != playShown) println("app: Play ${shown?.let { "shows $it" } ?: "closes its update UI"}")
        playShown = shown
        val clip = application.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text
        if (clip != clipboardText) println("app: clipboard holds \"$clip\"")
        clipboardText = clip
        while (true) {
            val started = shadowOf(application).nextStartedActivity ?: break
            println("app: started $started")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen)
            .filter { isAnalyticsRecord(it) || it.type >= android.util.Log.WARN && warningsSeen.add("${it.tag}: ${it.msg}") }
            .forEach { println("app: log ${it.tag}: ${it.msg}") }
        amplitudeRecords(application).filter { amplitudeSeen.add(it) }.forEach { println("app: $it") }
        logsSeen = logs.size
    }
}
