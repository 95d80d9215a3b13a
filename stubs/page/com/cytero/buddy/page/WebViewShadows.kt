// Stand-in for the parts of Android's WebView that Robolectric leaves out: the parameters that a page's file input
// hands to the chooser, the WebView provider's parsing of a chooser's result (registered for every run in
// src/test/resources/robolectric.properties), and a WebView that prints what the app loads in it and each script it
// sends to the page (used by the page stand-in).
package com.cytero.buddy.page

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * What a page's `<input type="file" accept="[type]">` asks the chooser for.
 */
class FileInputParams(private val type: String) : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(type)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
}

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * The picked file of a chooser that ended with RESULT_OK, or null when nothing was picked.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        println("page <- loaded $url")
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        println("page <- script $script")
        super.evaluateJavascript(script, callback)
    }
}
