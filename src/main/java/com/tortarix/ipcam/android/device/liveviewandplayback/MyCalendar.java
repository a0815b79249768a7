/*
 * Builds a month as a list of comma-separated cell strings and hands them to a single adapter that
 * is reused across months. initData stores the selected day and month flag, then calls showMonth,
 * which pads the week before day 1 with blank cells and adds one "yyyy-MM,day,flag" cell per day.
 * A tap splits the cell apart again and reports it, ignoring padding cells and taps made before a
 * listener is set.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ui.CalendarAdapter;
import app.util.DateUtils;

/**
 * Month grid of SelectDayActivity, seven columns from Sunday, cells drawn by CalendarAdapter. A
 * tapped day is reported with its cell and "yyyy-MM-dd-flag", flag being that day's byte ("0":
 * no recording).
 */
public class MyCalendar extends LinearLayout implements AdapterView.OnItemClickListener {
    public interface OnDaySelectListener {
        void onDaySelected(View view, String day);
    }

    private final GridView grid;
    private CalendarAdapter adapter;
    private String selectedDay;
    private boolean isSelectedMonth;
    private OnDaySelectListener listener;

    public MyCalendar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setOnItemClickListener(this);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the month of selectedDay (yyyy-MM-dd), which is marked.
     */
    public void initData(byte[] flags, String selectedDay, boolean isSelectedMonth) {
        this.selectedDay = selectedDay;
        this.isSelectedMonth = isSelectedMonth;
        showMonth(DateUtils.toCalendar(selectedDay), flags);
    }

    public void setOnDaySelectListener(OnDaySelectListener listener) {
        this.listener = listener;
    }

    /**
     * flags holds one byte per day, day 1 at index 0; days past its end count as 0.
     */
    public void showMonth(Calendar month, byte[] flags) {
        // Cloned so that setting day 1 does not change the caller's Calendar.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        String yearMonth = String.format(Locale.US, "%04d-%02d", first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1);
        List<String> items = new ArrayList<>();
        // One blank cell for each weekday before the 1st: a month starting on a Wednesday (4) gets
        // three, for Sunday, Monday and Tuesday.
        for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
            items.add(" , ");
        }
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            // Day 5 with flags[4] = 1 becomes "yyyy-MM,5,1"; with a 3-byte flags array, days 4
            // onward get 0.
            items.add(yearMonth + "," + day + "," + (flags != null && day <= flags.length ? flags[day - 1] : 0));
        }
        // The adapter is created once; later months replace its data, so the grid keeps the same
        // adapter.
        if (adapter == null) {
            adapter = new CalendarAdapter(getContext(), items, selectedDay, isSelectedMonth);
            grid.setAdapter(adapter);
        } else {
            adapter.setData(items, selectedDay, isSelectedMonth);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A padding cell " , " splits into " " and " ", so an item[0] of a single space marks a
        // blank cell.
        String[] item = adapter.getItem(position).split(",");
        if (listener == null || item[0].equals(" ")) {
            return;
        }
        // Rebuilds the day text: cell "yyyy-MM,5,1" gives "yyyy-MM-05-1".
        listener.onDaySelected(view, String.format(Locale.US, "%s-%02d-%s", item[0], Integer.parseInt(item[1]), item[2]));
    }
}
