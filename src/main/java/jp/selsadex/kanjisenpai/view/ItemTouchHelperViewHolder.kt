package jp.selsadex.kanjisenpai.view

/**
 * Every view holder passed to ItemTouchHelperCallback must implement this, because it casts
 * unconditionally.
 */
interface ItemTouchHelperViewHolder {
    /**
     * Called when the [androidx.recyclerview.widget.RecyclerView.ViewHolder] is selected for dragging or swiping.
     */
    fun onItemSelected()

    /**
     * Called when the [androidx.recyclerview.widget.RecyclerView.ViewHolder] has been cleared back to its initial state.
     */
    fun onItemClear()
}
