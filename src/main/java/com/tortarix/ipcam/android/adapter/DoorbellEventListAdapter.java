/*
 * Binds a list of IoCtrl.CommandState records to event_list_item rows and sends row actions to a
 * DoorbellEventListener. onBindViewHolder reads the public editMode flag on every bind, so rows
 * switch form only when they are rebound. Some handlers in the non-edit path are attached only if
 * a listener is already set at bind time, so setListener should come before the list is shown.
 * Where no listener exists, IoCtrl.connect is called with a message string instead. setEvents
 * replaces the list and redraws all rows.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.kwad.sdk.R;

import java.util.ArrayList;

import app.util.DateUtils;

/**
 * Lists IoCtrl.CommandState rows in two forms. In editMode a row shows a timestamp with a play
 * action. Otherwise it shows the time parsed from head, with a download state chosen by count.
 */
public class DoorbellEventListAdapter extends RecyclerView.Adapter<DoorbellEventListAdapter.EventViewHolder> {

    /**
     * Untyped list. Every element is cast to IoCtrl.CommandState when bound, so any other element
     * type throws ClassCastException.
     */
    private ArrayList events;
    private Context context;
    private DoorbellEventListener listener;
    private LayoutInflater inflater;
    /**
     * Setting this does not notify the adapter; rows show the new form only after their next bind.
     */
    public boolean editMode = false;

    public DoorbellEventListAdapter(Context context, ArrayList events) {
        this.context = context;
        this.events = events;
        // The inflater comes from the context's system service and is reused for every row
        // created.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList getEvents() {
        return events;
    }

    public void setEvents(ArrayList events) {
        this.events = events;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        // A final copy of the bound position for the anonymous click handlers, so each click
        // reports the position the row had when it was bound.
        final int idx = position;
        final IoCtrl.CommandState record = (IoCtrl.CommandState) events.get(position);

        if (editMode) {
            // timestamp is in seconds. The 1000L makes the product a long, so 1,700,000,000
            // becomes 1,700,000,000,000 ms without overflowing int.
            holder.timeText.setText(DateUtils.formatLocalDateTimeNoZone(record.timestamp * 1000L, false));

            // A type of 1 shows the motion label and icon; any other value shows PIR.
            if (record.type == 1) {
                holder.typeText.setText(context.getString(R.string.event_motion));
                holder.typeIcon.setImageResource(R.drawable.event_motion);
            } else {
                holder.typeText.setText(context.getString(R.string.event_pir));
                holder.typeIcon.setImageResource(R.drawable.event_pir);
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a listener, the click calls IoCtrl.connect with a message instead of
                    // playing.
                    if (listener != null) listener.onPlay(record.timestamp, idx);
                    else IoCtrl.connect(context, "iPlayRecodeListener is null");
                }
            });

