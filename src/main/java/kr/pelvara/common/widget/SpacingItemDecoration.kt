package kr.pelvara.common.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val horizontalSpacing: Int, private val verticalSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Each side gets the full spacing: 8 gives 16 between neighbours and 8 at the outer edges.
        outRect.left = horizontalSpacing
        outRect.right = horizontalSpacing
        outRect.bottom = verticalSpacing

        val spanCount = if (parent.layoutManager is GridLayoutManager) {
            (parent.layoutManager as GridLayoutManager).spanCount
        } else {
            // Non-grid layouts yield 0, so only a negative position would get top spacing.
            0
        }

        // Only items of the first grid row get spacing on top
        if (parent.getChildAdapterPosition(view) < spanCount) {
            outRect.top = verticalSpacing
        } else {
            outRect.top = 0
        }
    }
}
