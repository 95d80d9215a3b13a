/*
 * Robolectric tests for waiting on MotionLayout transitions, swipe-to-dismiss, focus scrolling and
 * container lookup, each on a fresh Material-themed host activity. Each test moves the main
 * looper's clock through idleFor to let animations, posted work and coroutine timeouts run.
 * Coroutines started on Dispatchers.Main.immediate run at once up to their first suspension, then
 * resume as the looper is idled.
 */
package com.cytero.utils.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.MotionScene
import androidx.constraintlayout.widget.ConstraintSet
import com.cytero.utils.ui.animation.SwipeDismissHelper
import com.cytero.utils.ui.animation.SwipeDismissHelper.SwipeState
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MotionSwipeTest {

    private val activity = startHost()

    /**
     * Runs every main-looper task that falls due within the next millis of clock time.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun motionLayoutAnimatorRunsItsTransitionToTheEnd() {
        val layout = MotionLayout(activity)
        layout.addView(View(activity).apply { id = View.generateViewId() }, 10, 10)
        activity.setContentView(layout)
        val scene = MotionScene(layout)
        val start = View.generateViewId()
        val end = View.generateViewId()
        scene.setConstraintSet(start, ConstraintSet().apply { clone(layout) })
        scene.setConstraintSet(end, ConstraintSet().apply { clone(layout) })
        val transition = MotionScene.Transition(View.generateViewId(), scene, start, end).apply { duration = 300 }
        scene.addTransition(transition)
        layout.setScene(scene)
        layout.setTransition(transition.id)
        // Runs the work that setContentView and setTransition queued before anything waits on or
        // drives the transition.
        idleFor(10)

        val outcomes = mutableListOf<Throwable?>()
        // The two waits run in order: the second starts only after the first returns, when the
        // transition has already finished.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            outcomes += runCatching { layout.awaitTransitionComplete(timeout = 2_000) }.exceptionOrNull()
            outcomes += runCatching { layout.awaitTransitionComplete(timeout = 50) }.exceptionOrNull()
        }
        val animator = layout.createAnimator(transition.id)
        assertEquals(300L, animator.duration)
        animator.start()
        idleFor(1_000)
        // Robolectric renders no frames: drawing one lets MotionLayout apply the progress.
        layout.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        assertEquals(1f, layout.progress)
        idleFor(3_000)
        assertNull(outcomes[0])
        // The first wait ended without error; the second, with nothing left to run, failed after
        // 50 ms with a CancellationException caused by a TimeoutCancellationException.
        assertTrue(outcomes[1] is CancellationException && outcomes[1]!!.cause is TimeoutCancellationException)
    }

    /**
     * Drags a 300 px wide card in a fresh FrameLayout by (dx, dy) in four equal moves 10 ms apart,
     * lifts it at the last point, and returns the reported states and the card after 2000 ms of
     * settling. For dx = 40 the pointer goes 150, 160, 170, 180, 190.
     */
    private fun swipe(dx: Float, dy: Float, height: Int = 100): Pair<List<SwipeState>, View> {
        val parent = FrameLayout(activity)
        val card = View(activity)
        parent.addView(card, 300, height)
        activity.setContentView(parent)
        idleFor(10)
        val states = mutableListOf<SwipeState>()
        val helper = SwipeDismissHelper(parent)
        helper.listener = object : SwipeDismissHelper.OnSwipeStateChangedListener {
            override fun onSwipeStateChanged(state: SwipeState) { states += state }
        }
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) =
            helper.processTouchEvent(card, MotionEvent.obtain(time, time + step * 10L, action, 150f + dx * step / 4, 50f + dy * step / 4, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..4).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 4)
        idleFor(2_000)
        return states to card
    }

    @Test
    fun swipeSettlesBackOrAway() {
        val (short, shortCard) = swipe(40f, 0f)
        assertEquals(listOf(SwipeState.DRAG, SwipeState.CANCEL), short)
        assertEquals(0, shortCard.left)
        val (long, longCard) = swipe(100f, 0f)
        assertEquals(listOf(SwipeState.DRAG, SwipeState.DISMISS), long)
        assertEquals(300, longCard.left)
        val (up, upCard) = swipe(0f, -40f)
        assertEquals(listOf(SwipeState.DRAG, SwipeState.DISMISS), up)
        assertEquals(-100, upCard.top)
        assertEquals(listOf(SwipeState.DRAG, SwipeState.CANCEL), swipe(0f, -24f, height = 400).first)
    }

    @Test
    fun scrollKeepsTheFocusedFieldAboveTheOffset() {
        val scroll = ScrollView(activity)
        val fields = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        repeat(10) { fields.addView(EditText(activity), LinearLayout.LayoutParams(100, 100)) }
        scroll.addView(fields)
        activity.setContentView(FrameLayout(activity).apply { addView(scroll, 100, 300) })
        idleFor(10)
        // Set before the field gains focus, so it has to act on focus changes that come later.
        scroll.autoScrollToFocusedWithOffset(40)
        fields.getChildAt(5).requestFocus()
        // Field 5 spans 500 to 600 in a 300 px viewport; its bottom ends 40 px above the
        // viewport's bottom, so scrollY = 600 − 300 + 40 = 340.
        assertEquals(500 + 100 - 300 + 40, scroll.scrollY)
    }

    @Test
    fun containerIsFoundUnderAMaterialThemeOnly() {
        // Under the host's Material theme the container is the activity's android.R.id.content
        // view, while a plain ComponentActivity gives null.
        assertSame(activity.findViewById(android.R.id.content), activity.findContainer(includeDialogs = false))
        val plain = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertNull(plain.findContainer(includeDialogs = false))
    }
}
