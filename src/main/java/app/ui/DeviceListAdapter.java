/*
 * Lists scanned cameras by DID in simple_list_item_1 rows. mode decides whether each element is
 * cast to DeviceItem (mode 1) or BluetoochBean (any other mode). The cast is used both for the
 * label and for choosing which abstract callback a tap calls. Subclasses supply the two callbacks.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortarix.ipcam.android.bean.BluetoochBean;
import com.tortarix.ipcam.android.device.adddevice.DeviceItem;

import java.util.List;

/**
 * A list of found cameras, one DID per row: Bluetooth LE scan results (BluetoochBean), or with
 * mode 1 the cameras found on the local network (DeviceItem). A tapped row goes to
 * onDeviceSelected or onItemSelected.
 */
public abstract class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * This is a raw list whose element type must match mode, or the casts in getView throw
     * ClassCastException.
     */
    private List devices;
    private final int mode;

    public DeviceListAdapter(Context context, List<BluetoochBean> devices) {
        this(context, devices, 0);
    }

    public DeviceListAdapter(Context context, List devices, int mode) {
        this.context = context;
        this.devices = devices;
        this.mode = mode;
    }

    protected abstract void onDeviceSelected(BluetoochBean device);

    protected abstract void onItemSelected(DeviceItem item);

    /**
     * setDevices accepts only BluetoochBean lists, so it fits the adapter only when mode is not 1.
     */
    public void setDevices(List<BluetoochBean> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. The label and click listener are set again on each call, so a
        // reused view points at its current item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final Object item = devices.get(position);
        ((TextView) convertView).setText(mode == 1 ? ((DeviceItem) item).getDid() : ((BluetoochBean) item).getDid());
        convertView.setOnClickListener(v -> {
            if (mode == 1) {
                onItemSelected((DeviceItem) item);
            } else {
                onDeviceSelected((BluetoochBean) item);
            }
        });
        return convertView;
    }
}
