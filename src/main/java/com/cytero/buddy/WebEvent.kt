/*
 * Each event pairs a wire name with an optional payload, and every subclass builds both from its
 * constructor arguments.
 */
package com.cytero.buddy

import com.cytero.features.billing.BillingManager

sealed class WebEvent(val name: String, val data: WebEventData? = null) {
  class FcmToken(token: String) : WebEvent(name = "fcm_token", data = WebEventData.FcmTokenData(token))
  /**
   * The name embeds the product and status, so productId "pro" with FAILED gives
   * "product_pro_status_failed"; currency and amount are null when purchaseResult is null.
   */
  class Payment(
    productId: String,
    status: Status,
    purchaseResult: BillingManager.Purchase?,
    errorMessage: String?
  ) : WebEvent(
    name = "product_${productId}_status_${status.value}",
    data = WebEventData.PaymentData(
      paymentCurrency = purchaseResult?.paymentCurrency,
      paymentAmount = purchaseResult?.price,
      errorMessage = errorMessage
    )
  ) {
    enum class Status(val value: String) {
      SUCCESSFUL("successful"),
      FAILED("failed")
    }
  }

  /**
   * Permission events carry only a name and no payload.
   */
  sealed class Permission(status: String) : WebEvent(name = "permission_$status") {
    object Granted : Permission("granted")
    object NotGranted : Permission("not_granted")
  }
}
