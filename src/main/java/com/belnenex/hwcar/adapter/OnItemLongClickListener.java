/*
 * Callback that receives the adapter and the layout position of a long-pressed row.
 */
package com.belnenex.hwcar.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemLongClickListener {
    void onItemLongClick(RecyclerView.Adapter adapter, int position);
}
