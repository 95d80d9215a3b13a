package com.cytero.utils.ui.list

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 adapter whose pages come from PagingData diffed off the main thread; subclasses build one fragment per
 * item (null while a placeholder is not loaded yet).
 */
abstract class FragmentPagingDataAdapter<T : Any>(
    fragment: Fragment,
    diffCallback: DiffUtil.ItemCallback<T>
) : FragmentStateAdapter(fragment) {

    val differ = AsyncPagingDataDiffer(diffCallback, AdapterListUpdateCallback(this))

    override fun getItemCount(): Int = differ.itemCount

    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) {
        differ.submitData(lifecycle, pagingData)
    }

    override fun createFragment(position: Int): Fragment {
        return createFragment(position, differ.getItem(position))
    }

    abstract fun createFragment(position: Int, item: T?): Fragment
}
