// Stand-in for Modo's fragment render (com.github.terrakok.modo.android.ModoRender), which no registry serves.
package com.github.terrakok.modo.android

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.github.terrakok.modo.NavigationState
import com.github.terrakok.modo.Screen

/**
 * Shows a state as fragments in [containerId]: one back-stack entry per screen of the chain, named by its id, with
 * its fragment tagged by its id. The entries after the part that the shown chain and the new one share are popped,
 * then the new screens are pushed; an empty chain finishes the activity.
 */
open class ModoRender(
    private val activity: FragmentActivity,
    private val containerId: Int,
) : (NavigationState) -> Unit {

    protected val fragmentManager: FragmentManager = activity.supportFragmentManager

    override fun invoke(state: NavigationState) {
        if (state.chain.isEmpty()) {
            activity.finish()
            return
        }
        val shown = (0 until fragmentManager.backStackEntryCount).map { fragmentManager.getBackStackEntryAt(it).name }
        val kept = shown.zip(state.chain).takeWhile { (name, screen) -> name == screen.id }.size
        if (kept < shown.size) {
            fragmentManager.popBackStack(
                fragmentManager.getBackStackEntryAt(kept).id,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
        push(state.chain.drop(kept))
        fragmentManager.executePendingTransactions()
    }

    open fun push(screens: List<Screen>) {
        screens.filterIsInstance<AppScreen>().forEach { screen ->
            val fragment = screen.create()
            val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)
            setupTransaction(fragmentManager, transaction, screen, fragment)
            transaction
                .replace(containerId, fragment, screen.id)
                .addToBackStack(screen.id)
                .commit()
        }
    }

    open fun setupTransaction(
        fragmentManager: FragmentManager,
        transaction: FragmentTransaction,
        screen: AppScreen,
        newFragment: Fragment,
    ) = Unit
}
