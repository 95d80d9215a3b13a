/*
 * Declares navigation commands: forward, replace, back-to and reset over screens given as a Screen
 * or any object, plus back, app restart and launching external screens.
 */
package com.cytero.system.router

interface Router {
    fun forward(screen: Screen)

    fun forward(screen: Any)

    fun replace(screen: Screen)

    fun replace(screen: Any)

    fun backTo(screen: Any)

    fun back()

    fun resetNavigation(screen: Any)

    fun restartApp()

    fun launch(externalScreen: ExternalScreen)
}
