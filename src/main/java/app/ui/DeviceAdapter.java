/*
 * Lists devices, one row per map in the items list, showing its name and device id and colouring
 * the selected row orange and the others white. Rows are recycled through a ViewHolder kept in the
 * view's tag. The selected index is static, so every instance of this adapter shares it.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.ViewUtils;

import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {

    public Context context;
    public List items;
    /**
     * -1 highlights no row; setSelectedPosition does not refresh the list, so the new colour
     * appears only when rows are rebound.
     */
    public static int selectedPosition = -1;
    
    public DeviceAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }
    
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    class ViewHolder {
        TextView nameText;
        TextView deviceIdText;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.device_custom, null);
            viewHolder.deviceIdText = (TextView) ViewUtils.findView(view, R.id.custom);
            viewHolder.nameText = (TextView) ViewUtils.findView(view, R.id.name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Each item must be a Map whose "name" and "did" values are Strings; any other value type
        // throws ClassCastException.
        Map carInfo = (Map) items.get(i);
        String id = (String) carInfo.get("name");
        String mid = (String) carInfo.get("did");
        viewHolder.nameText.setText(id);
        viewHolder.deviceIdText.setText(mid);
        // Both branches set the colour because a recycled row still carries the colour of the row
        // it last showed.
        if (i == selectedPosition) {
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.orange));
            viewHolder.deviceIdText.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.deviceIdText.setTextColor(context.getResources().getColor(R.color.white));
        }
        return view;
    }
}
