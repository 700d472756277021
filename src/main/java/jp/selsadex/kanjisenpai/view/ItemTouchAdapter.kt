/*
 * Callbacks an adapter implements to dismiss a swiped item or reorder items.
 */
package jp.selsadex.kanjisenpai.view

import androidx.recyclerview.widget.RecyclerView.ViewHolder

interface ItemTouchAdapter {
    fun onItemDismiss(source: ViewHolder)
    fun onItemMove(source: ViewHolder, target: ViewHolder)
}
