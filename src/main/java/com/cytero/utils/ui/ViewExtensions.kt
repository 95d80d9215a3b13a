/*
 * Kotlin extensions for Android views and view groups. They cover window bounds, resume checks,
 * focus and keyboard, theme backgrounds, visibility, inflation and padding edits. The two suspend
 * helpers resume the caller at once if the view is already laid out or attached, and otherwise
 * wait for a one-shot listener. doOnVisibleForUserChanged links attach state to the view-tree
 * lifecycle, so resume and pause events are only watched while the view is attached.
 */
package com.cytero.utils.ui

import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.annotation.AttrRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.google.android.material.internal.ViewUtils
import com.cytero.utils.ui.window.WindowInsetsHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Copies the bounds of this view in window to the given [Rect].
 *
 * @throws IllegalArgumentException when view is not laid out or not attached to window
 */
fun View.copyBoundsInWindow(rect: Rect) {
    require(isLaidOut && isAttachedToWindow) {
        "Can not copy bounds as view is not laid out or attached to window"
    }
    // Bounds start at the origin with the view's size and are then shifted by its window position.
    // For example, a 100x40 view at (20, 300) gives (20, 300, 120, 340).
    rect.set(0, 0, width, height)
    getLocationInWindow(tmpLocationInWindow)
    rect.offset(tmpLocationInWindow[0], tmpLocationInWindow[1])
}
/**
 * A single array is shared by every call and overwritten each time, rather than allocated per
 * call.
 */
private val tmpLocationInWindow = IntArray(2)

/**
 * If no lifecycle owner is found in the view tree, this is false.
 */
inline val View.isResumed
    get() = findViewTreeLifecycleOwner()?.lifecycle?.currentState == Lifecycle.State.RESUMED

inline fun View.doOnApplyWindowInsets(
    handleAnimation: Boolean = true,
    noinline block: WindowInsetsHelper.WindowInsetsHolder.() -> Unit,
) {
    WindowInsetsHelper.doOnApplyWindowInsets(this, handleAnimation, block)
}

fun View.clearFocusAndHideKeyboard() {
    clearFocus()
    // If the InputMethodManager service is unavailable, focus is still cleared but the keyboard is
    // not hidden.
    ContextCompat.getSystemService(context, InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
}

fun View.requestFocusAndShowKeyboard() {
    ViewUtils.requestFocusAndShowKeyboard(this)
    // Focus is requested a second time, 200 ms after the ViewUtils call.
    postDelayed({
        requestFocus()
    }, 200)
}

fun View.setBackgroundByAttr(@AttrRes attrRes: Int) {
    setBackgroundResource(context.resolveThemeAttr(attrRes).resourceId)
}

inline fun View.toggle(isVisible: Boolean) {
    // Hiding uses GONE rather than INVISIBLE, so the hidden view takes no layout space.
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

inline fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToParent: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToParent)
}

/**
 * Wait until this view is laid out.
 */
suspend fun View.layoutAwait() = suspendCoroutine<Unit> { c ->
    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
        c.resume(Unit)
    } else {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // The listener removes itself before resuming, because resuming a suspendCoroutine
                // continuation twice throws IllegalStateException.
                view.removeOnLayoutChangeListener(this)
                c.resume(Unit)
            }
        })
    }
}

/**
 * Wait until this view is attached to window.
 */
suspend fun View.attachAwait() = suspendCoroutine<Unit> { c ->
    if (ViewCompat.isAttachedToWindow(this)) {
        c.resume(Unit)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The listener removes itself so the continuation is resumed only once.
                removeOnAttachStateChangeListener(this)
                c.resume(Unit)
            }

            // Detach events are ignored, so the coroutine keeps waiting for a later attach.
            override fun onViewDetachedFromWindow(view: View) {
            }
        })
    }
}

/**
 * Reports whether the view is visible for user, taking into consideration attach state and resume state.
 */
fun View.doOnVisibleForUserChanged(onVisibleForUserChange: (Boolean) -> Unit) {
    val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // On resume, getGlobalVisibleRect reports whether any part of the view is on screen,
            // so a resumed but clipped view reports false.
            onVisibleForUserChange(getGlobalVisibleRect(Rect()))
        }

        override fun onPause(owner: LifecycleOwner) {
            onVisibleForUserChange(false)
        }
    }

    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The lifecycle replays events up to its current state to a new observer, so attaching
            // while RESUMED triggers onResume right away.
            findViewTreeLifecycleOwner()?.lifecycle?.addObserver(lifecycleObserver)
        }

        override fun onViewDetachedFromWindow(v: View) {
            findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(lifecycleObserver)
        }
    }

    addOnAttachStateChangeListener(attachListener)

    // A listener added after the view is attached gets no callback for that attach, so the attach
    // handling is run here by hand.
    if (isAttachedToWindow) {
        attachListener.onViewAttachedToWindow(this)
    }
}

fun View.shakeAnimation(offset: Float = 30f, duration: Long = 600, steps: Int = 3, offsetRegress: Float = 0.7f) {
    // With the defaults, the offsets are 0, 30, -30, 21, -21, 14.7, -14.7, 0. The shake starts and
    // ends at rest.
    val offsetList = mutableListOf(0f)
    var currentOffset = offset
    repeat(steps) {
        offsetList.add(currentOffset)
        offsetList.add(-currentOffset)
        currentOffset *= offsetRegress
    }
    offsetList.add(0f)
    ValueAnimator.ofFloat(*offsetList.toFloatArray()).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
        // The animator was built with ofFloat, so animatedValue is always a Float.
        addUpdateListener { translationX = it.animatedValue as Float }
    }.start()
}

inline fun View.updatePaddings(block: Rect.() -> Unit) {
    // The block edits a Rect holding the current left, top, right and bottom padding. For example,
    // { top += 8 } adds 8 to the top padding only.
    val rect = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom).apply(block)
    setPadding(rect.left, rect.top, rect.right, rect.bottom)
}
