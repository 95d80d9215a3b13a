package com.cytero.utils.ui.window

import android.graphics.Rect
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {

    /**
     * Register a callback to be invoked when valid [WindowInsets] have been dispatched to
     * this view.
     *
     * @param handleAnimation indicates if inset animations (e.g. the keyboard) are tracked too
     * @param block callback to be invoked when inset dispatched to this view
     */
    fun doOnApplyWindowInsets(
        view: View,
        handleAnimation: Boolean,
        block: WindowInsetsHolder.() -> Unit
    ) {
        // Create a snapshot of padding views `padding[Top|Bottom|Right|Left]` attributes
        val initialPadding = Rect(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
        var isAnimRunning = false

        var result: WindowInsetsHolder? = null

        // Listen to keyboard animation if asked to
        if (handleAnimation) {
            ViewCompat.setWindowInsetsAnimationCallback(
                view,
                object :
                    WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

                    override fun onPrepare(
                        animation: WindowInsetsAnimationCompat
                    ) {
                        // Set before setInsets so the block invoked there already sees the new
                        // animation and its start snapshot.
                        result?.currentAnimation = animation
                        // Before any insets have been dispatched the holder is still null, so
                        // nothing is set and the block is not called.
                        result = setInsets(result, initialPadding, block)
                        isAnimRunning = true
                    }

                    override fun onStart(
                        animation: WindowInsetsAnimationCompat,
                        bounds: WindowInsetsAnimationCompat.BoundsCompat
                    ): WindowInsetsAnimationCompat.BoundsCompat {
                        isAnimRunning = true
                        return super.onStart(animation, bounds)
                    }

                    override fun onProgress(
                        insets: WindowInsetsCompat,
                        runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                    ): WindowInsetsCompat {
                        result = setInsets(
                            result,
                            initialPadding,
                            block,
                            insets,
                            runningAnimations
                        )
                        return result?.returnInsets ?: WindowInsetsCompat.CONSUMED
                    }

                    override fun onEnd(animation: WindowInsetsAnimationCompat) {
                        // Clearing the animation here makes isKeyboardAnimationEnd true for the
                        // block call below.
                        result?.currentAnimation = null
                        result = setInsets(result, initialPadding, block)
                        isAnimRunning = false
                    }
                }
            )
        }

        // Consume insets
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            if (!isAnimRunning) {
                // While an inset animation runs, onProgress drives the holder, so dispatches
                // arriving mid-animation are ignored and never jump the values to their final
                // state.
                result = setInsets(result, initialPadding, block, insets)
            }
            // Children get nothing unless the block set allowNextDispatch.
            result?.returnInsets ?: WindowInsetsCompat.CONSUMED
        }

        if (ViewCompat.isAttachedToWindow(view)) {
            // We're already attached, just request as normal
            view.requestApplyInsets()
        } else {
            // We're not attached to the hierarchy, add a listener to
            // request when we are
            view.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // Removed first so insets are requested only on the first attach.
                        v.removeOnAttachStateChangeListener(this)
                        v.requestApplyInsets()
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                }
            )
        }
    }

    /**
     * Helper method to reduce code duplication
     */
    private fun setInsets(
        result: WindowInsetsHolder?,
        padding: Rect,
        block: WindowInsetsHolder.() -> Unit,
        insets: WindowInsetsCompat? = null,
        runningAnimations: List<WindowInsetsAnimationCompat>? = null
    ): WindowInsetsHolder? = if (result != null) {
        insets?.let { result.insets = it }
        // Reset to empty whenever no list is passed, so keyboardAnimationFraction reads 0 outside
        // onProgress.
        result.runningAnimations = runningAnimations ?: emptyList()
        result
    } else {
        // With no holder and no insets this yields null and the block is skipped.
        insets?.let {
            return@let WindowInsetsHolder(
                padding,
                insets,
                runningAnimations ?: emptyList()
            )
        }
    }?.apply { block(this) }


    data class WindowInsetsHolder(
        val initialPadding: Rect,
        internal var insets: WindowInsetsCompat,
        internal var runningAnimations: List<WindowInsetsAnimationCompat> = emptyList(),
    ) {

        var allowNextDispatch = false

        // Keyboard animation tracking
        internal var currentAnimation: WindowInsetsAnimationCompat? = null
            set(value) {
                // Snapshots the insets held when the animation is set, so isKeyboardOpening can
                // compare start and current keyboard heights.
                startAnimationInsets = if (value == null) null else insets
                // True only on the change from a tracked animation to none, so the block called
                // from onEnd sees it once; the next assignment of a non-null animation clears it.
                isKeyboardAnimationEnd = field != null && value == null
                field = value
            }

        // True right after the tracked inset animation has ended
        var isKeyboardAnimationEnd = false
            internal set

        private var startAnimationInsets: WindowInsetsCompat? = null

        /**
         * The insets are consumed unless [allowNextDispatch] is set, in which case
         * they are passed on.
         */
        internal val returnInsets: WindowInsetsCompat
            get() = if (allowNextDispatch) {
                insets
            } else {
                WindowInsetsCompat.CONSUMED
            }

        val systemBars: Insets get() = insets.systemBars
        val statusBarHeight: Int get() = insets.statusBarHeight

        val keyboardHeight: Int
            get() = insets.keyboardHeight

        val navigationBarHeight: Int
            get() = insets.navigationBarHeight

        val isKeyboardVisible: Boolean get() = insets.isKeyboardVisible

        val isKeyboardAnimationRunning: Boolean
            get() {
                val current = currentAnimation
                // Only an ime-only animation counts; other inset types are ignored.
                return current != null && current.typeMask == WindowInsetsCompat.Type.ime()
            }

        /**
         * Make sure to call this function with [WindowInsetsAnimationCompat.Callback.onEnd]
         * when ime animation type is open
         *
         * True if keyboard is opening. False if otherwise.
         */
        fun isKeyboardOpening(): Boolean {
            // Another inset type's animation is not the keyboard opening.
            if (currentAnimation != null && !isKeyboardAnimationRunning) return false
            // For example, a keyboard height of 0 at the start and 300 now means opening; with no
            // snapshot it falls back to current visibility.
            return startAnimationInsets?.let { start ->
                start.keyboardHeight < insets.keyboardHeight
            } ?: isKeyboardVisible
        }

        val keyboardAnimationFraction
            get() = runningAnimations.firstOrNull {
                it.typeMask == WindowInsetsCompat.Type.ime()
            }?.interpolatedFraction ?: 0f
    }
}
