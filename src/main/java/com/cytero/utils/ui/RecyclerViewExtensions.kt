/*
 * Binding adapter for an itemSpaces attribute; each call adds one more SpaceItemDecoration,
 * earlier ones stay.
 */
package com.cytero.utils.ui

import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cytero.utils.ui.list.SpaceItemDecoration

@BindingAdapter("itemSpaces")
fun RecyclerView.itemSpaces(spaces: Int) {
    addItemDecoration(SpaceItemDecoration(spaces))
}
