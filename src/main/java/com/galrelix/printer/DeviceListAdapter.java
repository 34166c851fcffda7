/*
 * Turns each ListBluetoothDevice into a row showing name and address. A tap makes that device
 * PrinterUtil's current printer, shows a wait toast and closes the hosting screen with RESULT_OK.
 */
package com.galrelix.printer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelix.R;

import java.util.List;

class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    Context context;
    List<ListBluetoothDevice> list;

    public DeviceListAdapter(Context context, List<ListBluetoothDevice> list) {
        this.context = context;
        // Stored by reference rather than copied, so later changes to the caller's list show after
        // notifyDataSetChanged.
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        holder.DeviceName.setText(list.get(pos).DeviceName);
        holder.deviceMacAddress.setText(list.get(pos).deviceMacAddress);

        holder.Root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only replaces the shared printer object; the connection itself is made later
                // from MainActivity's print button.
                PrinterUtil.ToggleConnection(list.get(pos).device);
                Toast.makeText(context, "Please wait we are connecting...", Toast.LENGTH_SHORT).show();
                ((Activity) context).setResult(Activity.RESULT_OK);
                ((Activity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View Root;
        TextView DeviceName;
        TextView deviceMacAddress;


        public ViewHolder(View itemView) {
            super(itemView);
            Root = itemView.findViewById(R.id.root);
            DeviceName = itemView.findViewById(R.id.devic_name_item_tv);
            deviceMacAddress = itemView.findViewById(R.id.devic_mnac_item_tv);
        }
    }
}
