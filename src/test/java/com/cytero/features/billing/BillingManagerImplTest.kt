/*
 * Calls the Play Billing callback on BillingManagerImpl directly and reads what it emits on
 * purchasesFlow. Reflection builds a ProductDetails and marks it as launched, standing in for a
 * real purchase flow. Each answer runs in runBlocking with a five-second timeout, so a missing
 * emission fails the test instead of hanging it.
 */
package com.cytero.features.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingManagerImplTest {

    private val billing = BillingManagerImpl(RuntimeEnvironment.getApplication())

    /**
     * Play answers for "coins" after the test's own call stands the product as launched: no purchase happens here
     * otherwise.
     */
    private fun answer(code: Int, purchaseState: Int): Pair<String, Result<BillingManager.Purchase>> = runBlocking {
        // ProductDetails has no public constructor. Its private String constructor parses the
        // JSON, here a one-time "coins" product priced at 990000 micros in USD.
        val product = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }
            .newInstance(
                """{"productId":"coins","type":"inapp","title":"Coins","name":"Coins","description":"",
                "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$0.99"}}"""
            )
        // launchedBillingProducts is private, so it is filled by reflection; the purchase in the
        // callback is matched against this entry.
        @Suppress("UNCHECKED_CAST")
        (BillingManagerImpl::class.java.getDeclaredField("launchedBillingProducts")
            .apply { isAccessible = true }.get(billing) as MutableList<ProductDetails>).add(product)
        // UNDISPATCHED subscribes to purchasesFlow before onPurchasesUpdated runs, so the emission
        // is not missed.
        val outcome = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { billing.purchasesFlow.first() } }
        // The Purchase's second argument is its signature, left empty.
        billing.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(code).setDebugMessage("debug").build(),
            mutableListOf(Purchase("""{"productId":"coins","purchaseState":$purchaseState,"purchaseToken":"token"}""", ""))
        )
        outcome.await()
    }

    @Test
    fun purchasedProductGivesItsTokenAndPrice() {
        assertEquals("coins" to Result.success(BillingManager.Purchase("token", "USD", 990000)), answer(BillingResponseCode.OK, 0))
    }

    @Test
    fun failedOrPendingPurchaseGivesTheFailure() {
        // USER_CANCELED gives a GoogleException whose message joins the response code and the
        // debug message.
        val canceled = answer(BillingResponseCode.USER_CANCELED, 0).second.exceptionOrNull()
        assertEquals("internal code = 1, debug message = debug", (canceled as BillingException.GoogleException).message)
        // purchaseState 4 is a pending purchase.
        assertTrue(answer(BillingResponseCode.OK, 4).second.exceptionOrNull() is BillingException.UnknownException)
    }
}