            // Detail and progress views are hidden and the play icon is set here, because a
            // recycled row may still carry the state of the non-edit form.
            holder.detailButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(R.drawable.play);
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) listener.onPlay(record.timestamp, idx);
                    else IoCtrl.connect(context, "iPlayRecodeListener is null");
                }
            });

            holder.progressLayout.setVisibility(View.GONE);
        } else {
            // DateTimeStruct parses these head bytes. Its getRaw() is what onSave receives when the row
            // is clicked.
            byte[] head = (byte[]) record.head;
            // The byte casts keep only the low 8 bits of type and flag, and the comparisons below
            // see only those.
            byte recodeType = (byte) record.type;
            byte recordStatus = (byte) record.flag;

            final IoCtrl.DateTimeStruct timeRange = new IoCtrl.DateTimeStruct(head);

            holder.timeText.setText(DateUtils.formatGmtDateTime((timeRange.toMillis()), false));

            // All three status values give the same label. A status outside 0..2 sets no text, so
            // the row keeps the label from its earlier binding.
            if (recodeType == 1) {
                if (recordStatus == 0) {
                    holder.typeText.setText(context.getString(R.string.event_motion));
                } else if (recordStatus == 1) {
                    holder.typeText.setText(context.getString(R.string.event_motion));
                } else if (recordStatus == 2) {
                    holder.typeText.setText(context.getString(R.string.event_motion));
                }
                holder.typeIcon.setImageResource(R.drawable.event_motion_small);
            } else {
                if (recordStatus == 0) {
                    holder.typeText.setText(context.getString(R.string.event_pir_short));
                } else if (recordStatus == 1) {
                    holder.typeText.setText(context.getString(R.string.event_pir_short));
                } else if (recordStatus == 2) {
                    holder.typeText.setText(context.getString(R.string.event_pir_short));
                }
                holder.typeIcon.setImageResource(R.drawable.event_pir_small);
            }

            // Every branch of the count switch below sets playButton visibility again, so the
            // switch decides what finally shows.
            if (record.flag == 1) {
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                holder.playButton.setVisibility(View.GONE);
            }

            // count selects the row state: 1 shows a progress bar, 4 shows the detail button, and
            // any other value shows a download button.
            switch (record.count) {
                case 1: //服务器下载文件
                    holder.detailButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    // frameRate acts as the total and bitrate as the amount done. With bitrate 30
                    // and frameRate 120, the text becomes "25.0", the substring cuts it at the dot
                    // to "25", and the row shows "25%".
                    holder.progressBar.setMax(record.frameRate);
                    holder.progressBar.setProgress(0);
                    // A zero total would divide by zero, so the row shows "0%" with an empty bar.
                    if (record.frameRate == 0) {
                        holder.progressText.setText("0%");
                    } else {
                        String percent = String.valueOf((((double) record.bitrate) / ((double) record.frameRate)) * 100);
                        percent = percent.substring(0, percent.indexOf("."));
                        holder.progressText.setText(percent + "%");
                        holder.progressBar.setProgress(record.bitrate);
                    }
                    // Tapping the progress area cancels this row's download, but the handler is
                    // attached only if a listener is already set.
                    if (listener != null) {
                        holder.progressLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onCancel(idx);
                            }
                        });
                    }
                    break;

                case 4: //分享
                    // The share handler goes on playButton, and the detail button is made visible
                    // for this state.
                    holder.progressBar.setProgress(record.frameRate);
                    holder.detailButton.setVisibility(View.VISIBLE);
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    if (listener != null) {
                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onShare(idx, "recode");
                            }
                        });
                    }
                    break;

                default:
                    holder.detailButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    // The download icon replaces any play icon left on the reused button.
                    holder.playButton.setImageResource(R.drawable.download);
                    holder.progressLayout.setVisibility(View.GONE);
                    if (listener != null) {
                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onDownload(idx);
                            }
                        });
                    }
                    break;
            }

            // Without a listener, IoCtrl.connect is called during binding itself rather than on a
            // click.
            if (listener != null) {
                holder.detailButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onDetail(idx);
                    }
                });

                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onSave(timeRange.getRaw(), idx);
                    }
                });
            } else {
                IoCtrl.connect(context, "iPlayRecodeListener is null");
            }

            // This handler replaces the row handler set just above. Because it checks listener
            // when clicked, a listener set after binding still receives onSave.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSave(timeRange.getRaw(), idx);
                    } else {
                        IoCtrl.connect(context, "iPlayRecodeListener is null");
                    }
                }
            });

            // The save button gives the same result as a row tap: the raw time bytes of this
            // record and its position.
            holder.saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSave(timeRange.getRaw(), idx);
                    } else {
                        IoCtrl.connect(context, "iPlayRecodeListener is null");
                    }
                }
            });
        }
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(R.layout.event_list_item, null);
        EventViewHolder vh = new EventViewHolder(v);
        return vh;
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView timeText;
        TextView typeText;
        ImageButton saveButton;
        ImageButton typeIcon;
        ImageButton playButton;
        ImageButton detailButton;
        ProgressBar progressBar;
        RelativeLayout progressLayout;
        TextView progressText;

        public EventViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            timeText = itemView.findViewById(R.id.time_text);
            typeText = itemView.findViewById(R.id.type_text);
            saveButton = itemView.findViewById(R.id.save_button);
            typeIcon = itemView.findViewById(R.id.type_icon);
            playButton = itemView.findViewById(R.id.play_button);
            detailButton = itemView.findViewById(R.id.detail_button);
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressLayout = itemView.findViewById(R.id.progress_layout);
            progressText = itemView.findViewById(R.id.progress_text);
        }
    }

    @Override
    public int getItemCount() {
        // events must be non-null, because size is read directly.
        return events.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the slot and not the record.
        return position;
    }

    public void setListener(DoorbellEventListener listener) {
        this.listener = listener;
    }

    /**
     * Every pos argument is the adapter position captured when the row was bound.
     */
    public interface DoorbellEventListener {
        public void onPlay(long timestamp, int pos);
        public void onCancel(int pos);
        public void onSave(byte[] time_begin, int pos);
        public void onShare(int pos, String type);
        public void onDownload(int pos);
        public void onDetail(int pos);
    }
}
