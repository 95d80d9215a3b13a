/*
 * Declares what a router's host supplies: a container id, a back press hook and the first screen.
 */
package com.cytero.system.router

interface RouterHost {
    val containerId: Int
    fun setOnBackPressedListener(onBackPressed: () -> Unit)
    fun firstScreen(): Screen
}
