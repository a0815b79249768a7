/*
 * Lists string entries in a popup and reports taps by adapter position to an
 * OnSensorSelectedListener. The mode given at construction decides how each string is shown: mode
 * 0 uses the text as it is with a fixed icon per position, and any other mode splits it into a
 * label and a view tag. The highlight follows selectedPosition, which only setSelectedPosition
 * changes. A tap reports the position but leaves it to the caller to update the selection.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;

import java.util.List;

public class SensorPopWinAdapter extends RecyclerView.Adapter<SensorPopWinAdapter.ViewHolder> {
    private List items;
    private LayoutInflater inflater;
    private Context context;
    private OnSensorSelectedListener listener;
    /**
     * Starts at 0, so the first row stays highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    private int mode = -1;

    public SensorPopWinAdapter(Context context, List items, int mode) {
        this.items =items;
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    public interface OnSensorSelectedListener {
        void onSensorSelected(int position);
    }
    /**
     * getAdapterPosition is read when the click happens, so the reported index stays current after
     * inserts or moves. A tap is dropped when the position is NO_POSITION, as it is while the
     * holder is being removed, or when no listener is set.
     */
    private void notifyPosition(ViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && listener != null) {
            listener.onSensorSelected(position);
        }
    }

    public void setListener(OnSensorSelectedListener listener) {
        this.listener = listener;
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pop_sensor_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 设置item的文字和图标
        holder.itemView.setSelected(position == selectedPosition);
        Log.i("aaaa", "position = " + position);
        Log.i("aaaa", "selectedPosition = " + selectedPosition);
        Log.i("aaaa", "itemView.isSelectedh = " + holder.itemView.isSelected());

        // In mode 0, position 0 hides the icon but keeps its space, and positions 1 to 4 get fixed
        // drawables. Later positions keep whatever image the layout or the recycled row already
        // had.
        if (mode == 0) {
            String weekName = (String) items.get(position);
            holder.nameText.setText(weekName);
            Log.i("aaaa", "tv_sensor_name = " + weekName);
            holder.iconView.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            if (position == 1) {
                holder.iconView.setImageResource(R.drawable.icon_mini);
            }
            if (position == 2) {
                holder.iconView.setImageResource(R.drawable.icon_menu);
            }
            if (position == 3) {
                holder.iconView.setImageResource(R.drawable.icon_max);
            }
            if (position == 4) {
                holder.iconView.setImageResource(R.drawable.icon_hide);
            }
        } else {
            String str = (String) items.get(position);
            // Each entry must contain a comma. For example, "Gate,07" shows Gate with tag "07",
            // while an entry with no comma makes devStr[1] throw.
            String devStr[] = str.split(",");
            holder.nameText.setText(devStr[0]);
            holder.nameText.setTag(devStr[1]);
        }

        holder.itemView.setOnClickListener(v -> notifyPosition(holder,v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_sensor_name);
            iconView = itemView.findViewById(R.id.ic_checkbox);
        }
    }


    // 设置选中位置并刷新UI
    public void setSelectedPosition(int position) {
        // There is no range check, so a position outside the list just highlights no row. The
        // whole list is redrawn so that both the old and the new selection update.
        selectedPosition = position;
        Log.i("aaaa", "setSelectedPosition = " + selectedPosition);
        notifyDataSetChanged();
    }
}
