/*
 * Renders a month grid of day cells from a list of comma-separated strings. Each cell is coloured
 * by whether its day is enabled, after today, today itself or the selected day. setData swaps the
 * list and selection and then redraws. getView parses each entry and applies backgrounds and text
 * colours in a fixed order, so the selected-day styling, applied last, overrides the earlier
 * colours. The grid is read as seven columns per row.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kwad.sdk.R;

import app.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Raw list whose entries are cast to String; blank cells use a single space for the year-month
	 * and day parts.
	 */
	private List items;
	private String selectedDay;
	private boolean isSelectedMonth;
	
	/**
	 * Computed once when the class is first loaded, so every cell compares against that day for
	 * the rest of the process.
	 */
	@SuppressWarnings("deprecation")
	private static String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	
	public CalendarAdapter(Context context, List items, String selectedDay, boolean isSelectedMonth) {
		this.context = context;
		this.items = items;
		this.selectedDay = selectedDay;
		this.isSelectedMonth = isSelectedMonth;
		Log.i("aaaa", "selday:"+selectedDay);
	}
	
	@Override
	public String getItem(int position) {
		return (String) items.get(position); 
	}

	public void setData(List items, String selectedDay, boolean isSelectedMonth) {
		this.items = items;
		this.selectedDay = selectedDay;
		this.isSelectedMonth = isSelectedMonth;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayViewHolder holder;
		if (convertView != null) {
			holder = (DayViewHolder) convertView.getTag();
		} else {
			holder = new DayViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, null);
			holder.bgView = (TextView) convertView.findViewById(R.id.gridView_day_list_item_bg_img);
			holder.dayText = (TextView)convertView.findViewById(R.id.gridView_day_list_item_day);
			convertView.setTag(holder);
		}
		
		// item format: "yearMonth,day,flag"
		String date = (String) this.items.get(position);

		String yearMonth = date.split(",")[0];
		String day = date.split(",")[1];
		holder.dayText.setText(day);
		// Matches the first and last column of a seven-column row: positions 0, 6, 7 and 13 match,
		// while position 3 does not.
		if ((position+1)%7 == 0 || position%7 == 0) {
			holder.dayText.setTextColor(context.getResources().getColor(R.color.calendar_day_color));
		}
		if (!yearMonth.equals(" ")){
			// A third field of "1" marks the day enabled; the lighter background is used when
			// isSelectedMonth is true.
			if (date.split(",")[2].equals("1")) {
				if (isSelectedMonth) {
					holder.bgView.setBackgroundResource(R.color.calendar_grid_item_enabled_light);
				} else {
					holder.bgView.setBackgroundResource(R.color.calendar_grid_item_enabled);
					
				}
				holder.dayText.setTextColor(context.getResources().getColor(R.color.calendar_day_color));
			} else {
				if (isSelectedMonth) {
					holder.dayText.setTextColor(context.getResources().getColor(R.color.calendar_text_unenabled_light));
				} else {
					// Builds a yyyy-MM-dd string by padding the day to two digits, so day "5"
					// becomes "05", and parses it for comparison with today; days after today get
					// the dimmed colour.
					Date current = DateUtils.parseDate(String.format("%s-%02d",yearMonth, Integer.parseInt(day)));
					
					if (current.getTime() > DateUtils.parseDate(today).getTime())
						holder.dayText.setTextColor(context.getResources().getColor(R.color.calendar_text_unenabled_light));
					else
						holder.dayText.setTextColor(context.getResources().getColor(R.color.calendar_day_color));
				}
				holder.bgView.setBackgroundResource(R.color.calendar_grid_item_enabled);
			}
		} else {
			// Blank padding cell: it gets no text and the plain background.
			holder.bgView.setText("");
			holder.bgView.setBackgroundResource(R.color.calendar_grid_item_enabled);
		}

		// Reset here because a recycled cell may still carry the selected background.
		holder.dayText.setBackgroundResource(R.color.calendar_grid_item_enabled);
		// Guards Integer.parseInt, which would throw on the blank day " ".
		if (!day.equals(" ")) { 
			// Pads to two digits so the built string has the same yyyy-MM-dd form as today and
			// selectedDay.
			if (Integer.parseInt(day) < 10) {
				day = "0"+date.split(",")[1];
			}
			if ((yearMonth+"-"+day).equals(today)){ 
				// The day number is replaced by the today label only when the language code is
				// "ch"; other languages keep the digit.
				if(DateUtils.getLanguageCode(context).equals("ch")){ 
					holder.dayText.setText(R.string.calendar_today);
				}				
			}
			if ((yearMonth+"-"+day).equals(selectedDay)) {
				holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
				holder.dayText.setBackgroundResource(R.color.calendar_grid_item_selected);
			} 
		}		
		
		return convertView;
	}
	
	static class DayViewHolder {
		TextView dayText;
		TextView bgView;
	}
}
