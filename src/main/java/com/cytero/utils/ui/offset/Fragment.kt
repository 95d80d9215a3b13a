/*
 * Passes the fragment's view-lifecycle coroutine scope and its view to OffsetDispatcher.
 * requireView throws if the view doesn't exist yet.
 */
package com.cytero.utils.ui.offset

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

fun Fragment.applyScreenOffsets(block: suspend (OffsetDispatcher.Offsets) -> Unit) {
    OffsetDispatcher.applyScreenOffsets(viewLifecycleOwner.lifecycleScope, requireView(), block)
}
