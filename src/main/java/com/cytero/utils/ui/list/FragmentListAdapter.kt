/*
 * Lets a ViewPager2 page its fragments from a submitted list, with an AsyncListDiffer working out
 * the changes. The differ compares lists using the supplied item callback and passes the changes
 * to this adapter. Item count, item lookup and page creation all read the differ's current list. A
 * subclass builds each page from its position and item, and can react after each list commit.
 */
package com.cytero.utils.ui.list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter

abstract class FragmentListAdapter<T>(
    fragment: Fragment,
    diffCallback: DiffUtil.ItemCallback<T>
) : FragmentStateAdapter(fragment) {

    /**
     * Forwards every committed list change, together with the list it replaced, to the overridable
     * hook.
     */
    private val listener = AsyncListDiffer.ListListener { previousList: List<T>, currentList: List<T> ->
        onCurrentListChanged(previousList, currentList)
    }

    protected val differ = AsyncListDiffer(
        AdapterListUpdateCallback(this),
        AsyncDifferConfig.Builder(diffCallback).build()
    )

    init {
        differ.addListListener(listener)
    }

    /**
     * Uses the differ's current list rather than one still being diffed, so the count matches the
     * updates already sent to the adapter.
     */
    override fun getItemCount(): Int = differ.currentList.size

    fun submitList(list: List<T>) {
        differ.submitList(list)
    }

    /**
     * The callback runs once this list has been committed as the current list.
     */
    fun submitList(list: List<T>, commitCallback: Runnable) {
        differ.submitList(list, commitCallback)
    }

    protected fun getItem(position: Int): T {
        return differ.currentList[position]
    }

    fun getCurrentList(): List<T> {
        return differ.currentList
    }

    /**
     * Looks the item up in the current list, so a position past its end throws.
     */
    override fun createFragment(position: Int): Fragment {
        return createFragment(position, getItem(position))
    }

    open fun onCurrentListChanged(previousList: List<T>, currentList: List<T>) {
    }

    abstract fun createFragment(position: Int, item: T): Fragment
}
