/*
 * Stores an OffsetDispatcher as a view tag and finds it by checking the view, then each View
 * ancestor in turn.
 */
package com.cytero.utils.ui.offset

import android.view.View
import com.cytero.utils.ui.R

object ViewTreeOffsetDispatcher {

    fun set(view: View, offsetDispatcher: OffsetDispatcher) =
        view.setTag(R.id.view_tree_offset_dispatcher, offsetDispatcher)

    fun get(view: View): OffsetDispatcher? {
        var offsetDispatcher: OffsetDispatcher? =
            view.getTag(R.id.view_tree_offset_dispatcher) as? OffsetDispatcher

        if (offsetDispatcher != null) return offsetDispatcher

        var parent = view.parent
        // Stops at the first tagged ancestor, or when the parent is null or not a View, and then
        // returns null.
        while (offsetDispatcher == null && parent is View) {
            offsetDispatcher = parent.getTag(R.id.view_tree_offset_dispatcher) as? OffsetDispatcher
            parent = parent.parent
        }

        return offsetDispatcher
    }
}
