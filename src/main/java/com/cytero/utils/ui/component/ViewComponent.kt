/*
 * Gives a component its root ViewGroup by calling the provider on each access.
 */
package com.cytero.utils.ui.component

import android.view.ViewGroup

interface ViewComponent {
    val containerProvider: () -> ViewGroup
    val container: ViewGroup
        get() = containerProvider()
}
