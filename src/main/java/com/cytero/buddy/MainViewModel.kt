/*
 * Builds the launch URL for a web page and bridges native services to that page through one stream
 * of WebEvent values. On creation it assembles the URL from install referrer params, fixed
 * platform params and the start extras. It also starts relaying billing purchase results as
 * Payment events. The page-facing methods either act directly or emit further events into the same
 * shared flow, and several of them block the calling thread with runBlocking until their suspend
 * call returns.
 */
package com.cytero.buddy

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.ktx.AppUpdateResult
import com.cytero.feature.appupdate.AppUpdateManager
import com.cytero.features.billing.BillingManager
import com.cytero.features.fcm.FcmTokenHolder
import com.cytero.system.clipboard.ClipboardManager
import com.cytero.system.install_referrer.InstallReferrerHolder
import com.cytero.system.permissions.PermissionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

class MainViewModel(
    private val appStartExtras: Map<String, String>,
    private val installReferrerHolder: InstallReferrerHolder,
    private val billingManager: BillingManager,
    private val fcmTokenHolder: FcmTokenHolder,
    private val clipboardManager: ClipboardManager,
    private val permissionManager: PermissionManager,
    private val appUpdateManager: AppUpdateManager
) : ViewModel() {

    /**
     * Stays null until buildUri finishes in init, so observers must treat null as not yet ready.
     */
    private val _url = MutableStateFlow<String?>(null)
    /**
     * With default settings there is no replay and no buffer. Emit suspends until every current
     * subscriber takes the value, and an event emitted with no collector is dropped.
     */
    private val _webEvent = MutableSharedFlow<WebEvent>()

    val url: StateFlow<String?> = _url.asStateFlow()
    val webEvent: SharedFlow<WebEvent> = _webEvent.asSharedFlow()

    /**
     * Holds the token collector started by the latest onPageLoaded so that the next call can
     * cancel it.
     */
    private var fcmTokenJob: Job? = null

    init {
        viewModelScope.launch {
            _url.value = buildUri().toString()
        }

        viewModelScope.launch {
            // A newer purchase result cancels the handling of the previous one if that handling is
            // still suspended in emit or consume.
            billingManager.purchasesFlow.collectLatest { payment ->
                val purchase = payment.second.getOrNull()
                if (purchase == null) {
                    _webEvent.emit(
                        WebEvent.Payment(
                            productId = payment.first,
                            status = WebEvent.Payment.Status.FAILED,
                            purchaseResult = null,
                            errorMessage = payment.second.exceptionOrNull()?.message
                        )
                    )
                    return@collectLatest
                }
                _webEvent.emit(
                    WebEvent.Payment(
                        productId = payment.first,
                        status = WebEvent.Payment.Status.SUCCESSFUL,
                        purchaseResult = purchase,
                        errorMessage = null
                    )
                )
                // Consumption failures are ignored
                runCatching { billingManager.consume(purchase.token) }
            }
        }
    }

    fun handleCopyText(text: String) {
        clipboardManager.sendTextToClipboard(text)
    }

    fun handlePayment(productId: String) {
        viewModelScope.launch {
            // Only a thrown error is reported here, as a FAILED event for this productId. A
            // success produces no event from this method and is reported only through
            // purchasesFlow in init.
            try {
                billingManager.purchaseByProductId(productId)
            } catch (e: Exception) {
                _webEvent.emit(
                    WebEvent.Payment(
                        productId = productId,
                        status = WebEvent.Payment.Status.FAILED,
                        purchaseResult = null,
                        errorMessage = e.message
                    )
                )
                e.printStackTrace()
            }
        }
    }

    fun isPermissionGranted(permission: String): Boolean {
        // Blocks the calling thread until the check completes.
        return runBlocking { permissionManager.check(permission) }
    }

    /**
     * Blocks the caller until the request completes, then emits Granted or NotGranted. Because
     * emit has no buffer, the call also waits for the page's subscribers.
     */
    fun requestPermission(permission: String) = runBlocking {
        permissionManager
            .request(permission)
            .let { isPermissionGranted ->
                when {
                    isPermissionGranted -> WebEvent.Permission.Granted
                    else -> WebEvent.Permission.NotGranted
                }

            }.let { _webEvent.emit(it) }
    }

    private suspend fun buildUri(): Uri {
        // A referrer lookup that throws is treated the same as having no referrer params.
        val referrerParams = runCatching { installReferrerHolder.getReferrerParams() }.getOrNull()

        // Combining the maps with plus keeps the later value for a repeated key. For example, an
        // extras entry of platform to ios replaces android, and an extras key overrides the same
        // referrer key.
        val fullParams = listOf(
            referrerParams ?: emptyMap(),
            mapOf(
                "platform" to "android",
                "version" to "9.1",
            ),
            appStartExtras,
        ).reduce { acc, map -> acc + map }

        return Uri.parse("https://app.example/chat")
            .buildUpon()
            .apply {
                // The merged map has unique keys, so each query parameter is appended exactly
                // once.
                fullParams.forEach { (key, value) ->
                    appendQueryParameter(key, value)
                }
            }
            .build()
    }

    fun onPageLoaded() {
        // A new load replaces the previous load's collector, so each token reaches the page once.
        fcmTokenJob?.cancel()
        fcmTokenJob = viewModelScope.launch {
            // Runs until viewModelScope is cancelled or the page loads again; a newer token
            // cancels a still-pending emit of the previous one.
            fcmTokenHolder.changes()
                .collectLatest {
                    _webEvent.emit(
                        WebEvent.FcmToken(it)
                    )
                }
        }
    }

    fun checkAppUpdateAvailability(): Boolean {
        // Blocks the calling thread until the availability check returns.
        return runBlocking { appUpdateManager.checkAppUpdateAvailability() }
    }

    fun onAppUpdateRequest(force: Boolean) {
        viewModelScope.launch {
            // The update flow runs here, not on the page's bridge thread, which returns at once. A
            // failure to start it is ignored; downloaded results need no handling here
            runCatching {
                // The force flag is passed straight to the update flow, and the collector suspends
                // until that flow completes or viewModelScope is cancelled.
                appUpdateManager.startAppUpdateFlow(force)
                    .filter { it is AppUpdateResult.Downloaded }
                    .collectLatest {
                    }
            }
        }
    }

}
