/*
 * Robolectric tests for view, canvas, theme and animation helpers on a Material-themed host at
 * xhdpi density, where 1 dp is 2 px and, at the default font scale, so is 1 sp. The activity
 * controller is kept so a test can pause and resume the host. Coroutines on
 * Dispatchers.Main.immediate run at once up to their first suspension and resume only when the
 * main looper is idled.
 */
package com.cytero.utils.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.cytero.utils.ui.animation.awaitEnd
import com.cytero.utils.ui.draw.measureTextLength
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class ViewHelpersTest {

    private val controller = Robolectric.buildActivity(UiHostActivity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun dimensionsFollowTheDensity() {
        val view = View(activity)
        // 10 dp × 2 = 20 px; 14 sp gives 28 as an Int, and 1.5 dp gives 3.
        assertEquals(20f, view.dpToPx(10))
        assertEquals(20f, view.dpToPx(10f))
        assertEquals(28, view.sp(14))
        assertEquals(3f, activity.resources.dim(1.5f, TypedValue.COMPLEX_UNIT_DIP))
    }

    @Test
    fun themeAttributesResolve() {
        val primary = activity.resolveColorAttr(com.google.android.material.R.attr.colorPrimary)
        assertEquals(activity.getColor(com.google.android.material.R.color.design_default_color_primary), primary)
        val display = activity.windowManager.defaultDisplay
        shadowOf(display).setRefreshRate(50f)
        // Both contexts report 60 even though the shadow display was set to 50.
        assertEquals(60f, activity.createDisplayContext(display).refreshRate)
        assertEquals(60f, activity.applicationContext.refreshRate)
        val attrs = activity.obtainStyledAttributes(intArrayOf(android.R.attr.textColor, android.R.attr.background))
        // Index 1 is android:background, which this theme leaves unset, so both lookups give null.
        assertNull(attrs.getColorOrNull(1))
        assertNull(attrs.getResourceIdOrNull(1))
        attrs.recycle()
    }

    @Test
    fun canvasScalesAroundTheCentre() {
        val calls = mutableListOf<String>()
        // Only translate is overridden, so it records its arguments instead of moving the canvas.
        val canvas = object : Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            override fun translate(dx: Float, dy: Float) { calls += "translate $dx $dy" }
        }
        // The expected shift is half the room the 0.5 scale frees on each axis: (200 − 100) / 2 =
        // 50 and (100 − 50) / 2 = 25.
        canvas.withScaleCenter(0.5f, 0.5f) { calls += "draw" }
        // withScale's own pivot translations are by 0.
        assertEquals(listOf("translate 50.0 25.0", "draw"), calls - listOf("translate 0.0 0.0", "translate -0.0 -0.0"))
    }

    @Test
    fun viewsLayOutAnimateAndReport() {
        val box = FrameLayout(activity)
        val view = View(activity)
        box.addView(view, 40, 30)
        var attached = false
        var laidOut = false
        // The coroutine suspends in attachAwait at once, since the view is not yet in a window. It
        // finishes after setContentView and an idle attach the view and lay it out.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            view.attachAwait()
            attached = true
            view.layoutAwait()
            laidOut = true
        }
        assertFalse(attached)
        val visible = mutableListOf<Boolean>()
        // Registered before the view is attached; the pause and resume below must each report a
        // change, false then true.
        view.doOnVisibleForUserChanged { visible += it }
        activity.setContentView(box)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(attached && laidOut && view.isResumed)
        val bounds = Rect()
        view.copyBoundsInWindow(bounds)
        assertEquals(40 to 30, bounds.width() to bounds.height())
        controller.pause().resume()
        assertEquals(listOf(false, true), visible.takeLast(2))

        view.updatePaddings { top = 5 }
        assertEquals(listOf(0, 5, 0, 0), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        view.toggle(false)
        assertEquals(View.GONE, view.visibility)
        view.toggle(true)
        // Started from a visible view, the animation leaves it GONE once 1 s of looper time has
        // passed.
        view.animateGone()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, view.visibility)
        assertTrue(view.measureTextLength("wide text", 20f, Typeface.DEFAULT) > view.measureTextLength("a", 20f, Typeface.DEFAULT))
    }

    @Test
    fun animationsPlayAndEnd() {
        var running = false
        val animatable = object : Animatable {
            override fun start() { running = true }
            override fun stop() { running = false }
            override fun isRunning() = running
        }
        // The fake's only state is running, set by start and stop and read by isRunning.
        animatable.play = true
        assertTrue(animatable.play)
        animatable.play = false
        assertFalse(animatable.play)

        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(100)
        var ended = false
        CoroutineScope(Dispatchers.Main.immediate).launch {
            animator.awaitEnd()
            ended = true
        }
        animator.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(ended)
        // A second run, with no coroutine waiting on it, plays out while the activity stays
        // resumed.
        animator.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    }
}
