/*
 * Billing contract: launch a purchase by product id, consume a token, and observe results as a
 * flow; connection failures are declared on both calls.
 */
package com.cytero.features.billing

import kotlinx.coroutines.flow.Flow

interface BillingManager {
    data class Purchase(
        val token: String,
        val paymentCurrency: String?,
        val price: Long?
    )

    val purchasesFlow: Flow<Pair<String, Result<Purchase>>>

    @Throws(BillingException.ConnectionException::class)
    suspend fun purchaseByProductId(productId: String)

    @Throws(BillingException.ConnectionException::class)
    suspend fun consume(purchaseToken: String)
}
