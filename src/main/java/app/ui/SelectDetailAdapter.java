/*
 * Renders a selectable list of options with a check icon on the chosen rows, in one of several row
 * styles picked by selectMode. In mode 0 each item is a Map holding a sound name and a "select"
 * flag. In every other mode each item is a SelectDetailBean whose description becomes the title
 * and whose check state controls the icon. Mode 3 also shows a second, smaller description. The
 * mode is fixed at construction, and both list fields point at the one list passed in, so getCount
 * and getItem give the same answer on either branch.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortarix.ipcam.android.bean.SelectDetailBean;

import java.util.List;
import java.util.Map;

public class SelectDetailAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Mode 0 reads from this field and every other mode reads detailItems; the constructor sets
	 * both to the same list.
	 */
	private List soundItems;
	List detailItems;
	private LayoutInflater inflater;
	/**
	 * Set once in the constructor; values other than 0 and 3 all render the same title-and-check
	 * row.
	 */
	private int selectMode = -1;

	public SelectDetailAdapter(Context context, List detailItems, int selectMode) {
		this.context = context;
		this.detailItems = detailItems;
		this.soundItems = detailItems;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectMode = selectMode;
	}

	public int getCount() {
		// Both fields reference one list, so the count is the same in every mode.
		return selectMode == 0 ? soundItems.size() : detailItems.size();
	}

	public Object getItem(int i) {
		return selectMode == 0 ? soundItems.get(i) : detailItems.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	private class ViewHolder {
		private ImageView checkIcon;
		private TextView titleText;
		private TextView subtitleText;
	}

	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.item_list_select_detail, null);
			viewHolder = new ViewHolder();
			viewHolder.titleText = (TextView) view.findViewById(R.id.detail_name);
			viewHolder.subtitleText = (TextView) view.findViewById(R.id.name2);
			viewHolder.checkIcon = (ImageView) view.findViewById(R.id.select);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Mode 0 needs "soundName" and "select" present and non-null in each map, since toString
		// is called on both; a select value of "1" shows the check icon.
		if (selectMode == 0) {
			Map detail = (Map) soundItems.get(i);
			// A null map leaves the recycled row showing whatever it displayed before.
			if (detail != null) {
				viewHolder.titleText.setText(detail.get("soundName").toString());
				String isSelect = detail.get("select").toString();
				if (isSelect != null && "1".equals(isSelect)) {
					viewHolder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.checkIcon.setVisibility(View.INVISIBLE);
				}
			}
		} else if (selectMode == 2) {
			// Modes 2 and 4 to 9 take the same path as the final else: title from getDes, icon
			// visible only when isCheck is true.
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			// INVISIBLE keeps the icon's space in the row rather than removing it.
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		}
		else if (selectMode == 3) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			// Only this mode makes the subtitle visible; the other modes never change its
			// visibility, so it keeps the layout's setting there.
			viewHolder.subtitleText.setVisibility(View.VISIBLE);
			viewHolder.subtitleText.setText(bean.getDes_small());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 4) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 5) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 6) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 7) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 8) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		} else if (selectMode == 9) {
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		}
		else {
			// Any mode value not listed above, including -1 if passed, also expects
			// SelectDetailBean items.
			SelectDetailBean bean = (SelectDetailBean) detailItems.get(i);
			viewHolder.titleText.setText(bean.getDes());
			if (bean.isCheck())
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
