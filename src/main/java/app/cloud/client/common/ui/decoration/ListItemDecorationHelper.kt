/*
 * Gives every item of a RecyclerView the same fixed offsets.
 */
package app.cloud.client.common.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves [itemSpace] around each list item. */
class ListItemDecorationHelper : RecyclerView.ItemDecoration() {
    /**
     * While this is null, items get no extra space.
     */
    var itemSpace: Space? = null

    /**
     * The constructor takes left, right, top, bottom, unlike Rect's left, top, right, bottom.
     * Values are pixels.
     */
    inner class Space(val left: Int, val right: Int, val top: Int, val bottom: Int)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        itemSpace?.let { outRect.set(it.left, it.top, it.right, it.bottom) }
    }
}
