// Stand-in for the Modo navigation library (com.github.terrakok.modo), which no registry serves: only the members that
// com.cytero.system.router.modo calls, written from those callers. A Modo holds the chain of screens, changes it
// through its reducer on each action and hands every new state to its render.
package com.github.terrakok.modo

interface Screen {
    val id: String
}

data class NavigationState(val chain: List<Screen> = emptyList())

interface NavigationAction

class Forward(val screen: Screen) : NavigationAction
class Replace(val screen: Screen) : NavigationAction
class NewStack(val screen: Screen) : NavigationAction
class BackTo(val screenId: String) : NavigationAction
object Back : NavigationAction
object Exit : NavigationAction

fun interface NavigationReducer {
    fun invoke(action: NavigationAction, state: NavigationState): NavigationState
}

/**
 * The chain operations; any other action leaves the state as it is.
 */
class ModoReducer : NavigationReducer {
    override fun invoke(action: NavigationAction, state: NavigationState): NavigationState = when (action) {
        is Forward -> NavigationState(state.chain + action.screen)
        is Replace -> NavigationState(state.chain.dropLast(1) + action.screen)
        is NewStack -> NavigationState(listOf(action.screen))
        // An id that is not in the chain leaves it as it is.
        is BackTo -> state.chain.indexOfLast { it.id == action.screenId }
            .takeIf { it >= 0 }
            ?.let { NavigationState(state.chain.take(it + 1)) }
            ?: state
        Back -> NavigationState(state.chain.dropLast(1))
        Exit -> NavigationState()
        else -> state
    }
}

class Modo(private val reducer: NavigationReducer) {
    var state = NavigationState()
        internal set(value) {
            field = value
            render?.invoke(value)
        }

    /**
     * Gets the current state as soon as it is set, then each new one.
     */
    var render: ((NavigationState) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(state)
        }

    fun dispatch(action: NavigationAction) {
        state = reducer.invoke(action, state)
    }
}

fun Modo.forward(screen: Screen) = dispatch(Forward(screen))

fun Modo.replace(screen: Screen) = dispatch(Replace(screen))

fun Modo.newStack(screen: Screen) = dispatch(NewStack(screen))

fun Modo.backTo(screenId: String) = dispatch(BackTo(screenId))

fun Modo.back() = dispatch(Back)

fun Modo.exit() = dispatch(Exit)
