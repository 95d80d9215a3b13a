/*
 * Lets WebView JavaScript start a payment by passing a product id to a handler supplied by the
 * owner.
 */
package com.cytero.buddy

import android.webkit.JavascriptInterface

internal class PaymentHandlerInterface(
    private val onHandlePayment: (productId: String) -> Unit
) {

    @JavascriptInterface
    fun handlePayment(productId: String) {
        onHandlePayment(productId)
    }
}
