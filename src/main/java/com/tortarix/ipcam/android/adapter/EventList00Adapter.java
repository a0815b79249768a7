/*
 * Shows a list of IoCtrl.CommandState records in one of two row layouts, chosen by playbackMode.
 * getItemViewType returns 1 while playbackMode is on, which makes onCreateViewHolder build
 * PlaybackViewHolder; onBindViewHolder then casts the holder back to that type. That pairing holds
 * because setPlaybackMode calls notifyDataSetChanged, so rows are rebound under the new type. Edit
 * and default rows report actions to an EventListener, and playback rows report taps with their
 * record to a PlaybackEventListener. setSelectedPosition, selectOrClear and clearSelection move
 * the single selectedPosition and redraw only the rows it left and entered.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.kwad.sdk.R;

import java.util.ArrayList;

import app.util.DateUtils;

/**
 * Binds rows in three modes checked in order: editMode (unless playbackMode is on), then playbackMode, then a default
 * download-state view. Every element of events is cast to IoCtrl.CommandState.
 */
public class EventList00Adapter extends RecyclerView.Adapter<EventList00Adapter.HoldView> {

    private ArrayList events;
    private Context context;
    private LayoutInflater inflater;
    private EventListener listener;
    private PlaybackEventListener playbackListener;
    /**
     * Public and changed without notifying the adapter; rows take the new form only on their next
     * bind. It has no effect while playbackMode is on.
     */
    public boolean editMode = false;
    /**
     * Changed only through setPlaybackMode, which also redraws every row, so the view type and
     * bind branch stay in step.
     */
    private boolean playbackMode = false;
    /**
     * NO_POSITION means no row is highlighted. Only one position is held at a time.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public EventList00Adapter(Context context, ArrayList events){
        this.context = context;
        this.events = events;
        this.inflater= LayoutInflater.from(context);
    }

    public ArrayList getEvents() {return events;}

    public void setEvents(ArrayList events){
        this.events = events;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final HoldView holder, final int position){
        // The cast throws ClassCastException for any element that is not an IoCtrl.CommandState.
        final IoCtrl.CommandState record = (IoCtrl.CommandState) events.get(position);
        // The check order means playbackMode takes priority: with both flags on, rows bind in
        // playback form.
        if (editMode && !playbackMode) {
            // Seconds are converted to milliseconds as a long product. For example, 1,700,000,000
            // becomes 1,700,000,000,000.
            holder.timeText.setText(DateUtils.formatLocalDateTimeNoZone((record.timestamp * 1000L), false));

            // A type of 1 means motion; any other value shows PIR.
            if(record.type == 1) {
                holder.typeText.setText(context.getString(R.string.event_motion));
                holder.typeIcon.setImageResource(R.drawable.event_motion_small);
            }else{
                holder.typeText.setText(context.getString(R.string.event_pir));
                holder.typeIcon.setImageResource(R.drawable.event_pir_small);
            }

            // Both handlers report the position passed to this bind. With no listener, they call
            // IoCtrl.connect with a message instead.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null) listener.onPlay(record.timestamp, position);
                    else IoCtrl.connect(context, "iPlayRecodeListener is null");
                }
            });

            // The detail and progress views are hidden because a recycled row may carry them from
            // the default form.
            holder.detailButton.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(R.drawable.play);
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null) listener.onPlay(record.timestamp, position);
                    else IoCtrl.connect(context, "iPlayRecodeListener is null");
                }
            });
            holder.progressLayout.setVisibility(View.GONE);
        }else if (playbackMode) {
            // The cast holds because getItemViewType returned 1 for this row. PlaybackViewHolder
            // nulls playButton, detailButton, progressBar, progressLayout and progressText, so no
            // other branch may ever bind a playback holder.
            PlaybackViewHolder playbackHolder = (PlaybackViewHolder) holder;
            byte[] head = (byte[]) record.head;
            int event = (int)record.type;

            // Time comes from the head bytes here, not from timestamp as in the edit branch.
            IoCtrl.DateTimeStruct timeRange = new IoCtrl.DateTimeStruct(head);

            playbackHolder.timeText.setText(DateUtils.formatGmtTime(timeRange.toMillis(), false));

            // Events 1 and 4 both show the timer label and motion icon. A value outside 1..5
            // leaves the text and icon from an earlier binding.
            if (event == 1) {
                playbackHolder.typeText.setText(context.getString(R.string.timer));
                playbackHolder.eventIcon.setImageResource(R.drawable.play_icon_motion);
            } else if (event == 2) {
                playbackHolder.typeText.setText(context.getString(R.string.video_call));
                playbackHolder.eventIcon.setImageResource(R.drawable.play_icon_video);
            } else if (event == 3) {
                playbackHolder.typeText.setText(context.getString(R.string.event_alarm));
                playbackHolder.eventIcon.setImageResource(R.drawable.play_icon_alarm);
            } else if (event == 4) {
                playbackHolder.typeText.setText(context.getString(R.string.timer));
                playbackHolder.eventIcon.setImageResource(R.drawable.play_icon_motion);
            } else if (event == 5) {
                playbackHolder.typeText.setText(context.getString(R.string.event_manual));
                playbackHolder.eventIcon.setImageResource(R.drawable.play_icon_manual);
            }

            // The animation frames are the ImageView's drawable. The null checks skip start and
            // stop when it holds none or a drawable of another kind returns null.
            AnimationDrawable playingAnimationDrawble = (AnimationDrawable) playbackHolder.playingAnimation.getDrawable();
            // The selected row shows its highlight, a pause icon and a running animation. Every
            // other row hides the highlight and stops the animation, so a recycled view does not
            // keep animating.
            if (position == selectedPosition) { //若是选中项
                playbackHolder.selectedLayout.setVisibility(View.VISIBLE);
                playbackHolder.typeIcon.setImageResource(R.drawable.pause_icon);
                if(playingAnimationDrawble != null && !playingAnimationDrawble.isRunning()) playingAnimationDrawble.start();
            } else {
                playbackHolder.selectedLayout.setVisibility(View.GONE);
                playbackHolder.typeIcon.setImageResource(R.drawable.play_icon);
                if(playingAnimationDrawble != null && playingAnimationDrawble.isRunning()) playingAnimationDrawble.stop();
            }

            // The tap listener is set on the whole itemView and passes the record itself, so the
            // receiver needs no lookup in events.
            playbackHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("iPlaybackEventListener","sAvEvent = " + record.type);
                    if(playbackListener != null) playbackListener.onEventClick(record, position);
                    else IoCtrl.connect(context, "iPlaybackEventListener is null");
                }
            });
        } else{
            // The default form reads its time from the head bytes, like the playback form, but
            // shows a date and time through formatGmtDateTime.
            byte[] head = (byte[]) record.head;
            byte recodeType = (byte) record.type;

            final IoCtrl.DateTimeStruct timeRange = new IoCtrl.DateTimeStruct(head);

            holder.timeText.setText(DateUtils.formatGmtDateTime((timeRange.toMillis()), false));

            // Types 1 and 4 share a label and icon. A type outside 0..5 sets neither, so the row
            // keeps what its earlier binding showed.
            if(recodeType == 0){
                holder.typeText.setText(context.getString(R.string.event_pir_short));
                holder.typeIcon.setImageResource(R.drawable.event_pir);
            }else if(recodeType == 1){
                holder.typeText.setText(context.getString(R.string.timer));
                holder.typeIcon.setImageResource(R.drawable.event_motion);
            }else if(recodeType == 2){
                holder.typeText.setText(context.getString(R.string.video_call));
                holder.typeIcon.setImageResource(R.drawable.event_call);
            }else if(recodeType == 3){
                holder.typeText.setText(context.getString(R.string.event_alarm));
                holder.typeIcon.setImageResource(R.drawable.event_alarm);
            }else if(recodeType == 4){
                holder.typeText.setText(context.getString(R.string.timer));
                holder.typeIcon.setImageResource(R.drawable.event_motion);
            }else if (recodeType == 5){
                holder.typeText.setText(context.getString(R.string.event_manual));
                holder.typeIcon.setImageResource(R.drawable.event_manual);
            }

            // Each branch of the count switch sets playButton visibility again, so the switch
            // decides what finally shows.
            if(record.flag == 1) {
                holder.playButton.setVisibility(View.VISIBLE);
            }else {
                holder.playButton.setVisibility(View.GONE);
            }

            // count 1 shows download progress, 4 shows the detail button, and any other value
            // shows a download button.
            switch (record.count){
                case 1: //服务器下载文件
                    holder.detailButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.progressLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setMax(record.frameRate);
                    holder.progressBar.setProgress(0);

                    // A zero frameRate would make the division meaningless, so the text is fixed
                    // at "0%" and the bar stays empty.
                    if(record.frameRate == 0){
                        holder.progressText.setText("0%");
                    }else {
                        // With bitrate 45 and frameRate 180, the ratio is 0.25, the string is
                        // "25.0", and cutting at the dot gives "25%".
                        String percent = String.valueOf((((double)record.bitrate) / ((double)record.frameRate)) * 100 );
                        percent = percent.substring(0,percent.indexOf("."));
                        holder.progressText.setText(percent +"%");
                        holder.progressBar.setProgress(record.bitrate);
                    }

                    // The cancel handler is attached only if a listener exists at bind time.
                    if (listener != null) {
                        holder.progressLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onCancel(position);
                            }
                        });
                    }
                    break;

                case 4: //分享
                    // This state fills the bar to its maximum, then hides it along with
                    // playButton, leaving the detail button visible.
                    holder.progressBar.setProgress(record.frameRate);
                    holder.detailButton.setVisibility(View.VISIBLE);
                    holder.progressLayout.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    if(listener != null){
                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onShare(position, "recode");
                            }
                        });
                    }
                    break;

                default:
                    holder.detailButton.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    // The download icon replaces any play icon left from the edit form on this
                    // reused button.
                    holder.playButton.setImageResource(R.drawable.download);
                    holder.progressLayout.setVisibility(View.GONE);
                    if(listener != null){
                        holder.playButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                listener.onDownload(position);
                            }
                        });
                    }
                    break;
            }

            // Without a listener, IoCtrl.connect runs during binding, not on a tap.
            if (listener != null) {
                holder.detailButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onDetail(position);
                    }
                });

                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onSave(timeRange.getRaw(), position);
                    }
                });
            }else {
                IoCtrl.connect(context, "iPlayRecodeListener is null");
            }

            // This replaces the itemLayout handler set just above. Because it checks listener at
            // tap time, a listener set after binding still receives onSave.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener != null){
                        listener.onSave(timeRange.getRaw(), position);
                    }else {
                        IoCtrl.connect(context, "iPlayRecodeListener is null");
                    }
                }
            });

            // The save button sends the same raw time bytes and position as a row tap.
            holder.saveButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(listener != null) {
                        listener.onSave(timeRange.getRaw(), position);
                    }else {
                        IoCtrl.connect(context, "iPlayRecodeListener is null");
                    }
                }
            });
        }
    }

    @Override
    public HoldView onCreateViewHolder(ViewGroup parent, int viewType) {
        HoldView holder;
        // View type 0 builds the normal row; any other value builds the playback row with its own
        // layout.
        if (viewType == 0) {
            // create a new normal view
            View v = inflater.inflate(R.layout.event_list_item, null);
            holder = new HoldView(v);

        } else {
            // create a new playback view
            View v = inflater.inflate(R.layout.playback_event_list_item, null);
            holder = new PlaybackViewHolder(v);
        }

        return holder;
    }

    /**
     * The super constructor looks up the normal row views first; the download-related ones are
     * then cleared because the playback layout is handled through selectedLayout, playingAnimation
     * and eventIcon.
     */
    class PlaybackViewHolder extends HoldView{
        LinearLayout selectedLayout;
        ImageView playingAnimation;
        ImageView eventIcon;

