/*
 * Drives MainActivity under Robolectric the way the page would. Before each test, the activity is
 * built with a "source" extra, its WebView is found, and the looper runs until a URL has loaded.
 * Bridges are looked up by name on the shadow WebView and called from a background thread through
 * fromPage, while the main looper is idled so work handed to it can finish. Results are read from
 * the last evaluated script, the clipboard, log records, started activities and a fake Play
 * update.
 */
package com.cytero.buddy

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.cytero.buddy.page.FileInputParams
import com.cytero.buddy.page.amplitudeRecords
import com.cytero.buddy.page.answerPermissionDialog
import com.cytero.buddy.page.installFakeAppUpdate
import com.cytero.buddy.page.isAnalyticsRecord
import com.cytero.buddy.page.startApplication
import com.cytero.features.fcm.AppMessagingService
import com.cytero.idleUntil
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

/**
 * The app's jobs, each from the page's side of the activity that the launcher starts.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {

    /**
     * Created as a field, so the application exists before start() builds each activity.
     */
    private val application = startApplication()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume. The "source" extra ends up
        // as a query parameter of the loaded URL.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("source", "test")).setup().get()
        // MainActivity sets its WebView as the only content view, so it is child 0 of
        // android.R.id.content.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The URL comes from a coroutine, so loadUrl has run only after the looper is idled.
        idleUntil { shadowOf(webView).lastLoadedUrl != null }
    }

    /**
     * Calls [call] on another thread, as WebView calls bridges, and runs the main thread until it returns.
     */
    private fun <T> fromPage(call: () -> T): T {
        // The bridge runs on its own thread while this thread keeps idling the main looper. Bridge
        // work handed to the main thread can therefore complete.
        val task = FutureTask(call).also { Thread(it).start() }
        idleUntil { task.isDone }
        try {
            return task.get()
        } catch (e: ExecutionException) {
            // Rethrows the bridge's own exception, so a failing test shows the real cause and not
            // ExecutionException.
            throw e.cause!!
        }
    }

    private fun <T> bridge(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadowOf(webView).getJavascriptInterface(name) as T
    }

    /**
     * Returns an empty string before anything is evaluated, so the `in` checks can poll safely
     * from the start.
     */
    private fun script() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    @Test
    fun startLoadsTheChatPageWithTheLaunchExtras() {
        // Platform and version come first in the query, then the launch extra "source".
        assertEquals("https://app.example/chat?platform=android&version=9.1&source=test", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webChromeClient is AppWebChromeClient)
    }

    @Test
    fun copyTextPutsTheTextOnTheClipboard() {
        fromPage { bridge<ClipboardInterface>("ClipboardInterface").copyText("hello") }
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text)
    }

    /**
     * Runs in a sandbox of its own (Robolectric makes one for each set of instrumented packages), so that the analytics
     * SDKs start afresh, as in a new process: a shared sandbox keeps their singletons from the tests before, with
     * their threads quit and their connections closed.
     */
    @Test
    @Config(instrumentedPackages = ["com.cytero.buddy.page"])
    fun eventsReachTheAnalyticsServices() {
        val events = bridge<EventsInterface>("EventsInterface")
        fromPage { events.reportEvent("opened") }
        fromPage { events.reportEventWithParams("sent", "{\"length\":2}") }
        fromPage { events.reportAttributionEvent("abc") }
        fromPage { events.reportRevenueAttributionEvent("def", 0.99, "USD") }
        fromPage { events.reportUserProperty("{\"plan\":\"free\"}") }
        fromPage { events.setUserId("user") }
        // Substrings to find in the records. Each must appear in some record, in any order,
        // because the SDKs log from their own threads.
        val taken = listOf(
            "FA: Logging event: origin=app,name=opened,", "FA: Logging event: origin=app,name=sent,params=Bundle[{length=2,",
            "FA: Setting user property: user_id(_id), user", "(event'abc')", "(event(0.99000 USD, 'def'))",
            " opened, properties {}", " sent, properties {\"length\":2}", "user properties {\"\$set\":{\"plan\":\"free\"}}",
            "Amplitude: user id user",
        )
        // Re-read on each poll: log records that isAnalyticsRecord keeps, plus what
        // amplitudeRecords gathers from the application.
        fun records() = ShadowLog.getLogs().filter(::isAnalyticsRecord).map { "${it.tag}: ${it.msg}" } + amplitudeRecords(application)
        // idleUntil fails with "timed out" after 10 s if any expected substring never appears.
        idleUntil { taken.all { record -> records().any { record in it } } }
    }

    @Test
    fun paymentWithoutPlayStoreEndsInAFailedEvent() {
        // The sandbox has no Play Store, so the purchase fails and the view model sends a failed
        // payment event.
        fromPage { bridge<PaymentHandlerInterface>("PaymentHandlerInterface").handlePayment("coins") }
        idleUntil { "product_coins_status" in script() }
        // The detail includes the serializer's "type" discriminator, and errorMessage carries
        // Play's response code and debug message.
        assertEquals(
            "window.dispatchEvent(new CustomEvent(\"product_coins_status_failed\", {detail: " +
                "{\"type\":\"com.cytero.buddy.WebEventData.PaymentData\",\"paymentCurrency\":null,\"paymentAmount\":null," +
                "\"errorMessage\":\"internal code = 3, debug message = Billing service unavailable on device.\"}}));",
            script()
        )
    }

    /**
     * Asks for RECORD_AUDIO from a background thread, answers the dialog, then checks that the
     * permission state matches the answer.
     */
    private fun requestRecordAudio(grant: Boolean) {
        val permissions = bridge<PermissionManagerInterface>("PermissionManagerInterface")
        val permission = android.Manifest.permission.RECORD_AUDIO
        assertFalse(fromPage { permissions.isPermissionGranted(permission) })
        // Compared by identity below, so a new request is detected even when it asks for the same
        // permission as the last one.
        val before = shadowOf(activity).lastRequestedPermission
        // Not run through fromPage, because requestPermission does not return until the dialog is
        // answered.
        val request = FutureTask { permissions.requestPermission(permission) }.also { Thread(it).start() }
        idleUntil { shadowOf(activity).lastRequestedPermission !== before }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), asked.requestedPermissions.toList())
        answerPermissionDialog(activity, grant)
        idleUntil { request.isDone }
        assertEquals(grant, fromPage { permissions.isPermissionGranted(permission) })
    }

    @Test
    fun eachPermissionRequestGetsItsOwnDialogAndAnswer() {
        // Denied first, then granted. Each request must get its own dialog and send its own event.
        requestRecordAudio(grant = false)
        assertEquals("window.dispatchEvent(new CustomEvent(\"permission_not_granted\", {detail: null}));", script())
        requestRecordAudio(grant = true)
        assertEquals("window.dispatchEvent(new CustomEvent(\"permission_granted\", {detail: null}));", script())
    }

    @Test
    fun availableAppUpdateIsFoundAndOpensTheImmediateUpdate() {
        val play = installFakeAppUpdate(application)
        play.setUpdateAvailable(2)
        // start() builds a new activity and view model after the fake update is installed, so they
        // see the available update.
        start()
        val appUpdate = bridge<AppUpdateInterface>("AppUpdateInterface")
        assertTrue(fromPage { appUpdate.checkAppUpdateAvailability() })
        // The request returns at once, leaving the page's bridge free while Play shows the update.
        fromPage { appUpdate.onAppUpdateRequest(true) }
        idleUntil { play.isImmediateFlowVisible }
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        var picked: List<Uri>? = null
        val params = FileInputParams("image/*")
        // A true return means the client has taken the callback and will call it.
        assertTrue(
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked = it.toList() }, params)
        )
        // The picker starts asynchronously, so the looper is idled until it appears.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://photos/1")
        // The chooser's own intent is passed, so the result reaches the launcher that asked for
        // it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        idleUntil { picked != null }
        assertEquals(listOf(file), picked)
    }

    @Test
    fun pushTokenReachesThePageOnceItHasLoaded() {
        // The token arrives before the page has reported that it finished loading.
        Robolectric.buildService(AppMessagingService::class.java).create().get().onNewToken("token-1")
        // About 500 ms of idling (50 × 10 ms) with nothing evaluated shows the token is held, not
        // dropped into the page early.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // Simulates the page finishing, which releases the held token.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idleUntil { "fcm_token" in script() }
        assertEquals(
            "window.dispatchEvent(new CustomEvent(\"fcm_token\", {detail: " +
                "{\"type\":\"com.cytero.buddy.WebEventData.FcmTokenData\",\"token\":\"token-1\"}}));",
            script()
        )
    }
}
