/*
 * Suspends the calling coroutine until the animator reports its end, resuming it once through a
 * listener that removes itself.
 */
package com.cytero.utils.ui.animation

import android.animation.Animator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun Animator.awaitEnd(): Unit = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    addListener(
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) = Unit
            override fun onAnimationEnd(animator: Animator) {
                // Removed first, so a later run of the animator cannot resume this await again.
                removeListener(this)
                continuation.resume(Unit)
            }
            override fun onAnimationCancel(animator: Animator) = Unit
            override fun onAnimationStart(animator: Animator) = Unit
        }
    )
}
