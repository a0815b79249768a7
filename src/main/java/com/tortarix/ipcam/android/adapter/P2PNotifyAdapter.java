/*
 * Binds cloud event records to list rows, each with a title chosen by the record's type, a time
 * text, an optional tag and a thumbnail loaded with Glide. When useBitmapPath is set,
 * loadThumbnail uses FFmpegKit to pull the first video frame into a cache folder for each device
 * and day. It stores the JPEG path in the record's name field and posts a row refresh through the
 * supplied Handler; on that rebind the file exists and Glide loads it. Otherwise Glide decodes
 * frame 0 straight from the record's user value.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPrefs;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudMessagePalyActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists cloud event records. Every element is cast to IoCtrl.CommandState. type, searchDay and the
 * device's did are forwarded to the playback screen on tap.
 */
public class P2PNotifyAdapter extends RecyclerView.Adapter<P2PNotifyAdapter.BaseViewHolder> {
    private final Context context;
    private ArrayList items;
    int type;
    /**
     * Chooses between the cached-JPEG path and direct frame decoding in onBindViewHolder.
     */
    private boolean useBitmapPath;
    /**
     * Carries work back from FFmpegKit's callback thread before the adapter is touched.
     */
    private final Handler handler;
    private HostDevBean device;
    private String searchDay;


    public P2PNotifyAdapter(Context context, HostDevBean device, int type, ArrayList items, boolean useBitmapPath, String searchDay, Handler handler) {
        this.context = context;
        this.type = type;
        this.items = items;
        this.useBitmapPath = useBitmapPath;
        this.handler = handler;
        this.device = device;
        this.searchDay = searchDay;
    }


    private void refreshItem(int position) {
        notifyItemChanged(position);
    }

