/*
 * Draws one calendar cell for each entry of dayStates, labelled 1..n and given a weekday label
 * from DateUtils.getWeekdayOfDate for the held year and month. A state of 1 colours the number and
 * shows a dot. The cell at todayIndex gets a highlight background and white text, and its dot is
 * hidden. Clicks pass the 1-based day to the DayClickListener. setData swaps the array, year,
 * month and today, then rebinds every cell.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kwad.sdk.R;

import app.util.DateUtils;

import app.listener.DayClickListener;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    /**
     * One byte per day, with index 0 for day 1. Its length is the item count, so it must cover
     * every day to be shown. Only the value 1 is treated as marked.
     */
    private byte[] dayStates;
    /**
     * Zero-based, so currentDay 15 gives 14. A currentDay outside 1..length gives an index that no
     * position matches, so no cell is highlighted.
     */
    private int todayIndex;

    private int year;
    private int month;
    private final DayClickListener listener;
    private final Context context;

    public DayAdapter(Context context, byte[] dayStates, int year, int month, int currentDay, DayClickListener listener) {
        this.context = context;
        this.dayStates = dayStates;
        this.year = year;
        this.month = month;
        this.todayIndex = currentDay - 1;
        this.listener = listener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_calendar, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // 设置日期文本
        holder.dayText.setText(String.valueOf(position + 1));
        // Position 0 is day 1. A weekday result outside 0..6 matches no case, so the label keeps
        // whatever text the recycled view held.
        switch (DateUtils.getWeekdayOfDate(year,month,position + 1)) {
            case 0:
                holder.holidayText.setText(context.getString(R.string.sun));
                break;
            case 1:
                holder.holidayText.setText(context.getString(R.string.mon));
                break;
            case 2:
                holder.holidayText.setText(context.getString(R.string.thu));
                break;
            case 3:
                holder.holidayText.setText(context.getString(R.string.wed));
                break;
            case 4:
                holder.holidayText.setText(context.getString(R.string.the));
                break;
            case 5:
                holder.holidayText.setText(context.getString(R.string.fri));
                break;
            case 6:
                holder.holidayText.setText(context.getString(R.string.sat));
                break;
        }

        // 设置录像标识
        if (dayStates[position] == 1) {
            holder.dayText.setTextColor(context.getColor(R.color.tab_text_color));
            holder.dotIcon.setVisibility(todayIndex == position ? View.GONE : View.VISIBLE);
        } else {
            holder.dayText.setTextColor(context.getColor(R.color.digest_data));
            holder.dotIcon.setVisibility(View.INVISIBLE);
        }
        // The handler reports the position captured at bind time plus one, so position 0 reports
        // day 1.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onDayClicked(position +1);
                }
            }
        });

        // 设置当天标记
        if (todayIndex == position) {
            Log.i("aaaa","cur_day:"+todayIndex);
            holder.dayText.setBackgroundResource(R.drawable.canlendar_today);
            holder.dayText.setTextColor(context.getColor(R.color.white));
            holder.dotIcon.setVisibility(View.GONE);
        } else {
            // Clears a today background that a recycled view may still carry from another
            // position.
            holder.dayText.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return dayStates.length;
    }
    /**
     * notifyDataSetChanged rebinds every cell, because the weekday labels, marks and today
     * highlight can all shift with a new month.
     */
    public void setData(byte[] dayStates, int year, int month, int currentDay, int cur_month){
        this.dayStates = dayStates;
        this.todayIndex = currentDay - 1;
        this.year = year;
        this.month = month;
        notifyDataSetChanged();
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayText;
        ImageView dotIcon;
        TextView holidayText;
        LinearLayout itemLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            // The weekday label comes from day_text and the day number from date_text.
            holidayText = itemView.findViewById(R.id.day_text);
            dayText = itemView.findViewById(R.id.date_text);
            dotIcon = itemView.findViewById(R.id.day_icon);
            itemLayout = itemView.findViewById(R.id.date_layout);
        }
    }
}
