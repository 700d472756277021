/*
 * Passes ItemTouchHelper gestures on to an ItemTouchAdapter: a vertical long-press drag calls
 * onItemMove for each swap with a neighbouring holder, and a horizontal swipe calls onItemDismiss.
 * Every view holder it handles must also implement ItemTouchHelperViewHolder, which is told when
 * its item is picked up and when it is released.
 */
package jp.selsadex.kanjisenpai.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

/**
 * Enables swiping an item sideways to dismiss it, and long-press drag reordering.
 */
class ItemTouchHelperCallback(private val mAdapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {

    /**
     * In the idle state the holder passed is null, so the cast is only attempted while a drag or
     * swipe is active.
     */
    override fun onSelectedChanged(viewHolder: ViewHolder?, actionState: Int) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder as ItemTouchHelperViewHolder).onItemSelected()
        }

        super.onSelectedChanged(viewHolder, actionState)
    }

    // "swipe" means sideways
    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    // "drag" means up/down
    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    /**
     * Items drag only up and down and swipe toward either horizontal side, with START and END
     * following the layout direction.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        val swipeFlags = ItemTouchHelper.START or ItemTouchHelper.END
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(recyclerView: RecyclerView, source: ViewHolder, target: ViewHolder): Boolean {
        mAdapter.onItemMove(source, target)
        return true
    }

    /**
     * The direction is ignored, so a swipe to either side dismisses.
     */
    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder)
    }

    /**
     * The holder is told it was cleared only after the base class has restored its view.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        (viewHolder as ItemTouchHelperViewHolder).onItemClear()
    }
}
