/*
 * Shows a device's recorded events as RecyclerView rows, each an IoCtrl.CommandState bound to a
 * title, an event-type label and a Glide-loaded thumbnail. When useThumbnail is set, binding calls
 * generateThumbnail, which either reuses a jpg cached under the device's cloud_snapshot directory
 * or has FFmpegKit extract the first frame of record.user into it in the background. On success
 * the jpg path goes into record.name and a row refresh is posted through the supplied Handler, so
 * the row is rebound and Glide loads the jpg. Otherwise Glide decodes frame 0 itself. At most one
 * row is selected: it shows a badge with a running play animation and no mask.
 */
package com.tortarix.ipcam.android.adapter;

import com.tortarix.ipcam.android.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.util.AppPrefs;

public class  CloudMessagePalyAdapter extends RecyclerView.Adapter<CloudMessagePalyAdapter.PlaybackViewHolder> {

    private Context context;
    private ArrayList data;
    /**
     * Carries the row refresh after a background frame extraction, so notifyItemChanged runs on
     * this handler's thread instead of inside the FFmpegKit callback.
     */
    private final Handler snapshotHandler;
    /**
     * True: thumbnails come from the jpg path stored in record.name; false: Glide decodes a frame
     * straight from record.user.
     */
    private boolean useThumbnail;
    private String snapshotSubDir;
    private HostDevBean device;
    /**
     * Index of the highlighted row; -1 means none.
     */
    private int selectedPosition = -1;
    private OnPlaybackClickListener listener;
    private LayoutInflater inflater;

    public CloudMessagePalyAdapter(Context context, HostDevBean device, ArrayList data, boolean useThumbnail, String snapshotSubDir, Handler handler) {
        this.context = context;
        this.data = data;
        this.useThumbnail = useThumbnail;
        this.snapshotHandler = handler;
        this.device = device;
        this.snapshotSubDir = snapshotSubDir;
        inflater = LayoutInflater.from(context);
    }

    private void notifyItemAt(int pos) {
        notifyItemChanged(pos);
    }

