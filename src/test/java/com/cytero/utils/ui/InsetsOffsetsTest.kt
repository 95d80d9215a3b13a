/*
 * Checks window inset handling and the screen offset system that passes top and bottom offsets
 * down a view tree. The insets helper hands a holder to a callback with the starting padding, bar
 * sizes and keyboard state. The fragment helpers run callbacks and resume suspended code at
 * lifecycle points. applyScreenOffsets lets each view add to the offsets it inherits, and
 * SafeAreaDummyView turns offsets and insets into its own margins. All tests share one host
 * activity whose content is a FrameLayout.
 */
package com.cytero.utils.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import com.cytero.idleUntil
import com.cytero.utils.ui.offset.OffsetDispatcher
import com.cytero.utils.ui.offset.SafeAreaDummyView
import com.cytero.utils.ui.offset.ViewTreeOffsetDispatcher
import com.cytero.utils.ui.offset.applyScreenOffsets
import com.cytero.utils.ui.window.WindowInsetsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InsetsOffsetsTest {

    private val activity = startHost()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * A 24 px status bar and a 48 px navigation bar; the ime inset includes the navigation bar, so
     * keyboard = 300 gives an ime bottom of 348, and keyboard = 0 gives 48 with the ime hidden.
     */
    private fun insets(keyboard: Int) = WindowInsetsCompat.Builder()
        .setInsets(Type.statusBars(), Insets.of(0, 24, 0, 0))
        .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 48))
        .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard + 48))
        .setVisible(Type.ime(), keyboard > 0)
        .build()

    @Test
    fun insetsReachTheBlockAndStopThere() {
        val view = View(activity).apply { setPadding(1, 2, 3, 4) }
        root.addView(view)
        var holder: WindowInsetsHelper.WindowInsetsHolder? = null
        view.doOnApplyWindowInsets { holder = this }
        // The returned insets are consumed, so views below this one receive nothing.
        val passed = ViewCompat.dispatchApplyWindowInsets(view, insets(keyboard = 300))
        assertTrue(passed.isConsumed)
        with(holder!!) {
            // initialPadding is the padding at registration, so padding later derived from insets
            // can always start from 1, 2, 3, 4.
            assertEquals(Rect(1, 2, 3, 4), initialPadding)
            assertEquals(Insets.of(0, 24, 0, 48), systemBars)
            // keyboardHeight leaves out the navigation bar: 348 − 48 = 300.
            assertEquals(listOf(24, 48, 300), listOf(statusBarHeight, navigationBarHeight, keyboardHeight))
            assertTrue(isKeyboardVisible && isKeyboardOpening())
            insets = insets(keyboard = 0)
            // While an ime animation is running, a keyboard going from 0 back to 300 still reads
            // as opening.
            currentAnimation = WindowInsetsAnimationCompat(Type.ime(), null, 250)
            insets = insets(keyboard = 300)
            assertTrue(isKeyboardOpening())
        }
    }

    @Test
    fun fragmentHelpersFollowItsLifecycle() {
        val events = mutableListOf<String>()
        val fragment = ViewFragment()
        fragment.doOnCreate { events += "created" }
        fragment.doOnDestroy { events += "destroyed" }
        // Main.immediate runs until awaitOnCreate suspends, and the rest resumes once the fragment
        // is created and the main loop runs.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            fragment.awaitOnCreate()
            events += "resumed"
            // No keyboard is shown in this test, so the wait resumes without one ever appearing.
            fragment.onHideKeyboardAwait()
            events += "no keyboard"
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idleUntil { "no keyboard" in events }
        // Removing the fragment fires doOnDestroy, which must come after everything the coroutine
        // recorded.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(listOf("created", "resumed", "no keyboard", "destroyed"), events)
    }

    @Test
    fun childOffsetsAddToTheParentsAndSetTheSafeArea() {
        val parent = FrameLayout(activity)
        val child = FrameLayout(activity)
        val safeArea = SafeAreaDummyView(activity)
        val plain = View(activity)
        var childOffsets: OffsetDispatcher.Offsets? = null
        // The parent sets 56 and 100, and the child then adds 10 to its own top.
        parent.applyScreenOffsets { offsetTop = 56; offsetBottom = 100 }
        child.applyScreenOffsets { offsetTop += 10; childOffsets = this }
        parent.addView(child)
        child.addView(safeArea, FrameLayout.LayoutParams(10, 10))
        child.addView(plain)
        root.addView(parent)
        // Offsets arrive only after the tree is attached, so the test waits for the child's
        // callback.
        idleUntil { childOffsets != null }
        // screenOffsets holds what the child inherits, the parent's 56 and 100, without its own
        // +10.
        assertEquals(Rect(0, 56, 0, 100), childOffsets!!.screenOffsets)
        var siblingOffsets: OffsetDispatcher.Offsets? = null
        parent.addView(View(activity).apply { applyScreenOffsets { siblingOffsets = this } })
        idleUntil { siblingOffsets != null }
        // A later sibling starts from offsetTop 0, so the child's own addition does not leak
        // sideways.
        assertEquals(0, siblingOffsets!!.offsetTop)
        // plain sets no offsets of its own and gets the same dispatcher as child; root, above
        // every applyScreenOffsets call, has none.
        assertSame(ViewTreeOffsetDispatcher.get(child), ViewTreeOffsetDispatcher.get(plain))
        assertNull(ViewTreeOffsetDispatcher.get(root))

        // Retried until the safe area has picked up its offsets and consumes the insets.
        idleUntil { ViewCompat.dispatchApplyWindowInsets(safeArea, insets(keyboard = 300)).isConsumed }
        val margins = safeArea.layoutParams as ViewGroup.MarginLayoutParams
        // The top margin takes the 24 px status bar, and the bottom takes the whole 348 px ime
        // inset while the keyboard shows.
        assertEquals(24 to 348, margins.topMargin to margins.bottomMargin)
        ViewCompat.dispatchApplyWindowInsets(safeArea, insets(keyboard = 0))
        // With the keyboard gone the bottom margin is 100, the parent's offsetBottom, rather than
        // the 48 px navigation bar.
        assertEquals(24 to 100, margins.topMargin to margins.bottomMargin)
    }
}
