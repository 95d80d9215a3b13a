/*
 * Helpers that find the OffsetDispatcher for a view and run an offsets block in the lifecycle
 * scope of the view tree's lifecycle owner, waiting for window attach first if needed.
 */
package com.cytero.utils.ui.offset

import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

fun View.findViewTreeOffsetDispatcher() = ViewTreeOffsetDispatcher.get(this)

/**
 * view가 window에 attach된 이후, view의 lifecycleScope에서 화면 offset을 적용함.
 * attach 전이면 attach 시점까지 기다렸다가 적용함.
 */
fun View.applyScreenOffsets(block: suspend OffsetDispatcher.Offsets.() -> Unit) {
    // Layout editor previews skip this, so the block never runs there.
    if (isInEditMode) return

    if (ViewCompat.isAttachedToWindow(this)) {
        // Throws IllegalStateException when no LifecycleOwner is set on this view or its
        // ancestors.
        val lifecycleScope = findViewTreeLifecycleOwner()?.lifecycleScope
            ?: error("lifecycle not attached!")

        OffsetDispatcher.applyScreenOffsets(lifecycleScope, this, block)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The listener removes itself first, so the block runs only on the first attach
                // and not on later re-attaches.
                removeOnAttachStateChangeListener(this)

                val lifecycleScope = findViewTreeLifecycleOwner()?.lifecycleScope
                    ?: error("lifecycle not attached!")

                OffsetDispatcher.applyScreenOffsets(lifecycleScope, this@applyScreenOffsets, block)
            }

            override fun onViewDetachedFromWindow(view: View) {}
        })
    }
}
