/*
 * Lets WebView JavaScript check for and request an app update, forwarding each call to a
 * constructor lambda.
 */
package com.cytero.buddy

import android.webkit.JavascriptInterface

internal class AppUpdateInterface(
    private val checkAppUpdateAvailability: () -> Boolean,
    private val onAppUpdateRequest: (force: Boolean) -> Unit,
) {

    @JavascriptInterface
    fun checkAppUpdateAvailability(): Boolean {
        // This names the lambda property, not this method, so the call does not recurse.
        return checkAppUpdateAvailability.invoke()
    }

    @JavascriptInterface
    fun onAppUpdateRequest(force: Boolean) {
        onAppUpdateRequest.invoke(force)
    }
}
