/*
 * Feeds a RecyclerView with Device rows plus one trailing footer row that offers more devices.
 * getItemViewType and getItemCount place the footer at the index equal to the device count. A row
 * tap is handled in the holder constructor: it stores the row's index in connectingPos and rebinds
 * rows, so only that row shows a progress bar. Both listeners are read when holders are built, so
 * set them before rows are first laid out.
 */
package com.belnenex.hwcar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.api.bean.Device;
import com.belnenex.hwcar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe：设备Device列表适配器，扩展脚部显示更多设备选项
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    /**
     * Footer view type; ordinary rows keep the superclass default of 0.
     */
    private final int FOOTER_VIEW = 1;
    private final List<Device> mDevices;
    private OnItemClickListener mListener;
    private OnMoreDeviceClickListener moreDeviceClickListener;
    /**
     * Index of the last tapped row, or -1 for none.
     */
    private int connectingPos = -1;

    public DeviceAdapter() {
        mDevices = new ArrayList<>();
    }

    /**
     * Copies the entries, so later edits to the caller's list don't show until the next call.
     * connectingPos is kept, so the same index keeps its progress bar after a refresh.
     */
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With three devices, positions 0 to 2 are devices and 3 is the footer.
        if (position == mDevices.size()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    public Device getItem(int position) {
        // Returns null at the footer position.
        if (position >= mDevices.size()) {
            return null;
        }
        return mDevices.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).tvName.setText(R.string.device_search_more);
        } else {
            Device device = mDevices.get(position);
            holder.tvName.setText(device.getName());
            // INVISIBLE rather than GONE keeps every row the same size.
            holder.progressBar.setVisibility(connectingPos == position ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Never zero: an empty list gives 1 so the footer shows alone, and three devices give 4.
        return mDevices == null ? 0 : mDevices.size() == 0 ? 1 : mDevices.size() + 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setMoreDeviceClickListener(OnMoreDeviceClickListener moreDeviceClickListener) {
        this.moreDeviceClickListener = moreDeviceClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivInfo;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_device_name);
            ivInfo = itemView.findViewById(R.id.iv_device_info);
            progressBar = itemView.findViewById(R.id.pb_device);
            // Holders built before setOnItemClickListener get no click handler.
            if (mListener != null) {
                itemView.setOnClickListener((v) -> {
                    // The tapped position is stored before the callback runs, so a bind the
                    // callback triggers already sees it. The row tapped before and the tapped row
                    // are rebound, so only the tapped row shows its progress bar.
                    int lastPos = connectingPos;
                    connectingPos = getLayoutPosition();
                    mListener.onItemClick(DeviceAdapter.this, getLayoutPosition());
                    if (lastPos >= 0) {
                        notifyItemChanged(lastPos);
                    }
                    notifyItemChanged(getLayoutPosition());
                });
            }
        }
    }

    public class FooterViewHolder extends ViewHolder {
        View divider;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.view_divider);
            // Runs after the superclass constructor, so when both listeners are set this handler
            // replaces the item click handler on the footer.
            if (moreDeviceClickListener != null) {
                itemView.setOnClickListener((v) -> moreDeviceClickListener.onMoreDeviceClicked());
            }
        }
    }

}
