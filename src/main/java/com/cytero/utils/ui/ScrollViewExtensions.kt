/*
 * Keeps the focused child of a ScrollView in view. Global focus and layout listeners both
 * recompute scrollY from the focused view's position and share one Rect. They are removed when the
 * view tree's lifecycle is destroyed.
 */
package com.cytero.utils.ui

import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Automatically scrolls to the focused view, keeping its bottom [offset] pixels above the bottom edge
 */
fun ScrollView.autoScrollToFocusedWithOffset(offset: Int) {
    val localRect = Rect()
    // Throws IllegalStateException if the view has no view-tree lifecycle owner when this is
    // called.
    val lifecycle = findViewTreeLifecycleOwner()?.lifecycle
        ?: error("lifecycle not found!")
    val focusChangeListener =
        ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> updateScroll(localRect, offset) }
    val layoutChangeListener =
        ViewTreeObserver.OnGlobalLayoutListener { updateScroll(localRect, offset) }
    viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
    viewTreeObserver.addOnGlobalLayoutListener(layoutChangeListener)
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
            viewTreeObserver.removeOnGlobalLayoutListener(layoutChangeListener)
        }
    })
}

private fun ScrollView.updateScroll(localRect: Rect, offset: Int) {
    // Only a ViewGroup first child is handled; any other child, or no focused view, leaves the
    // scroll unchanged.
    val container =
        getChildAt(0) as? ViewGroup ?: return
    val focusedView = findFocus() ?: return
    // After being emptied, the rect is mapped by the offset call to the focused view's top-left in
    // the container's coordinates.
    localRect.setEmpty()
    container.offsetDescendantRectToMyCoords(focusedView, localRect)
    // Example: focused top 800, height 100, ScrollView height 600 and offset 50 give
    // 800+100-600+50=350; negative results clamp to 0.
    scrollY =
        (localRect.top + focusedView.measuredHeight - measuredHeight + offset).coerceAtLeast(0)
}
