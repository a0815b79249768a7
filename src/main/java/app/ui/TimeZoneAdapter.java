/*
 * Lists time zones, one row per map in items, showing the map's "timezoom" text and a check icon
 * when its "select" value is "1". Rows are recycled through a ViewHolder stored in the view's tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class TimeZoneAdapter extends BaseAdapter {
	private Context context;
	private List items;
	private LayoutInflater inflater;

	public TimeZoneAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	private class ViewHolder {
		private ImageView checkIcon;
		private TextView zoneText;
	}

	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_select_zone, null);
			viewHolder = new ViewHolder();
			viewHolder.zoneText = (TextView) view.findViewById(R.id.zone_name);
			viewHolder.checkIcon = (ImageView) view.findViewById(R.id.zone_select);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Both values must be Strings, and a missing "timezoom" or "select" key throws when
		// toString is called on the null it yields.
		Map detail = (Map) items.get(i);
		// A null entry leaves the recycled row showing its previous zone text and icon.
		if (detail != null) {
			viewHolder.zoneText.setText(((String) detail.get("timezoom")).toString());
			String isSelect = ((String) detail.get("select")).toString();
			if (isSelect != null && "1".equals(isSelect)) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space in the row rather than removing it.
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
}
