/*
 * Adapts a raw list of network entries to rows, reusing recycled row views and filling each one
 * from a single entry's decoded name, mode and signal level.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.util.List;

/**
 * Rows of WifiSettingActivity's network list (IoCtrl.Header36Fields): name, a lock for modes of 2
 * and up, and signal bars by level as on that screen's current-network panel.
 */
public class WifiListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * A raw List, so getView casts each element; an element that is not a Header36Fields throws
     * ClassCastException.
     */
    private final List list;

    public WifiListAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the row's place, not the network it shows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; a reused row has its name, lock and bars
        // all set again below, so nothing from its previous entry remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, parent, false);
        }
        IoCtrl.Header36Fields wifi = (IoCtrl.Header36Fields) list.get(position);
        ((TextView) convertView.findViewById(R.id.ssid_text)).setText(IoCtrl.decodeUtf8UntilNul(wifi.data));
        // Modes 0 and 1 hide the lock with INVISIBLE, which keeps its space so names stay aligned.
        convertView.findViewById(R.id.lock_icon).setVisibility(wifi.mode < 2 ? View.INVISIBLE : View.VISIBLE);
        // Level buckets: 67 and up gives three bars, 34 to 66 two, 1 to 33 one, and 0 or below
        // none; a level of 50 shows two bars.
        int level = wifi.level;
        ((ImageView) convertView.findViewById(R.id.signal_bar)).setImageResource(level >= 67 ? R.drawable.ipc_wifi_three_bars
                : level >= 34 ? R.drawable.ipc_wifi_two_bars : level > 0 ? R.drawable.ipc_wifi_one_bar : R.drawable.ipc_wifi_zero_bar);
        return convertView;
    }
}
