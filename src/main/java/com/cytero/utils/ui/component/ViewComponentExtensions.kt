/*
 * Builds a read-only ViewBinding property for a view component. The binding is inflated with an
 * inflater from the container's context, and then the optional onViewCreated block runs on it.
 */
package com.cytero.utils.ui.component

import android.view.LayoutInflater

import androidx.viewbinding.ViewBinding

import kotlin.properties.ReadOnlyProperty

fun <T : ViewBinding> ViewComponent.viewBinding(
    inflateView: (layoutInflater: LayoutInflater) -> T,
    onViewCreated: T.() -> Unit = {},
): ReadOnlyProperty<ViewComponent, T> = ViewComponentViewBindingProperty(
    {},
    {
        inflateView(LayoutInflater.from(container.context)).also(onViewCreated)
    }
)