        public PlaybackViewHolder(View itemView){
            super(itemView);
            playButton = null;
            detailButton = null;
            progressBar = null;
            progressLayout = null;
            progressText = null;

            selectedLayout = itemView.findViewById(R.id.selected_item_layout);
            playingAnimation = itemView.findViewById(R.id.playing_animation);
            eventIcon = itemView.findViewById(R.id.event_icon);
        }
    }

    /**
     * This holder is shared by both row types. itemLayout, timeText, typeText, saveButton and
     * typeIcon are also read from playback rows.
     */
    public class HoldView extends RecyclerView.ViewHolder{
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

        public HoldView(View itemView){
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
        return events.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Every row has the same type, so switching modes must rebuild all holders, not just some.
        if (playbackMode) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The full redraw makes every row pass through getItemViewType again, so holders match the new
     * mode.
     */
    public void setPlaybackMode(boolean playbackMode){
        this.playbackMode = playbackMode;
        notifyDataSetChanged();
    }

    public void setListener(EventListener listener){
        this.listener = listener;
    }

    public void setPlaybackListener(PlaybackEventListener listener){
        this.playbackListener = listener;
    }

    //设置当前选中项
    public void setSelectedPosition(int position) {
        // The old and new rows are both redrawn, so the highlight moves. With 10 items, going from
        // 2 to 5 notifies rows 2 and 5.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        /*   position为NO_POSITION，相当于清除Adapter记录的item选中记录
         *   超出子项范围的位置不刷新
         */
        if (oldPosition >= 0 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }

        if(selectedPosition >= 0 && selectedPosition < getItemCount()){
            notifyItemChanged(selectedPosition);
        }
    }

    public void selectOrClear(int position) {
        // A position such as -1, or one equal to the item count, clears the selection instead of
        // storing an out-of-range index.
        if (position >= 0 && position < getItemCount()) { //若位置在子项范围内
            setSelectedPosition(position); //选中子项
        } else { //若位置不在子项范围内
            clearSelection(); //清除当前选中项
        }
    }

    public void clearSelection() { //清除选中项
        // Only the row that was highlighted is redrawn, and only if it is still within the list.
        int oldPosition = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        if (oldPosition >= 0 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the slot and not the record.
        return position;
    }

    /**
     * Every pos argument is the position captured when the row was bound.
     */
    public interface EventListener {
        public void onPlay(long timestamp, int pos);
        public void onCancel(int pos);
        public void onSave(byte[] time_begin, int pos);
        public void onShare(int pos, String type);
        public void onDownload(int pos);
        public void onDetail(int pos);
    }

    /**
     * Only playback rows call this. It receives the record as well as its position.
     */
    public interface PlaybackEventListener{
        void onEventClick(IoCtrl.CommandState record, int pos);
    }
}
