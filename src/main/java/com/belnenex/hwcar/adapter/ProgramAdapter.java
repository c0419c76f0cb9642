/*
 * Shows app entries as RecyclerView rows, each with an icon decoded from bytes and a name. The
 * adapter keeps the caller's list itself, so removeItem changes that same list and animates the
 * removal. Click and long-click listeners are attached when a holder is created, so set them
 * before rows are first built.
 */
package com.belnenex.hwcar.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.hwcar.R;
import com.belnenex.hwcar.remoteapp.AppItem;

import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {
    /**
     * Same list object passed to the constructor, not a copy.
     */
    private List<AppItem> mAppItems;

    private Context mContext;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mItemLongClickListener;


    public ProgramAdapter(Context context, List<AppItem> appItems, boolean isBg) {
        this.mContext = context;
        this.mAppItems = appItems;
        this.isBlackBg = isBg;
    }

    /**
     * Null for any index at or past the end.
     */
    public AppItem getAppItem(int position) {
        if (position >= mAppItems.size()) {
            return null;
        }
        return mAppItems.get(position);
    }

    /**
     * Returns false without change when the index is past the end. Otherwise the rows after it
     * shift down by one; for example, removing index 1 from five items moves old index 2 to index
     * 1.
     */
    public boolean removeItem(int position) {
        if (position >= mAppItems.size()) {
            return false;
        }
        mAppItems.remove(position);
        this.notifyItemRemoved(position);
        return true;
    }

    Boolean isBlackBg = false;
    @NonNull
    @Override
    public ProgramAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.item_program, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramAdapter.ViewHolder holder, int position) {
        AppItem item = mAppItems.get(position);
        // The icon is decoded on every bind; if the bytes cannot be decoded, decodeByteArray gives
        // null and the image is cleared.
        holder.ivIcon.setImageBitmap(BitmapFactory.decodeByteArray(item.getAppIcon(), 0, item.getAppIcon().length));
        holder.tvName.setText(item.getAppName());
    }

    @Override
    public int getItemCount() {
        return mAppItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            if (mItemClickListener != null) {
                // The position is read at tap time with getLayoutPosition, so it stays correct
                // after removals shift rows.
                itemView.setOnClickListener((v) -> mItemClickListener.onItemClick(ProgramAdapter.this, getLayoutPosition()));
            }
            if (mItemLongClickListener != null) {
                itemView.setOnLongClickListener((v) -> {
                    mItemLongClickListener.onItemLongClick(ProgramAdapter.this, getLayoutPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                });
            }
            ivIcon = itemView.findViewById(R.id.iv_item_program);
            tvName = itemView.findViewById(R.id.tv_item_program);

        }
    }

}
