package com.cytero.system.utils

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Launches [contract] from the current activity and suspends until its result arrives. Each launch registers on the
 * activity's ActivityResultRegistry and unregisters once the result is in.
 */
class CoroutineActivityResultLauncher<I, O>(
    context: Context,
    private val contract: ActivityResultContract<I, O>,
) : CurrentActivityHolder by context.currentActivityHolder() {

    suspend fun launchAwait(input: I): O = withContext(Dispatchers.Main) {
        val registry = (activity as ComponentActivity).activityResultRegistry
        suspendCancellableCoroutine { continuation ->
            lateinit var launcher: ActivityResultLauncher<I>
            launcher = registry.register(UUID.randomUUID().toString(), contract) { result ->
                launcher.unregister()
                continuation.resume(result)
            }
            continuation.invokeOnCancellation { launcher.unregister() }
            launcher.launch(input)
        }
    }
}
