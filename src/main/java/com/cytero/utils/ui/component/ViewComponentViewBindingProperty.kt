package com.cytero.utils.ui.component

import androidx.viewbinding.ViewBinding
import by.kirich1409.viewbindingdelegate.LazyViewBindingProperty

/**
 * Binds on the first read and keeps the binding for the component's life.
 */
class ViewComponentViewBindingProperty<T : ViewBinding>(
    onViewDestroyed: (T) -> Unit,
    viewBinder: (ViewComponent) -> T,
) : LazyViewBindingProperty<ViewComponent, T>(onViewDestroyed, viewBinder)
