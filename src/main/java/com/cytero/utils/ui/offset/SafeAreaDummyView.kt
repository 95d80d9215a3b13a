/*
 * A view that draws nothing and ignores visibility changes, kept in layouts only to mark the safe
 * area. When attached, it registers screen offsets. Each time window insets are applied, its top
 * margin becomes the status bar height. Its bottom margin covers the keyboard and navigation bar,
 * but never drops below the screen offset. Inside a MotionLayout the margins go through its
 * constraints; elsewhere they go through ordinary margin layout params.
 */
package com.cytero.utils.ui.offset

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.updateLayoutParams
import com.cytero.utils.ui.doOnApplyWindowInsets
import com.cytero.utils.ui.updateConstraint

class SafeAreaDummyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyScreenOffsets {
            doOnApplyWindowInsets {
                // bottom margin keeps clear of the keyboard and navigation bar, but never less than the screen offset
                if (parent is MotionLayout) {
                    val motionLayout = parent as MotionLayout
                    motionLayout.updateConstraint(id) {
                        // This works out to the larger of the two: bottom 56 with no keyboard and
                        // a 48 bar gives 56, while a 300 keyboard gives 348.
                        layout.bottomMargin = screenOffsets.bottom +
                                (keyboardHeight + navigationBarHeight - screenOffsets.bottom).coerceAtLeast(0)
                        layout.topMargin = statusBarHeight
                    }
                    // Requests a new layout pass so the changed margins are measured and placed.
                    motionLayout.requestLayout()
                } else {
                    updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        bottomMargin = screenOffsets.bottom +
                                (keyboardHeight + navigationBarHeight - screenOffsets.bottom).coerceAtLeast(0)
                        topMargin = statusBarHeight
                    }
                }
            }
        }
    }

    /**
     * Without calling super, the view's visibility stays unchanged whoever asks to hide it.
     */
    override fun setVisibility(visibility: Int) {
        // for using safe area only
    }

    /**
     * Skipping super means nothing, not even a background, is drawn.
     */
    override fun draw(canvas: Canvas) {
        // for using safe area only
    }
}
