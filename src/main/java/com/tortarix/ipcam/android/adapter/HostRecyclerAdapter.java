/*
 * Shows host camera devices from a caller-supplied list of HostDevBean in a RecyclerView and sends
 * taps back through two listener interfaces. The header and footer flags pick one row layout for
 * the whole list at once: getItemViewType turns them into 1, 2 or 0, and onCreateViewHolder turns
 * those into a full device row, a text-only row or an empty placeholder. Binding a device row
 * reads the bean's online code, a saved snapshot path from AppPrefs and the app language to set
 * the status, cover image and text sizes. Rows are found by device id for refresh and removal, and
 * removal edits the same list object the caller passed in.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPrefs;
import app.util.DateUtils;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.MainActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import listener.DeviceActionListener;

public class HostRecyclerAdapter extends RecyclerView.Adapter<HostRecyclerAdapter.DeviceBaseViewHolder> {
    /**
     * Raw list owned by the caller and shared by reference. Every element is cast to HostDevBean,
     * so any other element type fails at bind or lookup.
     */
    private ArrayList devices;
    private Context context;
    private LayoutInflater inflater;
    private DeviceActionListener itemActionListener;
    private OnDeviceClickListener itemClickListener;


    /**
     * Scans the list in order and returns the first index whose did equals the given id. It
     * returns -1 for a null or empty list or when nothing matches, so callers test index > -1
     * before notifying.
     */
    private int indexOfDevice(String did) {
        if (devices == null || devices.size() <= 0) {
            return -1;
        }
        for (int i = 0; i < devices.size(); i++) {
            if (((HostDevBean) devices.get(i)).did.equals(did)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The clicked view is not passed on; only the did reaches the listener. Nothing happens when
     * no listener has been set.
     */
    private void dispatchClick(String did, View v) {
        if (itemClickListener != null) {
            itemClickListener.onDeviceClick(did);
        }
    }

    /**
     * Callback for taps on text-only rows. It receives the did captured when the row was bound.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(String did);
    }

    /**
     * Decodes the file on the calling thread, which during binding is the UI thread. The stream is
     * closed by try-with-resources. Returns null when the file is missing, cannot be read, or
     * BitmapFactory cannot decode its contents.
     */
    public Bitmap decodeSnapshot(String path) {
        try (FileInputStream fis = new FileInputStream(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public HostRecyclerAdapter(Context context, ArrayList devices) {
        this.devices = devices;
        this.context = context;
        // The inflater is built once from the constructor context and reused by onCreateViewHolder
        // for every new row.
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rebinds only the row holding this did; ids that are not in the list are ignored.
     */
    public void refreshDevice(String did) {
        int index = indexOfDevice(did);
        if (index > -1) {
            notifyItemChanged(index);
        }
    }

    public void removeDevice(String did) {
        int index = indexOfDevice(did);
        if (index > -1) {
            // Removes the bean from the caller's own list before notifying, so getItemCount
            // already reports the smaller size when the RecyclerView handles the removal.
            devices.remove(index);
            notifyItemRemoved(index);
        }
    }

    public int getItemCount() {
        return devices.size();
    }

    /**
     * These flags pick one view type for every row, not a header or footer slot. The header flag
     * wins when both are set.
     */
    private boolean showHeaderView = false;
    private boolean showFooterView = false;

    /**
     * Example: with showHeaderView true every position returns 1. With both flags false every
     * position returns 0, which onCreateViewHolder turns into a placeholder that onBindViewHolder
     * does not fill.
     */
    public int getItemViewType(int position) {
        HostDevBean ad = (HostDevBean) devices.get(position);

        if (showHeaderView)
            return 1;
        if (showFooterView)
            return 2;
        return 0;
    }

    @Override
    public void onBindViewHolder(DeviceBaseViewHolder holder, int position) {
        HostDevBean ad = (HostDevBean) devices.get(position);
        String did = ad.did;

        // A text-only row shows just the name and did, and a tap reports the did through
        // dispatchClick.
        if (holder instanceof TextViewHolder) {
            TextViewHolder textHolder = (TextViewHolder) holder;
            textHolder.nameText2.setText(ad.name);
            textHolder.idText.setText(ad.did);

            textHolder.itemView.setOnClickListener(view -> {
                dispatchClick(did, view);
            });
        } else if (!(holder instanceof PlaceholderViewHolder)) {
            holder.nameText.setText(ad.name);

            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;

            // Online code 2 is the only state that shows the thumbnail. Codes 3 and 5 have their
            // own labels, and every other value counts as offline. Each branch sets icon, label,
            // colour and visibility, so a recycled row keeps nothing from its previous device.
            if (ad.online == 2) {
                deviceHolder.statusIcon.setImageResource(R.drawable.status_online);
                deviceHolder.statusLabel.setText(R.string.cam_status_online);
                deviceHolder.statusLabel.setTextColor(this.context.getColor(R.color.text_green));
                deviceHolder.thumbnail.setVisibility(View.VISIBLE);
            } else if (ad.online == 3) {
                deviceHolder.statusIcon.setImageResource(R.drawable.status_offline);
                deviceHolder.statusLabel.setText(R.string.cam_status_connecting);
                deviceHolder.statusLabel.setTextColor(this.context.getColor(R.color.text_black));
                deviceHolder.thumbnail.setVisibility(View.GONE);
            } else if (ad.online == 5)  {
                deviceHolder.statusIcon.setImageResource(R.drawable.status_offline);
                deviceHolder.statusLabel.setText(R.string.connect_fail);
                deviceHolder.statusLabel.setTextColor(this.context.getColor(R.color.text_black));
                deviceHolder.thumbnail.setVisibility(View.GONE);
            } else {
                deviceHolder.statusIcon.setImageResource(R.drawable.status_offline);
                deviceHolder.statusLabel.setText(R.string.cam_status_offline);
                deviceHolder.statusLabel.setTextColor(this.context.getColor(R.color.text_black));
                deviceHolder.thumbnail.setVisibility(View.GONE);
            }

            // A did containing this substring replaces the status icon chosen above with its own
            // pair of icons, using the online one only for code 2.
            if (ad.did.contains("YSKJA")) {
                if (ad.online == 2) {
                    deviceHolder.statusIcon.setImageResource(R.drawable.status_dosr_online);
                } else {
                    deviceHolder.statusIcon.setImageResource(R.drawable.status_dosr_offline);
                }
            }
            // The snapshot path is stored per device under the key did + "snapshot". An empty
            // value, or a file that fails to decode, falls back to the default cover.
            String savePath = AppPrefs.getPref(this.context, did + "snapshot");
            if (savePath.length() > 0) {
                // 加载位图
                Bitmap snapshotBm = decodeSnapshot(savePath);
                if (snapshotBm != null) {
                    deviceHolder.coverImage.setImageBitmap(snapshotBm);
                } else {
                    deviceHolder.coverImage.setImageResource(R.drawable.default_cover);
                }

            } else {
                deviceHolder.coverImage.setImageResource(R.drawable.default_cover);
            }

            // The AP-mode icon shows only when the device is online and in AP mode. The
            // share-device block below runs afterwards and replaces it, so a shared device always
            // shows the share icon.
            if (ad.isapmode && ad.online == 2) {
                holder.modeIcon.setVisibility(View.VISIBLE);
                holder.modeIcon.setImageResource(R.drawable.icon_9);
            } else {
                holder.modeIcon.setVisibility(View.GONE);
            }

            // Language code "ch" gives the three action labels 14sp text and any other code gives
            // 11sp, because setTextSize(float) works in sp units.
            if (DateUtils.getLanguageCode(this.context).equals("ch")) {
                holder.sizeText.setTextSize(14);
                holder.moreText.setTextSize(14);
                holder.actionText.setTextSize(14);
            } else {
                holder.sizeText.setTextSize(11);
                holder.moreText.setTextSize(11);
                holder.actionText.setTextSize(11);
            }

            if (ad.isShareDevice) {
                holder.modeIcon.setVisibility(View.VISIBLE);
                if (DateUtils.getLanguageCode(this.context).equals("ch")) {
                    holder.modeIcon.setImageResource(R.drawable.sharecam_ch);
                } else {
                    holder.modeIcon.setImageResource(R.drawable.sharecam);
                }
            }

            // This writes into the bean itself, so the change stays in the shared list beyond this
            // row.
            if (MainActivity.sessionActive) {
                ad.remoteId = "-1";
            }
            // Each handler keeps the id of the view it was built for, so a single onDeviceAction
            // callback can tell which of the three views was tapped.
            holder.container.setOnClickListener(new DeviceClickHandler(holder.container.getId(), ad));
            holder.actionText.setOnClickListener(new DeviceClickHandler(holder.actionText.getId(), ad));
            holder.sizeText.setOnClickListener(new DeviceClickHandler(holder.sizeText.getId(), ad));
            // moreText is null-checked because the base holder's lookup leaves it null when the
            // layout has no such id. Its tap goes to onDeviceClick rather than onDeviceAction.
            if (holder.moreText != null) {
                holder.moreText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (itemActionListener != null) {
                            itemActionListener.onDeviceClick(ad);
                        }
                    }
                });
            }


        }

    }

    @Override
    public HostRecyclerAdapter.DeviceBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Rows are inflated without a parent, so the root's layout_ attributes from XML are not
        // applied. Type 0 uses the footer layout as an empty placeholder, type 1 the full device
        // row, and any other value the text row.
        DeviceBaseViewHolder holder = null;
        if (viewType == 0) {
            View layout = inflater.inflate(R.layout.footer_view, null);
            holder = new PlaceholderViewHolder(layout);
        } else if (viewType == 1) {
            View layout = inflater.inflate(R.layout.view_list_item_v2, null);
            holder = new DeviceViewHolder(layout);
        } else {
            View layout = inflater.inflate(R.layout.host_view_list_item_text, null);
            holder = new TextViewHolder(layout);

        }
        return holder;
    }


    public void setActionListener(DeviceActionListener listener) {
        this.itemActionListener = listener;
    }

    /**
     * Replaces the list reference without notifying. The caller must call a notify method
     * afterwards for the RecyclerView to pick up the new data.
     */
    public void setDevices(ArrayList devices) {
        this.devices = devices;
    }

    /**
     * A full data-set change is needed because the view type of every row changes at once.
     */
    public void setShowHeaderView(boolean showHeaderView) {
        this.showHeaderView = showHeaderView;
        notifyDataSetChanged();
    }

    public void setShowFooterView(boolean showFooterView) {
        this.showFooterView = showFooterView;
        notifyDataSetChanged();
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Adds only the thumbnail to the base lookups and serves view type 1.
     */
    class DeviceViewHolder extends DeviceBaseViewHolder {
        ImageView thumbnail;

        public DeviceViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.online_device_thumbnail);
        }
    }

    /**
     * Serves view type 2. nameText2 is looked up by the same id as the base class's nameText, so
     * both fields point to the same view when it exists.
     */
    class TextViewHolder extends DeviceBaseViewHolder {
        TextView nameText2;
        TextView idText;

        public TextViewHolder(View view) {
            super(view);
            nameText2 = (TextView) view.findViewById(R.id.tv_devicename);
            idText = (TextView) view.findViewById(R.id.tv_deviceid);
        }
    }

    class PlaceholderViewHolder extends DeviceBaseViewHolder {

        public PlaceholderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up every shared child by id when constructed. Any id missing from the inflated layout
     * leaves its field null, which lets placeholders and text rows reuse this base.
     */
    abstract class DeviceBaseViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView statusIcon;
        ImageView modeIcon;
        RelativeLayout container;
        TextView actionText;
        TextView sizeText;
        TextView moreText;
        TextView nameText;
        TextView statusLabel;

        public DeviceBaseViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.online_device_img);
            statusIcon = (ImageView) itemView.findViewById(R.id.online_device_status);
            modeIcon = (ImageView) itemView.findViewById(R.id.ap_status);
            container = (RelativeLayout) itemView.findViewById(R.id.host_list_item_detail);
            actionText = (TextView) itemView.findViewById(R.id.host_cam_status);
            sizeText = (TextView) itemView.findViewById(R.id.host_cam_size);
            nameText = (TextView) itemView.findViewById(R.id.tv_devicename);
            moreText = (TextView) itemView.findViewById(R.id.more_btn);
            statusLabel = (TextView) itemView.findViewById(R.id.tv_offline);
        }
    }


    /**
     * The listener is read when the click happens, not when the handler is built, so a listener
     * set after binding still gets the tap.
     */
    private class DeviceClickHandler implements View.OnClickListener {
        private int viewId;
        private HostDevBean device;

        public DeviceClickHandler(int viewId, HostDevBean device) {
            this.viewId = viewId;
            this.device = device;
        }

        @Override
        public void onClick(View v) {
            if (itemActionListener != null) {
                // The clicked view is passed on, cast to ImageButton, only when the stored id is
                // R.id.transcode_btn. For any other id the listener gets null.
                if (viewId == R.id.transcode_btn)
                    itemActionListener.onDeviceAction(viewId, (ImageButton) v, device);
                else
                    itemActionListener.onDeviceAction(viewId, null, device);
            }
        }
    }
}
