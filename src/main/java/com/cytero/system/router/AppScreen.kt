/*
 * Base for in-app screens that are parcelable and build their own Fragment, optionally from shared
 * arguments. Subclasses may override hooks for transitions, for replacing an inner screen by id,
 * and for a suspending wait before finishing. The defaults do nothing, and the replacement hook
 * reports false.
 */
package com.cytero.system.router

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

abstract class AppScreen(
    override val id: String,
) : Screen, Parcelable {

    abstract fun create(sharedArgs: Bundle? = null): Fragment

    open fun setupTransition(
        fragmentManager: FragmentManager,
        transaction: FragmentTransaction,
        newFragment: Fragment,
    ) = Unit

    open fun replaceInternalScreenById(fragment: Fragment, screenId: String): Boolean = false

    open suspend fun awaitFinishReady(fragment: Fragment) = Unit
}
