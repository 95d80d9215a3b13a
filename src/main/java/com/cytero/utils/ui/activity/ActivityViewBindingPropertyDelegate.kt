package com.cytero.utils.ui.activity

import android.view.View
import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding
import by.kirich1409.viewbindingdelegate.viewBinding
import by.kirich1409.viewbindingdelegate.internal.emptyVbCallback
import by.kirich1409.viewbindingdelegate.internal.findRootView
import kotlin.properties.ReadOnlyProperty

/**
 * Usage:
 * ```
 * private val viewBinding: MainBinding by viewBinding(MainBinding::bind)
 * ```
 */
inline fun <F : ComponentActivity, reified T : ViewBinding> ComponentActivity.viewBinding(
    noinline vbFactory: (View) -> T
): ReadOnlyProperty<F, T> =
    viewBinding(emptyVbCallback()) { activity: F -> vbFactory(findRootView(activity)) }
