/*
 * Hosts the web chat page. The view model is built from the launch intent's extras and supplies
 * both the page URL and a stream of WebEvents. The activity loads the first URL into a WebView and
 * turns each event into a script call on the page. The page calls back through five JavaScript
 * bridges, registered by name; all except EventsInterface route into the view model. Page-finished
 * notices also go to the view model, which decides when events may flow.
 */
package com.cytero.buddy

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.StringFormat
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Shows the chat page of [MainViewModel] in a WebView, gives the page's JavaScript its bridges and sends each
 * [WebEvent] to the page as a DOM CustomEvent named by the event, with its data as `detail`.
 */
class MainActivity : ComponentActivity() {

    /**
     * Each extra is read with getString, so a non-String extra becomes a null value, which
     * appModule then drops. With no extras an empty map is passed, because appModule throws when
     * the Map parameter is missing.
     */
    private val viewModel: MainViewModel by viewModel {
        val extras = intent.extras
        parametersOf(extras?.keySet()?.associateWith { extras.getString(it) } ?: emptyMap<String, String?>())
    }
    /**
     * Resolved lazily by Koin, on the first event that carries data.
     */
    private val stringFormat: StringFormat by inject()

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // Without JavaScript the page can neither run nor reach the bridges.
        webView.settings.javaScriptEnabled = true
        // The chrome client gets lifecycleScope, so coroutines it launches are cancelled when the
        // activity is destroyed.
        webView.webChromeClient = AppWebChromeClient(this, lifecycleScope)
        webView.webViewClient = object : WebViewClient() {
            // Tells the view model the page is ready. MainActivityTest shows that an FCM token is
            // held back until this call.
            override fun onPageFinished(view: WebView, url: String?) {
                viewModel.onPageLoaded()
            }
        }
        // Each object is exposed to the page's script as window.<name>, so these name strings must
        // match what the page uses.
        webView.addJavascriptInterface(
            AppUpdateInterface(viewModel::checkAppUpdateAvailability) { viewModel.onAppUpdateRequest(it) },
            "AppUpdateInterface"
        )
        webView.addJavascriptInterface(ClipboardInterface(viewModel::handleCopyText), "ClipboardInterface")
        // The analytics bridge gets the SDK singletons directly and does not pass through the view
        // model.
        webView.addJavascriptInterface(
            EventsInterface(this, AppsFlyerLib.getInstance(), FirebaseAnalytics.getInstance(this), Amplitude.getInstance()),
            "EventsInterface"
        )
        webView.addJavascriptInterface(PaymentHandlerInterface(viewModel::handlePayment), "PaymentHandlerInterface")
        webView.addJavascriptInterface(
            PermissionManagerInterface(viewModel::isPermissionGranted) { viewModel.requestPermission(it) },
            "PermissionManagerInterface"
        )

        // first() takes only the first non-null URL, so the page is loaded once and later URL
        // values are ignored.
        lifecycleScope.launch {
            webView.loadUrl(viewModel.url.filterNotNull().first())
        }
        // Collects for as long as lifecycleScope lives; it runs on the main thread, where
        // evaluateJavascript is called.
        lifecycleScope.launch {
            viewModel.webEvent.collect { event ->
                val detail = event.data?.let { stringFormat.encodeToString(WebEventData.serializer(), it) } ?: "null"
                // quote makes the name a JS string literal, and detail is raw JSON or the literal
                // null, so the page receives an object. For example, FcmToken("t") gives new
                // CustomEvent("fcm_token", {detail: {"type":"…FcmTokenData","token":"t"}}).
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event.name)}, {detail: $detail}));",
                    null
                )
            }
        }
    }
}
