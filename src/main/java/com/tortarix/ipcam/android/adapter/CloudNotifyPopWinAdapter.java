/*
 * Lists HostDevBean names in cloud_notify_pop_item rows, highlights the row at selectedPosition
 * and reports taps by adapter position. A tap only calls OnItemClickListener; the highlight moves
 * when the caller passes the new index to setSelectedPosition.
 */
package com.tortarix.ipcam.android.adapter;

import com.tortarix.ipcam.android.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.bean.HostDevBean;

import java.util.List;

public class CloudNotifyPopWinAdapter extends RecyclerView.Adapter<CloudNotifyPopWinAdapter.ViewHolder> {


    private List data;
    private LayoutInflater inflater;

    /**
     * Set by the constructor; 0 shows the whole name, any other value splits it.
     */
    private int mode = -1;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    private OnItemClickListener listener;
    private Context context;

    public CloudNotifyPopWinAdapter(Context context, List data, int mode) {
        this.data = data;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    /**
     * Drops taps while the holder has NO_POSITION, such as after its item was removed, or while no
     * listener is set.
     */
    private void onItemClicked(ViewHolder holder,View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && listener != null) {
            listener.onItemClick(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // setSelected puts the row into the selected view state, which state-dependent backgrounds
        // use for the highlight.
        holder.itemView.setSelected(position == selectedPosition);
        Log.i("aaaa","position = "+position);
        Log.i("aaaa","selectedPosition = "+selectedPosition);
        Log.i("aaaa","itemView.isSelectedh = "+holder.itemView.isSelected());
        if (mode == 0) {
            String name = ((HostDevBean) data.get(position)).name;
            holder.nameText.setText(name);
            Log.i("aaaa","tv_sensor_name = "+name);
        } else {
            // The name needs at least one comma, as names[1] is read: 'Door,7' shows Door and tags
            // the text view with 7.
            String[] names = ((HostDevBean) data.get(position)).name.split(",");
            holder.nameText.setText(names[0]);
            holder.nameText.setTag(names[1]);
        }
        holder.itemView.setOnClickListener((view) -> onItemClicked(holder, view));
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.cloud_notify_pop_item, parent, false);
        return new ViewHolder(v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * No range check is made; every row is rebound, so the old highlight is cleared along with the
     * new one being drawn.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        Log.i("aaaa","setSelectedPosition = "+selectedPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public ViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.pop_item_name_text);
        }
    }
}
