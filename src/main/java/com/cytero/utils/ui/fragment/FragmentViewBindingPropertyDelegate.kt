/*
 * Lets a fragment bind the view that viewProvider returns, which by default is requireView. It
 * passes the work to the library's viewBinding with an empty callback, and both lambdas are
 * inlined.
 */
package com.cytero.utils.ui.fragment

import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import by.kirich1409.viewbindingdelegate.internal.emptyVbCallback
import by.kirich1409.viewbindingdelegate.viewBinding

import kotlin.properties.ReadOnlyProperty

inline fun <F : Fragment, T : ViewBinding> F.viewBinding(crossinline vbFactory: (View) -> T, crossinline viewProvider: (F) -> View = Fragment::requireView): ReadOnlyProperty<F, T> =
    viewBinding({ vbFactory(viewProvider(it)) }, emptyVbCallback())
