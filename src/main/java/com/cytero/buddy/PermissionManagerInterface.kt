/*
 * Lets WebView JavaScript check whether a permission is granted and request one, forwarding the
 * permission string to constructor lambdas.
 */
package com.cytero.buddy

import android.webkit.JavascriptInterface

internal class PermissionManagerInterface(
    private val isPermissionGranted: (permission: String) -> Boolean,
    private val requestPermission: (permission: String) -> Unit,
) {

    @JavascriptInterface
    fun isPermissionGranted(permission: String): Boolean {
        // This calls the lambda property, not this method, so there is no recursion.
        return isPermissionGranted.invoke(permission)
    }

    @JavascriptInterface
    fun requestPermission(permission: String) {
        requestPermission.invoke(permission)
    }
}
