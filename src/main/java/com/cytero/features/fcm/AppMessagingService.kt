/*
 * Receives Firebase messaging callbacks and saves each new registration token into the storage
 * registered under the FCM token qualifier. The service acts as its own LifecycleOwner by passing
 * onCreate, onStart and onDestroy to a ServiceLifecycleDispatcher before calling super. That gives
 * onNewToken a lifecycleScope for the suspending storage write, a scope that is cancelled once the
 * service is destroyed.
 */
package com.cytero.features.fcm

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessagingService
import com.cytero.system.storage.Storage
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

class AppMessagingService : FirebaseMessagingService(), LifecycleOwner {

    /**
     * Resolved lazily on first use, so fcmModule must be loaded in Koin before onNewToken runs.
     */
    private val tokenStorage by inject<Storage<String>>(named(FCM_TOKEN_STORAGE_QUALIFIER))

    private val lifecycleDispatcher = ServiceLifecycleDispatcher(this)

    override val lifecycle: Lifecycle
        get() = lifecycleDispatcher.lifecycle

    override fun onCreate() {
        lifecycleDispatcher.onServicePreSuperOnCreate()
        super.onCreate()
    }

    @Deprecated("Deprecated in Java")
    override fun onStart(intent: Intent?, startId: Int) {
        lifecycleDispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        lifecycleScope.launch {
            tokenStorage.update(token)
        }
    }

    override fun onDestroy() {
        lifecycleDispatcher.onServicePreSuperOnDestroy()
        super.onDestroy()
    }
}
