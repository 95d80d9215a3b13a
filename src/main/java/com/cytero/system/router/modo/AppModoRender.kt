/*
 * Renders Modo navigation states into fragment transactions for a FragmentActivity, with three
 * additions to the library render. States are rendered one at a time on the activity's lifecycle
 * scope under a mutex. A changed state first waits until the top screen's fragment reports it can
 * finish. Pushed screens inherit the top screen's shared arguments. The last rendered state is
 * kept in currentState, seeded from the fragment back stack, and compared with each new state by
 * diff.
 */
package com.cytero.system.router.modo

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.github.terrakok.modo.NavigationState
import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.android.AppScreen
import com.github.terrakok.modo.android.ModoRender
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

internal class AppModoRender(
    private val activity: FragmentActivity,
    containerId: Int,
) : ModoRender(activity, containerId) {

    // Stands in for a screen restored from the fragment back stack, known only by its id.
    private class RestoredScreen(override val id: String) : Screen {
        override fun toString() = "[$id]"
    }

    /**
     * Entries without a name are skipped. These restored items are not ModoAppScreenWrapper, so
     * getLastScreenOrNull returns null until a real state has been rendered, and the first render
     * after a restore waits for nothing.
     */
    private var currentState: NavigationState = NavigationState(buildList {
        val count = fragmentManager.backStackEntryCount
        for (index in 0 until count) {
            fragmentManager.getBackStackEntryAt(index).name?.let { add(RestoredScreen(it)) }
        }
    })

    // Renders one state at a time, in the order the states arrive.
    private val renderMutex = Mutex()

    /**
     * Only a wrapper on top counts; an empty chain or any other screen type gives null.
     */
    private fun getLastScreenOrNull(): ModoAppScreenWrapper? =
        currentState.chain.lastOrNull() as? ModoAppScreenWrapper

    /**
     * Fragments are looked up by a tag equal to the screen id.
     */
    private fun getFragment(wrapper: ModoAppScreenWrapper): Fragment? =
        fragmentManager.findFragmentByTag(wrapper.id)

    /**
     * Returns at once when the top screen has no fragment in the manager.
     */
    private suspend fun awaitFinishReady(wrapper: ModoAppScreenWrapper) {
        getFragment(wrapper)?.let { wrapper.appScreen.awaitFinishReady(it) }
    }

    /**
     * Returns false when there is no wrapper on top or its fragment is not found, so the caller
     * can fall back to normal navigation; otherwise it returns whatever the screen's own
     * replacement reports.
     */
    internal fun replaceInCurrentScreenById(screenId: String): Boolean {
        val wrapper = getLastScreenOrNull() ?: return false
        val fragment = getFragment(wrapper) ?: return false

        return wrapper.appScreen.replaceInternalScreenById(
            fragment = fragment,
            screenId = screenId,
        )
    }

    override fun invoke(state: NavigationState) {
        // invoke returns before rendering happens; the mutex keeps the wait and render of one
        // state from overlapping the next.
        activity.lifecycleScope.launch {
            renderMutex.withLock {
                // Computed under the lock, against the state last rendered. currentState only
                // changes after super.invoke runs.
                val isDiff = diff(currentState, state)
                // Let the current screen finish before rendering a changed state.
                if (isDiff) getLastScreenOrNull()?.let { awaitFinishReady(it) }
                super.invoke(state)
                currentState = state
            }
        }
    }

    /**
     * New wrappers receive the same Bundle reference as the top screen, not a copy; with no
     * wrapper on top they keep their own.
     */
    override fun push(screens: List<Screen>) {
        val lastScreen = getLastScreenOrNull()
        if (lastScreen != null) screens
            .filterIsInstance<ModoAppScreenWrapper>()
            .forEach { it.sharedArg = lastScreen.sharedArg }

        super.push(screens)
    }

    /**
     * The superclass setup is not called; only wrapper screens get a transition, set by their
     * AppScreen.
     */
    override fun setupTransaction(
        fragmentManager: FragmentManager,
        transaction: FragmentTransaction,
        screen: AppScreen,
        newFragment: Fragment,
    ) {
        (screen as? ModoAppScreenWrapper)?.appScreen?.setupTransition(
            fragmentManager, transaction, newFragment
        )
    }

    companion object {
        /**
         * Compares ids position by position: [A,B] vs [A,B] gives false, [A,B] vs [A,C] gives true
         * at index 1, and [A,B] vs [A,B,C] gives true at index 2 because getOrNull yields null
         * against C.
         */
        fun diff(
            prev: NavigationState,
            next: NavigationState
        ): Boolean {
            if (prev.chain.isEmpty() && next.chain.isEmpty())
                return false
            if (prev.chain.isEmpty())
                return true
            if (next.chain.isEmpty())
                return true

            val maxSize = max(prev.chain.size, next.chain.size)
            for (index in 0 until maxSize) {
                val prevItem = prev.chain.getOrNull(index)?.id
                val nextItem = next.chain.getOrNull(index)?.id

                if (prevItem != nextItem)
                    return true
            }
            return false
        }
    }
}
