/*
 * Callback that receives the adapter and the layout position of a tapped row.
 */
package com.belnenex.hwcar.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.Adapter adapter, int position);
}
