/*
 * Shows a device's recorded events as rows of item_cloud_playback_event, each an
 * IoCtrl.CommandState bound to a title, an event-type label and a Glide-loaded thumbnail. With
 * useThumbnail set, binding calls generateThumbnail, which either reuses a jpg cached in the
 * device's cloud_snapshot directory or has FFmpegKit extract the first frame of record.user into
 * it in the background. A successful extraction stores the jpg path in record.name and posts a row
 * refresh through the supplied Handler, and the rebind loads that jpg. Without it Glide decodes
 * frame 0 from record.user. At most one row is selected, marked by a badge with a running play
 * animation and no mask.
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

public class CloudPlaybackEventAdapter extends RecyclerView.Adapter<CloudPlaybackEventAdapter.PlaybackViewHolder> {

    private Context context;
    private ArrayList data;
    /**
     * Receives the row refresh after a background extraction, so notifyItemChanged runs on this
     * handler's thread rather than inside the FFmpegKit callback.
     */
    private final Handler snapshotHandler;
    /**
     * True: load the jpg path held in record.name; false: let Glide decode a frame from
     * record.user.
     */
    private boolean useThumbnail;
    /**
     * Final path segment of the snapshot directory, placed after the device id and cloud_snapshot.
     */
    private String snapshotSubDir;
    private HostDevBean device;
    /**
     * Highlighted row index; -1 when nothing is selected.
     */
    private int selectedPosition = -1;
    private OnPlaybackClickListener listener;

    public CloudPlaybackEventAdapter(Context context, HostDevBean device, ArrayList data, boolean useThumbnail, String snapshotSubDir, Handler handler) {
        this.context = context;
        this.data = data;
        this.useThumbnail = useThumbnail;
        this.snapshotHandler = handler;
        this.device = device;
        this.snapshotSubDir = snapshotSubDir;
    }

    private void notifyItemAt(int pos) {
        notifyItemChanged(pos);
    }

    /**
     * Canonical forms resolve '..' segments and symbolic links before the prefix test, and the
     * added separator requires a true child: for base /d/snap, /d/snap/a.jpg passes, while
     * /d/snap2/a.jpg and /d/snap fail. Any IOException counts as outside.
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
     * Completion callback from FFmpegKit. Success sets the record's name to the jpg and posts a
     * refresh of the row bound at request time; failure only logs the return code and session logs
     * and leaves name unchanged.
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
     * Writes to <dir>/<password>.jpg, so records with equal passwords share one file; returns with
     * the record untouched when AppPrefs yields no directory or the name resolves outside it.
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
        // A jpg already on disk is used synchronously, so the rebind after a successful extraction
        // picks it up without another FFmpeg run.
        if (!(new File(bitmapPath)).exists()) {
            // Extract the first video frame into a jpg snapshot
            String[] args = {"-i", item.user, "-vf", "select=eq(n\\,0)", bitmapPath};
            // The escaped comma is for FFmpeg's filter syntax; the call returns at once and the
            // result arrives in onFrameExtracted.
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
     * Device, thumbnail mode and subdirectory change together with the list because
     * generateThumbnail builds its directory from device and snapshotSubDir; selectedPosition is
     * kept as an index into the new list.
     */
    public void setData(ArrayList data, HostDevBean device, boolean useThumbnail, String snapshotSubDir) {
        this.data = data;
        this.useThumbnail = useThumbnail;
        this.device = device;
        this.snapshotSubDir = snapshotSubDir;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PlaybackViewHolder holder,int position) {
        IoCtrl.CommandState record = (IoCtrl.CommandState) this.data.get(position);
        byte type = record.type;
        holder.titleText.setText(record.password);
        // Types 1 and 4 share the recording label; other values leave statusText unchanged.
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

        // Selection visuals are applied before the thumbnail load; onResourceReady later shows the
        // mask again if the holder no longer sits at the selected index.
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

        // generateThumbnail runs first so a cached path is already in record.name, which the
        // ternary picks while useThumbnail is true; when extraction starts instead, this load uses
        // name's previous value until the posted refresh rebinds the row.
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
                            // Compares against the holder's current position since the bitmap may
                            // arrive after the row moved; returning false still lets Glide set the
                            // bitmap on thumbnailView.
                            holder.progressBar.setVisibility(View.GONE);
                            if (holder.getAdapterPosition() != selectedPosition) {
                                holder.maskView.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(holder.thumbnailView);
        } else {
            // RequestOptions.frame(0) asks Glide for the video frame at time 0; no jpg is written
            // in this mode.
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
                    // Passes the position from this bind, not one read at tap time.
                    listener.onPlaybackClick(record, position);
                } else {
                    IoCtrl.connect(context, "iPlaybackEventListener is null");
                }
            }
        });
    }


    @Override
    public PlaybackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the root gets RecyclerView layout params
        // while the RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cloud_playback_event, parent, false);
        return new PlaybackViewHolder(view);
    }

    public void setOnPlaybackClickListener(OnPlaybackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Any value is stored, but only indices within 0..getItemCount()-1 are rebound: going from 2
     * to 5 in a 10-row list refreshes rows 2 and 5, and -1 refreshes only the old row.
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
     * Ignores out-of-range positions rather than storing them.
     */
    public void selectItem(int position) {
        if (position >= 0 && position < getItemCount()) {
            setSelectedPosition(position);
        }
    }

    /**
     * Rebinds only the previously selected row, hiding its badge and restoring its mask.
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

        public PlaybackViewHolder(View itemView) {
            super(itemView);
            this.rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_layout);
            this.titleText = (TextView) itemView.findViewById(R.id.name_text);
            this.statusText = (TextView) itemView.findViewById(R.id.speed_text);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.record_button);
            this.maskView = (ImageView) itemView.findViewById(R.id.mask_view);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            this.badgeLayout = (LinearLayout) itemView.findViewById(R.id.badge_layout);
            this.playIcon = (ImageView) itemView.findViewById(R.id.play_icon);
        }
    }
}
