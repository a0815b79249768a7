package listener;

import android.widget.ImageButton;

import com.tortarix.ipcam.android.bean.HostDevBean;

/**
 * Taps on a device row of HostRecyclerAdapter: viewId is the tapped view, button is only set for
 * the transcode button. onDeviceClick is the row's more button.
 */
public interface DeviceActionListener {
    void onDeviceClick(HostDevBean device);

    void onDeviceAction(int viewId, ImageButton button, HostDevBean device);
}
