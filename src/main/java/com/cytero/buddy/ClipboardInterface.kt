/*
 * Exposes a copyText call to WebView JavaScript that passes the text to a handler supplied by the
 * owner.
 */
package com.cytero.buddy

import android.webkit.JavascriptInterface

internal class ClipboardInterface(
    private val onHandleCopyText: (text: String) -> Unit
) {

    @JavascriptInterface
    fun copyText(text: String) {
        onHandleCopyText(text)
    }
}
