/*
 * Works out how far a view's content should sit from the screen's top and bottom edges, passing
 * the result down the view tree. On creation it starts one main-thread job. The job takes the
 * offsets of the nearest ancestor dispatcher, or starts fresh from the window insets. It lets the
 * block adjust them, then stores the summed top and bottom. Children wait on that result through
 * offsetsAwait, so an ancestor's job must finish before a child's can continue.
 */
package com.cytero.utils.ui.offset

import android.graphics.Rect
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.cytero.utils.ui.attachAwait
import com.cytero.utils.ui.window.navigationBarHeight
import com.cytero.utils.ui.window.statusBarHeight
import com.cytero.utils.ui.window.systemBars
import com.cytero.utils.ui.window.toCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A helper class that handle notifying whenever the
 * available offset is applied.
 * */
class OffsetDispatcher(
    scope: CoroutineScope,
    view: View,
    initBlock: suspend (offsets: Offsets) -> Unit
) {
    data class Offsets(
        val screenOffsets: Rect,
        val windowInsets: WindowInsetsCompat,
        var offsetTop: Int = 0,
        var offsetBottom: Int = 0
    ) {
        val systemBars get() = windowInsets.systemBars
        val statusBarHeight get() = windowInsets.statusBarHeight
        val navigationBarHeight get() = windowInsets.navigationBarHeight
    }

    internal var offsets: Offsets? = null
    /**
     * Runs once, on the main thread, which owns the view. It waits for attachment first, because the
     * parent lookup and rootWindowInsets both need an attached view.
     */
    private val initJob = scope.launch(Dispatchers.Main) {
        view.attachAwait()

        val parentOffsets = (view.parent as? View)
            ?.findViewTreeOffsetDispatcher()?.offsetsAwait()
        // copy() gives a new Offsets whose offsetTop and offsetBottom the block can change without
        // touching the parent's object, though the screenOffsets Rect instance is shared.
        val currentOffsets = parentOffsets?.copy() ?: Offsets(
            Rect(), view.rootWindowInsets.toCompat()
        )

        initBlock(currentOffsets)

        val (_, windowInsets) = currentOffsets
        // Offsets add up down the tree: a parent top of 24 plus an offsetTop of 56 set by the
        // block gives 80 for this view's children, and the stored offsetTop and offsetBottom go
        // back to 0.
        val t = currentOffsets.screenOffsets.top + currentOffsets.offsetTop
        val b = currentOffsets.screenOffsets.bottom + currentOffsets.offsetBottom

        offsets = Offsets(
            Rect(0, t, 0, b),
            windowInsets
        )
    }

    companion object {
        fun applyScreenOffsets(
            scope: CoroutineScope,
            view: View,
            block: suspend Offsets.() -> Unit
        ) = ViewTreeOffsetDispatcher.set(view, OffsetDispatcher(scope, view, block))
    }

    internal suspend fun offsetsAwait(): Offsets {
        initJob.join()
        // offsets is only assigned at the end of the job, so if the job was cancelled or the block
        // threw, this fails instead of returning.
        return offsets ?: error("offsets not set!")
    }
}