    // 缩略图拉取回调
    private void onFrameExtracted(String bitmapPath, IoCtrl.CommandState thumbRecord, int position, FFmpegSession session) {

        // Runs on FFmpegKit's callback thread. On success, name holds the JPEG path and the row is
        // rebound on the handler's thread. On failure, name is left as it was, so the next bind
        // finds no file and starts the extraction again.
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            // 第一帧提取成功
            Log.i("aaaa", "FFmpegKit "+"bitmapPath:"+bitmapPath);
            thumbRecord.name = bitmapPath;
            handler.post(() -> refreshItem(position));
        } else {
            // 第一帧提取失败
            Log.e("aaaa", "Failed to extract first frame:" + session.getReturnCode());
            Log.e("aaaa", "Failed Logs: " + session.getLogs());
        }

    }


    /**
     * The target file is <cache dir for did/cloud_snapshot/searchDay>/<record password>.jpg, so
     * records with equal password values share one file. A null cache dir skips the thumbnail work
     * entirely.
     */
    public void loadThumbnail(IoCtrl.CommandState thumbRecord, int position){
        String extractedCacheDir = AppPrefs.getDirPath(this.context, "/" + this.device.did + "/cloud_snapshot/" + searchDay);
        if (extractedCacheDir == null) return;
        String bitmapPath = extractedCacheDir + "/" + thumbRecord.password + ".jpg";

        File previewFile = new File(bitmapPath);
        // Extraction runs only when the JPEG is absent. An existing file is reused and name is set
        // right away, before the caller starts its Glide load.
        if(!previewFile.exists()) {
            // 定义要执行的 ffmpeg 命令
            String[] ffmpegCommand = {
                    "-i",
                    thumbRecord.user,
                    "-vf",
                    "select=eq(n\\,0)",
                    bitmapPath
            };

            // The select filter keeps only frame index 0, and the backslash before its comma stops
            // ffmpeg from reading the comma as a filter-chain separator. The call returns at once,
            // and the callback fires later with the finished session.
            FFmpegKit.executeWithArgumentsAsync(ffmpegCommand, session -> {
                onFrameExtracted(bitmapPath, thumbRecord,position, session);
            });
        }else{
            thumbRecord.name = bitmapPath;
        }
    }


    public int getItemCount() {
        return items.size();
    }

    /**
     * Swaps list, device, flag and day together and redraws every row. type is left unchanged here
     * and changes only through setType.
     */
    public void updateData(ArrayList items, HostDevBean device ,boolean useBitmapPath,String searchDay) {
        this.items = items;
        this.useBitmapPath = useBitmapPath;
        this.device = device;
        this.searchDay = searchDay;
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Records are read from the raw list at bind time, so an element that is not
        // IoCtrl.CommandState fails the cast.
        IoCtrl.CommandState record = (IoCtrl.CommandState) items.get(position);

        //title
        switch (record.type) {
            // Types 1 and 4 share the same title. A type outside 1 to 5 sets nothing, so the
            // recycled holder keeps the title it showed before.
            case 1:
                holder.titleText.setText((CharSequence) this.context.getString(R.string.noti_date));
                break;
            case 2:
                holder.titleText.setText((CharSequence) this.context.getString(R.string.person));
                break;
            case 3:
                holder.titleText.setText((CharSequence) this.context.getString(R.string.human_move));
                break;
            case 4:
                holder.titleText.setText((CharSequence) this.context.getString(R.string.noti_date));
                break;
            case 5:
                holder.titleText.setText((CharSequence) this.context.getString(R.string.doorbell));
                break;
        }
        //set tag
        if (record.enabled) {
            // The tag is cleared when the record is disabled, so a recycled row does not keep
            // another record's tag.
            holder.tagText.setText(record.password);
        } else {
            holder.tagText.setText("");
        }

        //set time
        holder.timeText.setText(record.password);

        // position is captured at bind time, while type, searchDay and device are read from the
        // adapter's fields when the tap happens, so setType or updateData affect later taps.
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(P2PNotifyAdapter.this.context, CloudMessagePalyActivity.class);
                intent.putExtra("postion",position);
                intent.putExtra("type", type);
                intent.putExtra("search_day",searchDay);
                intent.putExtra("did",device.did);
                P2PNotifyAdapter.this.context.startActivity(intent);
            }
        });

        // Every bind starts in the loading state. Only onResourceReady swaps the spinner for the
        // play icon, so a failed load leaves the spinner showing.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.playIcon.setVisibility(View.GONE);
        IoCtrl.CommandState thumbRecord = (IoCtrl.CommandState) items.get(position);
        Log.i("aaaa", "position" + position + "thumbpath:" + thumbRecord.user);
        // loadThumbnail must run before the Glide call. If the JPEG already exists it fills name
        // at once so this load can use it; if not, this load uses the current name and the FFmpeg
        // callback triggers a rebind later. Inside this branch the ternary always picks name.
        if(useBitmapPath) {
            loadThumbnail(thumbRecord,position);

            Glide.with(context)
                    .asBitmap()
                    .load(useBitmapPath ? thumbRecord.name : thumbRecord.user)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (e != null) {
                                Log.e("aaaa", "onLoadFailed "+"bitmapPath:"+thumbRecord.name + e.getMessage());
                            }

                            // Returning false lets Glide go on with its default handling of the
                            // failure or result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.playIcon.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }else {
            // Without the cache, Glide decodes the frame at time 0 straight from the user source
            // on each bind.
            Glide.with(this.context)
                    .asBitmap()
                    .load(thumbRecord.user)
                    .apply(new RequestOptions().frame(0))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (e != null) {
                                Log.e("aaaa", "onLoadFailed "+"bitmapPath:"+thumbRecord.name + e.getMessage());
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.playIcon.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching, so the item's XML layout parameters are
        // applied.
        return new BaseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.p2p_msge_item, viewGroup, false));
    }

    /**
     * Does not notify. The new value reaches the next tap because the click listener reads the
     * field then.
     */
    public void setType(int type) {
        this.type = type;
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;
        RelativeLayout container;
        ImageView playIcon;
        ImageView thumbnail;
        TextView titleText;
        TextView timeText;
        ProgressBar progressBar;

        public BaseViewHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.tv_title);
            this.timeText = (TextView) view.findViewById(R.id.tv_time);
            this.tagText = (TextView) view.findViewById(R.id.tv_tag_text);
            this.container = (RelativeLayout) view.findViewById(R.id.rl_item_layout);
            this.thumbnail = (ImageView) view.findViewById(R.id.p2p_thumbnail);
            this.playIcon = (ImageView) view.findViewById(R.id.play_icon);
            this.progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id belongs to the slot, not to the record in it.
        return position;
    }
}
