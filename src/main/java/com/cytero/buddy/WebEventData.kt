/*
 * Payload types for WebEvent; the sealed serializable hierarchy lets kotlinx.serialization encode
 * each subclass when serialized as the base type.
 */
package com.cytero.buddy

import kotlinx.serialization.Serializable

@Serializable
sealed class WebEventData {
  @Serializable
  data class FcmTokenData(val token: String) : WebEventData()

  @Serializable
  data class PaymentData(
    val paymentCurrency: String?,
    val paymentAmount: Long?,
    val errorMessage: String?
  ) : WebEventData()
}
