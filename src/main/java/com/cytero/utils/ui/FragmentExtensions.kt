/*
 * Ties code to fragment lifecycle events and to the soft keyboard hiding, either by callback or by
 * suspending. Each observer removes itself after its first event, so every block runs once.
 */
package com.cytero.utils.ui

import androidx.annotation.MainThread
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.internal.ViewUtils
import com.cytero.utils.ui.window.isKeyboardVisible
import com.cytero.utils.ui.window.toCompat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

@MainThread
suspend fun Fragment.awaitOnCreate() = suspendCancellableCoroutine { continuation ->
    if (lifecycle.currentState == Lifecycle.State.RESUMED) {
        continuation.resume(Unit)
    } else {
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                continuation.resume(Unit)
            }
        }
        // Registered before the observer, so a cancelled call leaves no observer behind.
        continuation.invokeOnCancellation { lifecycle.removeObserver(observer) }
        lifecycle.addObserver(observer)
    }
}

fun Fragment.doOnCreate(block: () -> Unit) {
    // A lifecycle registry replays past events to a new observer, so a fragment that is already
    // created runs block at once.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            lifecycle.removeObserver(this)

            block()
        }
    })
}

fun Fragment.doOnDestroy(block: () -> Unit) {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            lifecycle.removeObserver(this)

            block()
        }
    })
}

fun Fragment.doOnHideKeyboard(onHide: () -> Unit) {
    val view = ViewUtils.getContentView(requireView())

    // Without a content view or a visible keyboard, onHide runs at once.
    if (view != null && view.rootWindowInsets.toCompat().isKeyboardVisible) {
        view.doOnApplyWindowInsets {
            allowNextDispatch = true

            // Waits until the keyboard is gone and its animation has finished, then clears both
            // inset callbacks so onHide runs only once.
            if (!isKeyboardVisible && !isKeyboardAnimationRunning) {
                ViewCompat.setWindowInsetsAnimationCallback(view, null)
                ViewCompat.setOnApplyWindowInsetsListener(view, null)

                onHide()
            }
        }
    } else {
        onHide()
    }
}

/**
 * This wait cannot be cancelled and stays pending until the keyboard hides.
 */
suspend fun Fragment.onHideKeyboardAwait() = suspendCoroutine { continuation ->
    doOnHideKeyboard { continuation.resume(Unit) }
}
