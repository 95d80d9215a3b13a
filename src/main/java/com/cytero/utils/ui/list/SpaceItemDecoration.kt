/*
 * Spaces RecyclerView items evenly across grid columns and adds vertical gaps between rows,
 * optionally around the outer edges too. Staggered and plain grids use their span count, and any
 * other layout manager is treated as a single column. When a view type is set, only items of that
 * type are spaced, and their positions are counted among that type alone.
 */
package com.cytero.utils.ui.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class SpaceItemDecoration(
    private val spacing: Int,
    private val includeEdge: Boolean = false,
    private val forViewType: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val layoutManager = parent.layoutManager

        if (layoutManager is StaggeredGridLayoutManager) {
            getGridItemOffset(layoutManager.spanCount, view, parent, outRect)
        } else if (layoutManager is GridLayoutManager) {
            getGridItemOffset(layoutManager.spanCount, view, parent, outRect)
        } else {
            // With one column, includeEdge gives each item spacing on both sides; without it, only
            // a top gap from the second item on.
            getGridItemOffset(1, view, parent, outRect)
        }
    }

    private fun getGridItemOffset(spanCount: Int, view: View, parent: RecyclerView, outRect: Rect) {
        var position = parent.getChildAdapterPosition(view)

        if (forViewType != 0) {
            val adapter = parent.adapter
            if (adapter != null) {
                // Items of other view types get no spacing.
                if (parent.getChildViewHolder(view).itemViewType != forViewType) return
                // Shift the position back by the number of items of other view types before it
                for (i in 0 until position) {
                    if (adapter.getItemViewType(i) != forViewType) --position
                }
            } else {
                return
            }
        }

        val layoutParams = view.layoutParams
        // Staggered grids report the real column through spanIndex, while other layouts derive it
        // from the position.
        val column = if (layoutParams !is StaggeredGridLayoutManager.LayoutParams) position % spanCount
        else layoutParams.spanIndex

        if (includeEdge) {
            // Edge insets are split across columns so each column gets the same total. With
            // spacing 12 and 3 columns, the left/right insets are 12/4, 8/8 and 4/12, and every
            // inner gap comes to 12.
            outRect.left = spacing - column * spacing / spanCount

            outRect.right = (column + 1) * spacing / spanCount

            // top edge
            if (position < spanCount) {
                outRect.top = spacing
            }
            // item bottom
            outRect.bottom = spacing
        } else {
            // Without edges, the same 12 over 3 columns gives 0/8, 4/4 and 8/0, so the outer sides
            // stay flush and the inner gaps still sum to 12.
            outRect.left = column * spacing / spanCount

            outRect.right = spacing - (column + 1) * spacing / spanCount

            // item top
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
