/*
 * Lists nearby Wi-Fi Direct peers, showing each one's name, a text label for its status and a
 * progress bar. setP2pDevices copies in a fresh peer list and redraws. A tap stores the row's
 * index in connectingPos before calling the item listener. The listener is read when a holder is
 * built, so set it before rows are created.
 */
package com.belnenex.hwcar.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.hwcar.R;

import java.util.ArrayList;
import java.util.List;

public class WifiP2pDeviceAdapter extends RecyclerView.Adapter<WifiP2pDeviceAdapter.ViewHolder> {

    private List<WifiP2pDevice> p2pDevices;
    private OnItemClickListener mListener;
    /**
     * -1 means no row has been tapped.
     */
    private int connectingPos = -1;//当前正在连接的position

    public WifiP2pDeviceAdapter() {
        p2pDevices = new ArrayList<>();
    }

    /**
     * A null list clears the rows instead of failing; the entries are copied, not kept by
     * reference.
     */
    public void setP2pDevices(List<WifiP2pDevice> devices) {
        p2pDevices.clear();
        if (devices != null) {
            p2pDevices.addAll(devices);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiP2pDevice device = p2pDevices.get(position);
        holder.tvName.setText(device.deviceName);
        holder.tvState.setText(getWifiP2pStatus(device.status));
        // connectingPos is not reset when the list changes, so the bar stays on the same index
        // after a refresh.
        holder.progressBar.setVisibility(connectingPos == position ? View.VISIBLE : View.INVISIBLE);
    }

    public WifiP2pDevice getItem(int position) {
        if (position >= p2pDevices.size()) {
            return null;
        }
        return p2pDevices.get(position);
    }

    @Override
    public int getItemCount() {
        return p2pDevices.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Maps the platform status constants to short labels; any other value gives an empty string.
     */
    private String getWifiP2pStatus(int status) {
        String text = "";
        switch (status) {
            case WifiP2pDevice.AVAILABLE:
                text = "可用的";
                break;
            case WifiP2pDevice.INVITED:
                text = "邀请中";
                break;
            case WifiP2pDevice.CONNECTED:
                text = "连接中";
                break;
            case WifiP2pDevice.FAILED:
                text = "失败的";
                break;
            case WifiP2pDevice.UNAVAILABLE:
                text = "不可用";
                break;
        }
        return text;
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvState;
        ProgressBar progressBar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvState = itemView.findViewById(R.id.tv_device_state);
            progressBar = itemView.findViewById(R.id.pb_device);
            if (mListener != null) {
                itemView.setOnClickListener((v) -> {
                    // No rebind is requested here, so the progress bar only moves when rows are
                    // next bound, such as after setP2pDevices.
                    connectingPos = getLayoutPosition();
                    mListener.onItemClick(WifiP2pDeviceAdapter.this, getLayoutPosition());
                });
            }
        }
    }
}
