/*
 * Extension helpers for MotionLayout that read and edit its constraint sets and drive transitions,
 * either by suspending until a transition completes or through a ValueAnimator that writes
 * progress. The await helper registers a one-shot listener and takes it off again on completion,
 * cancellation or timeout, so no listener outlives the call.
 */
package com.cytero.utils.ui

import android.animation.Animator
import android.animation.ValueAnimator
import androidx.annotation.IdRes
import androidx.annotation.IntRange
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.MotionLayout.TransitionListener
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.Constraint
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

/**
 * Built anew on every read by mapping each id in constraintSetIds through getConstraintSet.
 */
val MotionLayout.allConstraintSets: List<ConstraintSet>
    get() = constraintSetIds.map { getConstraintSet(it) }

/**
 * Fetches the set for stateId, lets block edit it, then passes it back through MotionLayout's own
 * updateState so the change is applied to that state.
 */
inline fun MotionLayout.updateState(@IdRes stateId: Int, block: ConstraintSet.() -> Unit) {
    getConstraintSet(stateId).let {
        block(it)
        updateState(stateId, it)
    }
}

/**
 * Runs block once per constraint set on the constraint with constraintId, so the same edit lands
 * in every state; with three sets, block runs three times.
 */
inline fun MotionLayout.updateConstraint(@IdRes constraintId: Int, block: Constraint.() -> Unit) {
    allConstraintSets.forEach {
        block(it.getConstraint(constraintId))
    }
}

/**
 * The transition is started before suspending, and the call returns only on onTransitionCompleted
 * or throws after the default timeout.
 */
suspend fun MotionLayout.transitionToEndAwait() {
    transitionToEnd()
    awaitTransitionComplete()
}

/**
 * Suspends until the next onTransitionCompleted; timeout is in milliseconds, 5000 by default.
 */
suspend fun MotionLayout.awaitTransitionComplete(
    @IntRange(from = 0) timeout: Long = 5000L
) {
    var listener: TransitionListener? = null
    try {
        withTimeout(timeout) {
            suspendCancellableCoroutine<Unit> {
                val completeListener = object : TransitionAdapter() {
                    override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
                        this@awaitTransitionComplete.removeTransitionListener(this)
                        it.resume(Unit)
                    }
                }
                it.invokeOnCancellation {
                    removeTransitionListener(completeListener)
                }
                this@awaitTransitionComplete.addTransitionListener(completeListener)
                // Held in the outer variable so the timeout handler below can still remove the
                // listener.
                listener = completeListener
            }
        }
    } catch (e: TimeoutCancellationException) {
        listener?.let {
            removeTransitionListener(it)
        }
        // The timeout is rethrown as a plain CancellationException carrying this message, with the
        // original exception as cause.
        throw CancellationException("Transition to state did not complete in timeout.", e)
    }
}

/**
 * Returns an unstarted animator whose value runs from 0 to 1 and is written to progress; the
 * transition is selected only when the animator starts, not when it is built, and the duration is
 * copied from that transition's duration in milliseconds.
 */
fun MotionLayout.createAnimator(transitionId: Int): Animator {
    return ValueAnimator.ofFloat(0f, 1f).apply {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                this@createAnimator.setTransition(transitionId)
            }

            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        addUpdateListener {
            this@createAnimator.progress = it.animatedValue as Float
        }
        duration = this@createAnimator.getTransition(transitionId).duration.toLong()
    }
}
