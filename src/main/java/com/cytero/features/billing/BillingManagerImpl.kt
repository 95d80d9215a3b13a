/*
 * Buys and consumes one-time in-app products through the Play Billing client and reports each
 * purchase outcome on a shared flow. A purchase connects if needed, queries the product's details,
 * launches the billing flow on the current activity and records the product as pending. The client
 * later calls onPurchasesUpdated, which matches each pending product against the returned
 * purchases. It then emits a success or failure keyed by product id and drops that product from
 * the pending list, which is the only state shared between launch and callback.
 */
package com.cytero.features.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.cytero.system.utils.CurrentActivityHolder
import com.cytero.system.utils.currentActivityHolder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Receives purchase updates as the client's listener and gets the activity for the billing flow
 * from the delegated holder.
 */
internal class BillingManagerImpl(private val context: Context) :
    BillingManager,
    PurchasesUpdatedListener,
    CurrentActivityHolder by context.currentActivityHolder() {

    /**
     * Each emission pairs a product id with its outcome; with the default replay of zero, an
     * emission made while nobody collects is lost.
     */
    override val purchasesFlow =
        MutableSharedFlow<Pair<String, Result<BillingManager.Purchase>>>()

    /**
     * Products whose billing flow launched without error and that still await an outcome; the same
     * product can appear more than once.
     */
    private val launchedBillingProducts = mutableListOf<ProductDetails>()

    private val client = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    override suspend fun purchaseByProductId(productId: String) {
        connectIfNeeded()
        val productDetails = getProductDetails(productId)
        launchBillingProduct(productDetails)
    }

    override suspend fun consume(purchaseToken: String) {
        connectIfNeeded()
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        client.consumePurchase(params)
    }

    /**
     * Failed setup resumes with the GoogleException from checkError, while a disconnect resumes
     * normally, so the state check afterwards turns a disconnect into ConnectionException.
     */
    private suspend fun connectIfNeeded() = when(client.connectionState) {
        BillingClient.ConnectionState.CONNECTED -> Unit
        else -> suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // The listener stays registered, so a disconnect can arrive after setup already resumed
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    continuation.resumeWith(runCatching {
                        checkError(result)
                    })
                }
            })
            // Cancelling the waiting coroutine also ends the connection attempt.
            continuation.invokeOnCancellation {
                client.endConnection()
            }
        }.also {
            if (client.connectionState != BillingClient.ConnectionState.CONNECTED) {
                throw BillingException.ConnectionException()
            }
        }
    }

    private suspend fun getProductDetails(productId: String): ProductDetails {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ))
            .build()

        // The response code is checked before the list is read; a null or empty list becomes
        // IllegalStateException, and only the first entry is used.
        return withContext(Dispatchers.IO) {
            val result = client.queryProductDetails(params)
            checkError(result.billingResult)
            result
        }.productDetailsList?.firstOrNull()
            ?: error("productDetailsList is empty!")
    }

    private fun launchBillingProduct(productDetails: ProductDetails) {
        val productDetailsParams = BillingFlowParams.ProductDetailsParams
            .newBuilder()
            .setProductDetails(productDetails)
            .build()
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        // The product is recorded only after an OK response, so a launch that fails throws here
        // and never gets an outcome on the flow.
        val result = client.launchBillingFlow(activity, params)
        checkError(result)
        launchedBillingProducts.add(productDetails)
    }

    /**
     * Any non-OK code, including a user cancel, becomes GoogleException carrying the code and
     * debug message.
     */
    private fun checkError(result: BillingResult) {
        when {
            result.responseCode == BillingClient.BillingResponseCode.OK -> return
            else -> throw BillingException.GoogleException(result.responseCode, result.debugMessage)
        }
    }

    /**
     * A non-OK result gives every pending product the same GoogleException failure.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Every launched product gets an outcome for this update and is then forgotten
        launchedBillingProducts.distinct().forEach { productDetails ->
            val outcome = runCatching {
                checkError(result)
                val purchase = purchases
                    ?.find { it.products.contains(productDetails.productId) }
                // A purchase that is missing or not yet PURCHASED, such as a pending one, becomes
                // UnknownException for that product.
                if (purchase == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    throw BillingException.UnknownException(
                        "Internal error: didn't find matching product.\n" +
                                "Product = $productDetails;\n" +
                                "purchase = $purchase."
                    )
                }
                // The currency and micros price are null when the product has no one-time offer
                // details.
                BillingManager.Purchase(
                    purchase.purchaseToken,
                    productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode,
                    productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros
                )
            }
            // Emitting can suspend, so removal and emission run in a coroutine rather than in the
            // callback itself.
            GlobalScope.launch {
                launchedBillingProducts.remove(productDetails)
                purchasesFlow.emit(productDetails.productId to outcome)
            }
        }
    }
}