    /**
     * Both sides are canonical paths, so '..' segments and symbolic links are resolved before the
     * prefix test, and the appended separator demands a real child: with base /d/snap,
     * /d/snap/a.jpg passes while /d/snap2/a.jpg and /d/snap itself fail. An IOException counts as
     * outside.
     */
    private static boolean isWithinDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * FFmpegKit completion callback. On success the record's name takes the jpg path and a refresh
     * of the row bound at request time is posted; on failure only the return code and logs are
     * written and name keeps its old value.
     */
    private void onFrameExtracted(String path, IoCtrl.CommandState item, int position, FFmpegSession session) {
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            Log.i("aaaa", "FFmpegKit bitmapPath:" + path);
            item.name = path;
            snapshotHandler.post(() -> notifyItemAt(position));
        } else {
            Log.e("aaaa", "Failed to extract first frame:" + session.getReturnCode());
            Log.e("aaaa", "Failed Logs: " + session.getLogs());
        }
    }

    /**
     * Target file is <dir>/<password>.jpg, so records with the same password share one jpg.
     * Nothing changes when AppPrefs gives no directory or the name resolves outside it.
     */
    public void generateThumbnail(IoCtrl.CommandState item, int position) {
        String snapshotPath = AppPrefs.getDirPath(context,"/" + device.did + "/cloud_snapshot/" + snapshotSubDir);
        if (snapshotPath == null) {
            return;
        }
        String bitmapPath = snapshotPath + "/" + item.password + ".jpg";
        if (!isWithinDir(snapshotPath, new File(bitmapPath))) {
            return;
        }
        // An existing jpg is taken synchronously, so the rebind that follows a successful
        // extraction finds the path at once without running FFmpeg again.
        if (!(new File(bitmapPath)).exists()) {
            // Extract the first video frame into a jpg snapshot
            String[] args = {"-i", item.user, "-vf", "select=eq(n\\,0)", bitmapPath};
            // The comma in the filter is escaped for FFmpeg's filter parser; the call returns at
            // once and the outcome reaches onFrameExtracted.
            FFmpegKit.executeWithArgumentsAsync(args, session -> onFrameExtracted(bitmapPath, item, position, session));
        } else {
            item.name = bitmapPath;
        }
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Swaps the list and redraws every row; selectedPosition keeps its index and now refers to the
     * new list.
     */
    public void setData(ArrayList data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PlaybackViewHolder holder,int position) {
        IoCtrl.CommandState record = (IoCtrl.CommandState) this.data.get(position);
        byte[] head = record.head;
        byte type = record.type;
        new IoCtrl.DateTimeStruct(head);
        holder.titleText.setText(record.password);
        // Types 1 and 4 both get the recording label; any other value leaves statusText as it was.
        switch (type) {
            case 1:
                holder.statusText.setText(this.context.getString(R.string.event_type_recording));
                break;
            case 2:
                holder.statusText.setText(this.context.getString(R.string.event_type_motion));
                break;
            case 3:
                holder.statusText.setText(this.context.getString(R.string.event_type_custom_alarm));
                break;
            case 4:
                holder.statusText.setText(this.context.getString(R.string.event_type_recording));
                break;
            case 5:
                holder.statusText.setText(this.context.getString(R.string.event_type_recognition));
                break;
        }

        Log.i("aaaa","position"+position+ "thumbpath:"+record.user);
        // generateThumbnail runs first so a cached jpg path is already in record.name; inside this
        // branch the ternary below picks record.name. If extraction had to start, this load uses
        // name's previous value and the posted refresh rebinds the row later.
        if (useThumbnail) {
            generateThumbnail(record,position);
            Glide.with(this.context)
                    .asBitmap()
                    .load(useThumbnail ? record.name : record.user)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (e != null) Log.e("aaaa", "onLoadFailed bitmapPath:" + record.name + e.getMessage());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Checks the holder's current adapter position because the bitmap can
                            // arrive after the row moved; returning false lets Glide still put the
                            // bitmap into thumbnailView.
                            holder.progressBar.setVisibility(View.GONE);
                            if (holder.getAdapterPosition() != selectedPosition) {
                                holder.maskView.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(holder.thumbnailView);
        } else {
            // RequestOptions.frame(0) makes Glide decode the video frame at time 0, so this mode
            // writes no jpg to disk.
            Glide.with(this.context)
                    .asBitmap()
                    .load(record.user)
                    .apply(new RequestOptions().frame(0))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (e != null) Log.e("aaaa", "onLoadFailed bitmapPath:" + record.name + e.getMessage());
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            if (holder.getAdapterPosition() != selectedPosition) {
                                holder.maskView.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(holder.thumbnailView);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("iPlaybackEventListener", "sAvEvent = "+record.dateTime);
                if (listener != null) {
                    // Read at tap time, so the listener gets the row's current index rather than
                    // the one from binding.
                    int adapterPosition = holder.getAdapterPosition();
                    listener.onPlaybackClick(record, adapterPosition);
                } else {
                    IoCtrl.connect(context, "iPlaybackEventListener is null");
                }
            }
        });
        // The isRunning checks keep rebinding from restarting a running animation or stopping an
        // idle one.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.playIcon.getDrawable();
        if (position == selectedPosition) {
            holder.badgeLayout.setVisibility(View.VISIBLE);
            holder.maskView.setVisibility(View.GONE);
            if (animationDrawable != null && !animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        } else {
            holder.badgeLayout.setVisibility(View.GONE);
            holder.maskView.setVisibility(View.VISIBLE);
            if (animationDrawable != null && animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
        }
    }


    @Override
    public PlaybackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.item_cloud_message_play, null);
        return new PlaybackViewHolder(view);
    }

    public void setOnPlaybackClickListener(OnPlaybackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores any value but only rebinds indices within 0..getItemCount()-1: moving from 2 to 5 in
     * a 10-row list rebinds rows 2 and 5, while passing -1 rebinds just the old row.
     */
    public void setSelectedPosition(int position) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        if (previousPosition >= 0 && previousPosition < getItemCount()) {
            notifyItemChanged(previousPosition);
        }
        if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Out-of-range positions are ignored instead of being stored.
     */
    public void selectItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            setSelectedPosition(position);
        }
    }

    /**
     * Only the old row is rebound, which hides its badge and restores its mask.
     */
    public void clearSelection() {
        int previousPosition = selectedPosition;
        selectedPosition = -1;
        if (previousPosition >= 0 && previousPosition < getItemCount()) {
            notifyItemChanged(previousPosition);
        }
    }

    public interface OnPlaybackClickListener {
        void onPlaybackClick(IoCtrl.CommandState record, int position);
    }

    static class PlaybackViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        TextView titleText;
        TextView statusText;
        ImageView thumbnailView;
        ImageView maskView;
        ProgressBar progressBar;
        LinearLayout badgeLayout;
        ImageView playIcon;

        public PlaybackViewHolder(View view) {
            super(view);
            this.rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
            this.titleText = (TextView) view.findViewById(R.id.name_text);
            this.statusText = (TextView) view.findViewById(R.id.speed_text);
            this.badgeLayout = (LinearLayout) view.findViewById(R.id.badge_layout);
            this.playIcon = (ImageView) view.findViewById(R.id.play_icon);
            this.thumbnailView = (ImageView) view.findViewById(R.id.record_button);
            this.maskView = (ImageView) view.findViewById(R.id.mask_view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        }
    }
}
