// Stand-in for the Android part of the Modo navigation library (com.github.terrakok.modo.android), which no registry
// serves: only the members that com.cytero.system.router.modo calls, written from those callers.
package com.github.terrakok.modo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.github.terrakok.modo.Modo
import com.github.terrakok.modo.ModoReducer
import com.github.terrakok.modo.NavigationAction
import com.github.terrakok.modo.NavigationReducer
import com.github.terrakok.modo.NavigationState
import com.github.terrakok.modo.NewStack
import com.github.terrakok.modo.Screen

/**
 * A screen shown as a fragment; it is kept in a Bundle across recreation, so it is Parcelable.
 */
abstract class AppScreen(override val id: String) : Screen, Parcelable {
    abstract fun create(): Fragment
}

/**
 * A screen outside the app: the Intent that starts it.
 */
fun interface ExternalScreen {
    fun create(): Intent
}

class Launch(val screen: ExternalScreen) : NavigationAction

/**
 * Starts the Intent of a launched ExternalScreen from [context] and leaves the chain as it is; other actions go to
 * [origin].
 */
class AppReducer(
    private val context: Context,
    private val origin: NavigationReducer = ModoReducer(),
) : NavigationReducer {
    override fun invoke(action: NavigationAction, state: NavigationState): NavigationState {
        if (action !is Launch) return origin.invoke(action, state)
        val intent = action.screen.create()
        // Outside an activity Android starts an activity only in a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return state
    }
}

fun Modo.launch(screen: ExternalScreen) = dispatch(Launch(screen))

private const val KEY_CHAIN = "modo_chain"

/**
 * Restores the chain that [saveState] put in [savedInstanceState], or starts a new one with [firstScreen].
 */
fun Modo.init(savedInstanceState: Bundle?, firstScreen: Screen) {
    savedInstanceState?.classLoader = AppScreen::class.java.classLoader
    val saved = savedInstanceState?.getParcelableArrayList<Parcelable>(KEY_CHAIN)
    if (saved == null) dispatch(NewStack(firstScreen)) else state = NavigationState(saved.map { it as Screen })
}

fun Modo.saveState(outState: Bundle) {
    outState.putParcelableArrayList(KEY_CHAIN, ArrayList(state.chain.filterIsInstance<Parcelable>()))
}
