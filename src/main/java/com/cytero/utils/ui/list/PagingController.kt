/*
 * Keeps the paging differ of the attached adapter so screens can retry or refresh it, and
 * republishes its combined load states as a flow. Until attach is called, retry and refresh do
 * nothing and the flow emits nothing.
 */
package com.cytero.utils.ui.list

import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

class PagingController {

    private var asyncDataDiffer: AsyncPagingDataDiffer<*>? = null

    private val _loadStateFlow = MutableStateFlow<CombinedLoadStates?>(null)
    private val loadStateListener = { it: CombinedLoadStates -> _loadStateFlow.value = it }
    val loadStateFlow: Flow<CombinedLoadStates> = _loadStateFlow.filterNotNull()

    fun attach(adapter: FragmentPagingDataAdapter<*>) {
        asyncDataDiffer = adapter.differ
        adapter.differ.addLoadStateListener(loadStateListener)
    }

    fun retry() {
        asyncDataDiffer?.retry()
    }

    fun refresh() {
        asyncDataDiffer?.refresh()
    }

    /**
     * This only unregisters the listener; the differ stays referenced, so retry and refresh still
     * reach it.
     */
    fun release() {
        asyncDataDiffer?.removeLoadStateListener(loadStateListener)
    }
}
