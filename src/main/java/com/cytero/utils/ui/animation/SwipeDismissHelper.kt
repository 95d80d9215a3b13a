/*
 * Lets a child of a parent layout be swiped away, acting as the callback of its own
 * ViewDragHelper. The host forwards touch events through shouldInterceptTouchEvent and
 * processTouchEvent. The drag helper then calls back to capture the child, lock it to one axis and
 * fade it. On release it decides whether the child snaps back or flies off. A posted
 * SettleRunnable drives that settle frame by frame, then clears the drag state and reports CANCEL
 * or DISMISS after the DRAG reported at capture.
 */
package com.cytero.utils.ui.animation

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.math.MathUtils
import androidx.customview.widget.ViewDragHelper
import kotlin.math.abs
import kotlin.math.min
import java.lang.Math.rint

class SwipeDismissHelper(
    parentView: ViewGroup
) : ViewDragHelper.Callback() {

    private enum class DragOrientation {
        HORIZONTAL, VERTICAL
    }

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(parentView, this)

    /**
     * Pointer that owns the current drag; it is INVALID_POINTER_ID while no pointer has captured
     * the child.
     */
    private var currentPointer: Int = INVALID_POINTER_ID
    /**
     * The axis is locked by the first move larger than 5 px along it; it stays null until then and
     * is reset only when a settle finishes.
     */
    private var dragOrientation: DragOrientation? = null
    /**
     * True from release until the settle animation ends; it blocks new captures meanwhile.
     */
    private var isSettling: Boolean = false
    private var originTop: Int = 0
    private var originLeft: Int = 0
    private var elevation = 0F

    var dragDismissHorizontalThreshold: Float = DEFAULT_DRAG_DISMISS_HORIZONTAL_THRESHOLD
    var dragDismissVerticalThreshold: Float = DEFAULT_DRAG_DISMISS_VERTICAL_THRESHOLD
    var minFraction: Float = DEFAULT_MIN_FRACTION
    /**
     * These are fractions of the child's height: maxFraction caps downward drag below originTop
     * and minFraction scales upward fading. With the default maxFraction of 0 the child cannot
     * move below its start.
     */
    var maxFraction: Float = DEFAULT_MAX_FRACTION
    var allowHorizontalSwipe: Boolean = DEFAULT_ALLOW_HORIZONTAL_SWIPE
    var listener: OnSwipeStateChangedListener? = null
    var enabledFading: Boolean = DEFAULT_ENABLED_FADING

    fun shouldInterceptTouchEvent(event: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(event)
    }

    /**
     * Forwards the event only if the child is already captured or lies under the touch point, and
     * returns whether it was forwarded.
     */
    fun processTouchEvent(view: View, event: MotionEvent): Boolean {
        if (dragHelper.capturedView == view || dragHelper.isViewUnder(view, event.x.toInt(), event.y.toInt())) {
            processTouchEvent(event)
            return true
        }
        return false
    }

    fun processTouchEvent(event: MotionEvent) = dragHelper.processTouchEvent(event)

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return !isSettling && (currentPointer == INVALID_POINTER_ID || currentPointer == pointerId)
    }

    /**
     * Records the start position and elevation that clamping, release and fading are later
     * measured against.
     */
    override fun onViewCaptured(child: View, activePointerId: Int) {
        originTop = child.top
        originLeft = child.left
        currentPointer = activePointerId
        elevation = child.elevation
        listener?.onSwipeStateChanged(SwipeState.DRAG)
        child.parent?.requestDisallowInterceptTouchEvent(true)
    }

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        if (dragOrientation == null && abs(dy) > 5) {
            dragOrientation = DragOrientation.VERTICAL
        }

        return if (dragOrientation == DragOrientation.VERTICAL) {
            val topBound = originTop

            // Only downward travel is capped, at originTop + maxFraction * height; upward drag is
            // unbounded. A 300 px child with maxFraction 0.5 stops 150 px below its start.
            min(top.toFloat(), topBound + maxFraction * child.height).toInt()
        } else {
            child.top
        }
    }

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        // With horizontal swipes off, the child keeps its left edge and the horizontal axis is
        // never locked.
        if (!allowHorizontalSwipe) return child.left

        if (dragOrientation == null && abs(dx) > 5) {
            dragOrientation = DragOrientation.HORIZONTAL
        }

        return if (dragOrientation == DragOrientation.HORIZONTAL) {
            val leftBound = originLeft - child.width
            val rightBound = originLeft + child.width
            MathUtils.clamp(left, leftBound, rightBound)
        } else {
            child.left
        }
    }

    override fun getViewHorizontalDragRange(child: View): Int = child.width

    override fun getViewVerticalDragRange(child: View): Int = child.height

    override fun onViewReleased(child: View, xvel: Float, yvel: Float) {
        var shouldRestoreOriginalPosition = false

        isSettling =
            if (dragOrientation == DragOrientation.HORIZONTAL) {
                // Dragging horizontally
                val dragDismissDistance = child.width * dragDismissHorizontalThreshold
                val dragProgressAbsolute = abs(child.left - originLeft)
                // The child snaps back unless it moved at least the rounded threshold distance.
                // For a 400 px wide child and threshold 0.2 that is 80 px, so a 60 px drag returns
                // and a 100 px drag dismisses.
                shouldRestoreOriginalPosition = dragProgressAbsolute.toFloat() < rint(dragDismissDistance.toDouble()).toFloat()

                if (shouldRestoreOriginalPosition) {
                    dragHelper.settleCapturedViewAt(originLeft, originTop)
                } else {
                    // Sends the child one full width plus its horizontal padding toward the side
                    // it was dragged to.
                    val destX = (child.width + child.paddingStart + child.paddingEnd) * if (child.left <= originLeft) -1 else 1
                    dragHelper.settleCapturedViewAt(destX, child.top)
                }
            } else if (dragOrientation == DragOrientation.VERTICAL) {
                // Dragging vertically
                val dragDismissDistance = child.height * dragDismissVerticalThreshold

                // This is positive only for upward movement, so only an upward drag can reach the
                // dismiss threshold.
                val dragProgressAbsolute = originTop - child.top

                shouldRestoreOriginalPosition = dragProgressAbsolute.toFloat() < rint(dragDismissDistance.toDouble()).toFloat()
                if (shouldRestoreOriginalPosition) {
                    dragHelper.settleCapturedViewAt(originLeft, originTop)
                } else {
                    dragHelper.settleCapturedViewAt(child.left, -child.height)
                }
            } else {
                // No axis was locked, so nothing new settles and isSettling keeps its value.
                isSettling
            }

        if (isSettling) {
            val state = if (shouldRestoreOriginalPosition) SwipeState.CANCEL else SwipeState.DISMISS
            // Settling advances on later animation frames, and CANCEL or DISMISS is reported only
            // when it finishes.
            child.postOnAnimation(SettleRunnable(child, state))
        }

        currentPointer = INVALID_POINTER_ID
    }

    override fun onViewPositionChanged(child: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (!enabledFading) return

        if (dragOrientation == DragOrientation.HORIZONTAL) {
            // This is the fraction of the width travelled. After 100 px on a 400 px child, alpha
            // becomes 0.75 and elevation three quarters of its starting value.
            val fraction = abs((left - originLeft).toFloat() / child.width)
            child.elevation = elevation * (1 - fraction)
            child.alpha = 1F - fraction
        } else if (dragOrientation == DragOrientation.VERTICAL) {
            val scrollFraction =
                if (top < originTop) {
                    val upDistance = originTop - top
                    -(upDistance / (child.height * minFraction))
                } else {
                    val downDistance = top - originTop
                    downDistance / (child.height * maxFraction)
                }

            // Only upward movement fades the child; downward movement leaves alpha and elevation
            // untouched.
            if (scrollFraction < 0) {
                child.elevation = elevation * (1.0F - abs(scrollFraction))
                child.alpha = 1.0F - abs(scrollFraction)
            }
        }
    }

    enum class SwipeState {
        DRAG,
        CANCEL,
        DISMISS
    }

    interface OnSwipeStateChangedListener {
        fun onSwipeStateChanged(state: SwipeState)
    }

    /**
     * Re-posts itself each frame while the drag helper is still settling, then clears the drag
     * state and notifies the listener.
     */
    private inner class SettleRunnable(private val child: View, private val state: SwipeState) : Runnable {
        override fun run() {
            if (dragHelper.continueSettling(true)) {
                child.postOnAnimation(this)
            } else {
                isSettling = false
                dragOrientation = null
                child.removeCallbacks(this)
                listener?.onSwipeStateChanged(state)
            }
        }
    }

    companion object {
        private const val DEFAULT_MIN_FRACTION: Float = 1.0F
        private const val DEFAULT_MAX_FRACTION: Float = 0.0F
        private const val DEFAULT_ALLOW_HORIZONTAL_SWIPE: Boolean = true
        private const val DEFAULT_ENABLED_FADING: Boolean = true
        private const val DEFAULT_DRAG_DISMISS_VERTICAL_THRESHOLD: Float = 0.1F
        private const val DEFAULT_DRAG_DISMISS_HORIZONTAL_THRESHOLD: Float = 0.2F
        private const val INVALID_POINTER_ID = -1
    }
}
