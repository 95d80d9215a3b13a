/*
 * Tests MainViewModel directly, with fakes for the referrer and billing and Koin's bindings for
 * the other managers. One test checks how URL parameters from the launch extras, the app's
 * platform and version, and the install referrer are merged. The other feeds purchase results into
 * the billing flow and checks which tokens are consumed and which events the page would receive.
 */
package com.cytero.buddy

import android.net.Uri
import android.os.Looper
import com.cytero.features.billing.BillingException
import com.cytero.features.billing.BillingManager
import com.cytero.features.fcm.FcmTokenHolder
import com.cytero.system.install_referrer.InstallReferrerHolder
import com.cytero.system.storage.impl.InMemoryStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private val billing = object : BillingManager {
        // One slot of extra buffer lets tryEmit hand a value to the collector without suspending.
        override val purchasesFlow = MutableSharedFlow<Pair<String, Result<BillingManager.Purchase>>>(extraBufferCapacity = 1)
        val consumed = mutableListOf<String>()
        override suspend fun purchaseByProductId(productId: String) = Unit
        override suspend fun consume(purchaseToken: String) {
            consumed += purchaseToken
        }
    }

    /**
     * Uses the Koin that the Robolectric application started. The looper is idled after
     * construction, so work posted then has run before url is read.
     */
    private fun viewModel(referrer: Map<String, String>, extras: Map<String, String>) = with(GlobalContext.get()) {
        MainViewModel(
            appStartExtras = extras,
            installReferrerHolder = object : InstallReferrerHolder {
                override suspend fun getReferrerParams() = referrer
            },
            billingManager = billing,
            fcmTokenHolder = FcmTokenHolder(InMemoryStorage()),
            clipboardManager = get(),
            permissionManager = get(),
            appUpdateManager = get(),
        ).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun urlTakesExtrasOverPlatformAndVersionOverReferrer() {
        // Extras win over the referrer ("tv" over "web"), the app's version replaces the
        // referrer's "1", and other referrer keys such as campaign pass through.
        val url = Uri.parse(
            viewModel(
                referrer = mapOf("version" to "1", "platform" to "web", "campaign" to "spring"),
                extras = mapOf("platform" to "tv"),
            ).url.value
        )
        assertEquals("tv", url.getQueryParameter("platform"))
        assertEquals("9.1", url.getQueryParameter("version"))
        assertEquals("spring", url.getQueryParameter("campaign"))
    }

    @Test
    fun onlyASuccessfulPurchaseIsConsumed() {
        val viewModel = viewModel(emptyMap(), emptyMap())
        val events = mutableListOf<WebEvent>()
        // Main.immediate starts collecting at once, so no event emitted below is missed.
        CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.webEvent.collect { events += it } }

        // A failure consumes nothing but still yields a failed event carrying the exception's
        // message.
        billing.purchasesFlow.tryEmit("coins" to Result.failure(BillingException.ConnectionException()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), billing.consumed)

        // The price 990000 passes through unchanged as paymentAmount.
        billing.purchasesFlow.tryEmit("coins" to Result.success(BillingManager.Purchase("token", "USD", 990000)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("token"), billing.consumed)
        assertEquals(listOf("product_coins_status_failed", "product_coins_status_successful"), events.map { it.name })
        assertEquals(WebEventData.PaymentData(null, null, "Connection exception"), events[0].data)
        assertEquals(WebEventData.PaymentData("USD", 990000, null), events[1].data)
    }
}
