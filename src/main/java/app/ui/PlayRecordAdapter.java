/*
 * Shows a list of recording entries, each a header record whose fields are printed as a start and
 * end time, with a delete button on each row. getView binds a recycled row through its ViewHolder.
 * It also attaches row and delete click handlers that report the row index to the registered
 * PlayRecordListener. setRecords swaps in a new list and refreshes the view.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.util.ArrayList;

public class PlayRecordAdapter extends BaseAdapter {

    private Context context;
    /**
     * Every element must be an IoCtrl.CmdHeaderFields; getView casts without checking.
     */
    private ArrayList records;
    private LayoutInflater inflater;
    private PlayRecordListener listener;

    public PlayRecordAdapter(Context context, ArrayList records) {
        this.context = context;
        this.records = records;
        // Takes the inflater from the given context, so the constructor needs a non-null context.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the given list reference as is, then notifies so visible rows rebind against it.
     */
    public void setRecords(ArrayList records) {
        this.records = records;
        notifyDataSetChanged();
    }

    public void setOnItemActionListener(PlayRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        LinearLayout rootLayout;
        TextView timeText;
        TextView nameText;
        ImageButton deleteButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_list_item_play_record, null);
            holder = new ViewHolder();
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.item_play_record);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);
            holder.nameText = (TextView) convertView.findViewById(R.id.record_name);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Log.i("aaaaa", "list position:" + position);
        // Example: subType 8, param1 5, param2 9 and param3 30 give "08:05-09:30".
        IoCtrl.CmdHeaderFields obj = (IoCtrl.CmdHeaderFields) records.get(position);
        // Shown as start and end time, HH:mm-HH:mm
        holder.timeText.setText(String.format("%02d:%02d-%02d:%02d",
                obj.subType, obj.param1, obj.param2, obj.param3));
        // Handlers are reattached on every bind because a recycled row would otherwise report the
        // position it was first created for.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(position);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRowClick(position);
                } else {
                    // With no listener set, a row tap calls IoCtrl.connect with the context and a
                    // message text instead, while delete taps do nothing.
                    IoCtrl.connect(context, "iPlayRecodeListener is null");
                }
            }
        });
        return convertView;
    }

    /**
     * Both callbacks receive the adapter position, which indexes into the current records list.
     */
    public static interface PlayRecordListener {
        
        void onRowClick(int position);

        void onDeleteClick(int position);
    }
}
