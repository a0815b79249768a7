/*
 * Shows up to sixteen camera feeds in a landscape grid of 1, 4, 8 or 16 slots, and moves devices
 * between visible slots, a paused list and the library's live-video calls. Slot index i ties
 * together entry i of videoViews, slotImages, slotLayouts, slotTexts and devices. A video view's
 * tag and its image's tag_did both hold the did shown in that slot. Layout buttons call
 * pauseSlotsFrom or restorePausedBelow, then selectLayoutButton, then applyLayout, in that order.
 * Library callbacks arrive through onConnect and onCmdIn and are handled on the main thread, where
 * a command-16 reply with result 0 starts playback through playInSlot.
 */
package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.DatabaseHelper;
import app.ui.ChoiceDialog;
import app.ui.CountdownProgressDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;

/**
 * Registers itself for connect and command callbacks in onCreate and onResume, for each device's
 * real-live callbacks, for each video view's tap and long press, and for taps and long presses on
 * the sixteen placeholder images.
 */
public class MultiViewActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace , RealLiveInfoInterface, CameraViewListener, View.OnLongClickListener {


    /**
     * initViews fills the four view lists with sixteen entries each, in slot order, so loops over
     * them run from 0 to 15 and one index names the same slot in every list.
     */
    List<TextureCameraView> videoViews = new ArrayList<TextureCameraView>();
    List<ImageView> slotImages = new ArrayList<ImageView>();
    List<RelativeLayout> slotLayouts = new ArrayList<RelativeLayout>();
    List<TextView> slotTexts = new ArrayList<TextView>();
    /**
     * Replaced in initViews by the host list padded with nulls to at least sixteen entries; a null
     * entry marks a slot with no device.
     */
    List<HostDevBean> devices = new ArrayList<HostDevBean>();

    private ImageButton layout1Button;
    private ImageButton layout4Button;
    private ImageButton layout8Button;
    private ImageButton layout16Button;
    private ImageButton hideToolbarButton;
    private ImageButton showToolbarButton;
    /**
     * Remembers the active layout button, so that tapping the 4, 8 or 16 button again returns
     * early from onClick; it starts as the 16 button until onCreate selects the 4 button.
     */
    private ImageButton currentLayoutButton;
    private ChoiceDialog choiceDialog;
    private LinearLayout toolbarLayout;
    /**
     * Longest and shortest display side in pixels, set by updateScreenSize, so the grid sizes do
     * not depend on which way the display reports its width and height.
     */
    private int screenLong;
    private int screenShort;

    /**
     * Library singleton fetched in onCreate; when it is null, onCreate stops before the content
     * view is set and onResume returns at once.
     */
    private IpCamManager ipCamManager = null;

    /**
     * Created by onOpenGLClick when a slot is moved; the handler dismisses it and sets it back to
     * null when a command-16 reply is shorter than eight bytes.
     */
    private CountdownProgressDialog progressDialog = null;

    /**
     * Number of visible slots, one of 1, 4, 8 or 16, set only by selectLayoutButton. onClick
     * compares it with the target count to choose between pausing and restoring, and onOpenGLClick
     * acts only while it is 8.
     */
    private int layoutCount = 16;

    /**
     * 初始化一些UI包括控件，监听，初始数据等
     */
    private void initViews() {
        /**
         * 初始化videoView
         */
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_00));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_01));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_02));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_03));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_04));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_05));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_06));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_07));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_08));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_09));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_10));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_11));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_12));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_13));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_14));
        videoViews.add((TextureCameraView) findViewById(R.id.tcv_15));
        /**
         * 初始化ImageView
         */
        slotImages.add((ImageView) findViewById(R.id.iv_00));
        slotImages.add((ImageView) findViewById(R.id.iv_01));
        slotImages.add((ImageView) findViewById(R.id.iv_02));
        slotImages.add((ImageView) findViewById(R.id.iv_03));
        slotImages.add((ImageView) findViewById(R.id.iv_04));
        slotImages.add((ImageView) findViewById(R.id.iv_05));
        slotImages.add((ImageView) findViewById(R.id.iv_06));
        slotImages.add((ImageView) findViewById(R.id.iv_07));
        slotImages.add((ImageView) findViewById(R.id.iv_08));
        slotImages.add((ImageView) findViewById(R.id.iv_09));
        slotImages.add((ImageView) findViewById(R.id.iv_10));
        slotImages.add((ImageView) findViewById(R.id.iv_11));
        slotImages.add((ImageView) findViewById(R.id.iv_12));
        slotImages.add((ImageView) findViewById(R.id.iv_13));
        slotImages.add((ImageView) findViewById(R.id.iv_14));
        slotImages.add((ImageView) findViewById(R.id.iv_15));
        /**
         * 初始化Layout
         */
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_00));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_01));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_02));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_03));
        // Order matters: index i must hold layout_i, since applyLayout and pauseSlotsFrom index
        // this list by slot number.
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_04));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_05));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_06));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_07));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_08));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_09));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_10));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_11));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_12));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_13));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_14));
        slotLayouts.add((RelativeLayout) findViewById(R.id.layout_15));
        /**
         * 初始化TextView
         */
        slotTexts.add((TextView) findViewById(R.id.tv_00));
        slotTexts.add((TextView) findViewById(R.id.tv_01));
        slotTexts.add((TextView) findViewById(R.id.tv_02));
        slotTexts.add((TextView) findViewById(R.id.tv_03));
        slotTexts.add((TextView) findViewById(R.id.tv_04));
        slotTexts.add((TextView) findViewById(R.id.tv_05));
        slotTexts.add((TextView) findViewById(R.id.tv_06));
        slotTexts.add((TextView) findViewById(R.id.tv_07));
        slotTexts.add((TextView) findViewById(R.id.tv_08));
        slotTexts.add((TextView) findViewById(R.id.tv_09));
        slotTexts.add((TextView) findViewById(R.id.tv_10));
        slotTexts.add((TextView) findViewById(R.id.tv_11));
        slotTexts.add((TextView) findViewById(R.id.tv_12));
        slotTexts.add((TextView) findViewById(R.id.tv_13));
        slotTexts.add((TextView) findViewById(R.id.tv_14));
        slotTexts.add((TextView) findViewById(R.id.tv_15));
        /**
         * 界面控件事件绑定
         */
        for (ImageView iv : slotImages) {
            // Both listeners go on the placeholder images, and the tag_preview_flag each image
            // carries decides what onClick and onLongClick do for it.
            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }
        layout1Button = (ImageButton) findViewById(R.id.btn_layout_1);
        layout4Button = (ImageButton) findViewById(R.id.btn_layout_4);
        layout8Button = (ImageButton) findViewById(R.id.btn_layout_8);
        layout16Button = (ImageButton) findViewById(R.id.btn_layout_16);
        hideToolbarButton = (ImageButton) findViewById(R.id.btn_hide_toolbar);
        // Matches the field default of 16 slots until the end of onCreate calls selectLayoutButton
        // with the 4 button.
        currentLayoutButton = layout16Button;
        layout1Button.setOnClickListener(this);
        layout4Button.setOnClickListener(this);
        layout8Button.setOnClickListener(this);
        layout16Button.setOnClickListener(this);
        hideToolbarButton.setOnClickListener(this);
        ImageButton exitBtn = (ImageButton) findViewById(R.id.btn_exit);
        exitBtn.setOnClickListener(this);
        toolbarLayout = (LinearLayout) findViewById(R.id.toolbar);
        showToolbarButton = (ImageButton) findViewById(R.id.btn_show_toolbar);
        showToolbarButton.setOnClickListener(this);
        /**
         * 初始化监控列表数据，如果监控列表的设备小于16，那么自动为其插入null
         */
        devices = HostFragment.getDeviceList();
        // Example: with 5 hosts, indices 5 to 15 become null, so devices.get(i) finds an entry for
        // every slot index. A list of 16 or more entries is left as it is.
        if (devices.size() < 16) {
            for (int i = devices.size(); i < 16; i++) {
                devices.add(null);
            }
        }
    }

    /**
     * Linear scan of pausedDevices by the did key, whatever the entry's flg, so a device stopped
     * by the user and one paused by a smaller layout both count. onCreate and onResume use it to
     * keep paused devices from being shown or replayed.
     */
    private boolean containsDid(String did) {
        for (Map device : pausedDevices) {
            if (device.get("did").equals(did)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Time in milliseconds of the last accepted slot move in onOpenGLClick; the starting value of
     * zero lets the first tap through.
     */
    private long lastOpenTime = 0;
    /**
     * Runs before applyLayout in onCreate and onConfigurationChanged. Example: a report of 1080 by
     * 1920 gives screenLong 1920 and screenShort 1080, the same as a report of 1920 by 1080.
     */
    private void updateScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        screenShort = Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 停止指定did的视频播放
     * @param did did
     */
    private void stopLiveView(String did) {
        // Looked up before the video tag is cleared below, because the lookup reads that tag. A
        // device that is in no slot gives -1, and then only the library calls are made.
        int slotIndex = findViewIndexByDid(did);
        // The readVideo call and the command of type 3 built from IntBuffer4G.encode(0) are made
        // only for a device at online value 2, the value the command-16 reply sets. For any other
        // device only the slot display changes.
        if (HostFragment.findDevice(did).online == 2) {
            ipCamManager.readVideo(did, false, (byte) 0,(byte)0);
            final byte[] ioCtrlBuf = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head ioCtrlMsg = new CMD_Head(did, 0,
                    3, ioCtrlBuf);
            ipCamManager.sendCmd(ioCtrlMsg);
            // The video tag is cleared only at online value 2, but the image keeps the did in
            // tag_did below, which lets onResume find the slot again through findSlotIndexByDid.
            if (slotIndex != -1) {
                videoViews.get(slotIndex).setTag(null);
            }
        }
        if (slotIndex != -1) {
            // Flag 1 marks a slot whose device shows no video: a tap passes a message to
            // IoCtrl.connect, and a long press offers to stop watching it.
            slotImages.get(slotIndex).setVisibility(View.VISIBLE);
            slotImages.get(slotIndex).setImageResource(R.drawable.slot_no_video);
            slotImages.get(slotIndex).setTag(R.id.tag_preview_flag, 1);
            slotImages.get(slotIndex).setTag(R.id.tag_did, did);
            slotTexts.get(slotIndex).setText(HostFragment.findDevice(did).name + " " + getString(R.string.device_no_video));
        }
    }

    /**
     * 停止指定did的视频播放
     * @param did did
     */
    private void closeLiveView(String did) {
        // Makes the same device-side calls as stopLiveView, but it always clears the video tag and
        // writes the empty-slot text. It leaves the placeholder image to its callers, which set it
        // to not-available with flag 2.
        int slotIndex = findViewIndexByDid(did);
        if (HostFragment.findDevice(did).online == 2) {
            ipCamManager.readVideo(did, false, (byte) 0,(byte)0);
            final byte[] ioCtrlBuf = IoCtrl.IntBuffer4G.encode(0);
            CMD_Head ioCtrlMsg = new CMD_Head(did, 0,
                    3, ioCtrlBuf);
            ipCamManager.sendCmd(ioCtrlMsg);
        }
        if (slotIndex != -1) {
            videoViews.get(slotIndex).setTag(null);
            slotTexts.get(slotIndex).setText(getString(R.string.empty_slot));
        }
    }

    /**
     * 指定布局的指定样式来规划视频播放界面，尽量复用以前的组件
     * @param layoutIndex 布局
     */
    public void applyLayout(int layoutIndex) {
        // 前layoutIndex个可见，其余隐藏
        for (int i = 0; i < slotLayouts.size(); i ++) {
            // Example on a 1920 by 1080 screen: layout 4 gives each slot 960 by 540 and layout 16
            // gives 480 by 270. Layout 8 gives slot 0 a size of 1443 by 810 and every other slot
            // 480 by 270. Slots at or past layoutIndex have both the slot layout and the video
            // view set to GONE.
            if (i < layoutIndex) {
                slotLayouts.get(i).setVisibility(View.VISIBLE);
                if (layoutIndex == 1) {
                    RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
                    para.width = screenLong;
                    para.height = screenShort;
                    slotImages.get(i).setLayoutParams(para);
                    videoViews.get(i).setAutoSize(screenLong, screenShort, false);
                } else if (layoutIndex == 4) {
                    RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
                    para.width = screenLong / 2;
                    para.height = screenShort / 2;
                    slotImages.get(i).setLayoutParams(para);
                    videoViews.get(i).setAutoSize(screenLong / 2, screenShort / 2, false);
                } else if (layoutIndex == 8) {
                    if (i == 0) {
                        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
                        // The large first tile takes three quarters of each side, plus three
                        // pixels in width: 1920 * 3 / 4 + 3 = 1443 and 1080 * 3 / 4 = 810.
                        para.width = ( screenLong * 3 / 4 ) + 3;
                        para.height = screenShort * 3 / 4;
                        slotImages.get(i).setLayoutParams(para);
                        videoViews.get(i).setAutoSize((screenLong * 3 / 4 ) + 3, screenShort * 3 / 4, false);
                    } else {
                        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
                        para.width = screenLong / 4;
                        para.height = screenShort / 4;
                        slotImages.get(i).setLayoutParams(para);
                        videoViews.get(i).setAutoSize(screenLong / 4, screenShort / 4, false);
                    }
                } else if (layoutIndex == 16) {
                    RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
                    para.width = screenLong / 4;
                    para.height = screenShort / 4;
                    slotImages.get(i).setLayoutParams(para);
                    videoViews.get(i).setAutoSize(screenLong / 4, screenShort / 4, false);
                }
                videoViews.get(i).setVisibility(View.VISIBLE);
            } else {
                // applyLayout changes only size, position and visibility. Tags and playback are
                // handled by pauseSlotsFrom and restorePausedBelow, which onClick calls before it.
                videoViews.get(i).setVisibility(View.GONE);
                slotLayouts.get(i).setVisibility(View.GONE);
            }
        }
        // 单画面不需要处理
        if (layoutIndex == 4) {
            // 修改第三第四个位置的RelativeLayout
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotLayouts.get(2).getLayoutParams();
            // Only slots 2 and 3 move between grids. addRule with 0 clears a rule, so each branch
            // first removes rules that another grid may have set and then adds its own. In the 4
            // grid both slots go below slot 0, with slot 2 at the parent's left and slot 3 right
            // of slot 2.
            para.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.BELOW, R.id.layout_00);
            para.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            slotLayouts.get(2).setLayoutParams(para);
            para = (RelativeLayout.LayoutParams)slotLayouts.get(3).getLayoutParams();
            para.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.BELOW, R.id.layout_00);
            para.addRule(RelativeLayout.RIGHT_OF, R.id.layout_02);
            slotLayouts.get(3).setLayoutParams(para);
        } else if (layoutIndex == 8) {
            // 修改第三第四个位置的RelativeLayout
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotLayouts.get(2).getLayoutParams();
            // In the 8 grid slot 0 is the large tile, so slot 2 goes below slot 1 and slot 3 below
            // slot 2, both right of slot 0, and the parent-left rule added by the 4 grid is
            // removed.
            para.addRule(RelativeLayout.BELOW, 0);
            para.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            para.addRule(RelativeLayout.BELOW, R.id.layout_01);
            para.addRule(RelativeLayout.RIGHT_OF, R.id.layout_00);
            slotLayouts.get(2).setLayoutParams(para);
            para = (RelativeLayout.LayoutParams)slotLayouts.get(3).getLayoutParams();
            para.addRule(RelativeLayout.BELOW, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.BELOW, R.id.layout_02);
            para.addRule(RelativeLayout.RIGHT_OF, R.id.layout_00);
            slotLayouts.get(3).setLayoutParams(para);
        } else if (layoutIndex == 16) {
            // 修改第三第四个位置的RelativeLayout
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotLayouts.get(2).getLayoutParams();
            // In the 16 grid slots 2 and 3 return to the first row, bottom-aligned with slot 0 and
            // placed right of slot 1 and slot 2.
            para.addRule(RelativeLayout.BELOW, 0);
            para.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_00);
            para.addRule(RelativeLayout.RIGHT_OF, R.id.layout_01);
            slotLayouts.get(2).setLayoutParams(para);
            para = (RelativeLayout.LayoutParams)slotLayouts.get(3).getLayoutParams();
            para.addRule(RelativeLayout.BELOW, 0);
            para.addRule(RelativeLayout.RIGHT_OF, 0);
            para.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_00);
            para.addRule(RelativeLayout.RIGHT_OF, R.id.layout_02);
            slotLayouts.get(3).setLayoutParams(para);
        }
    }

    /**
     * 根据View的Id来找出下标
     * @param id viewId
     * @return 下标
     */
    public int findViewIndexById(int id, String did) {
        // Matches the resource id against each of the sixteen video views; onViewEvent passes the
        // long-pressed view here, and -1 means that view is not one of them.
        for(int i = 0; i < videoViews.size(); i ++) {
            if (videoViews.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据did来找出对应下标
     * @param did did
     * @return 下标
     */
    public int findViewIndexByDid(String did) {
        // Relies on the video view tag holding the did. playInSlot, onCreate and onOpenGLClick set
        // that tag, and stopLiveView, closeLiveView and pauseSlotsFrom clear it. The first
        // matching slot wins.
        for(int i = 0; i < videoViews.size(); i ++) {
            Object tag = videoViews.get(i).getTag();
            if (tag != null) {
                if (tag.toString().equals(did)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 根据View的Id来找出下标
     * @param id viewId
     * @return 下标
     */
    public int findSlotIndexById(int id) {
        // Same search as findViewIndexById, but over the placeholder images, whose views are the
        // ones onClick and onLongClick receive.
        for(int i = 0; i < slotImages.size(); i ++) {
            if (slotImages.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads tag_did on the images, not the video tag, so it still finds a slot after stopLiveView
     * has cleared the video tag; onResume depends on this.
     */
    private int findSlotIndexByDid(String did) {
        for (int i = 0; i < slotImages.size(); i ++) {
            Object tag = slotImages.get(i).getTag(R.id.tag_did);
            if (tag != null && tag.toString().equals(did)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 点击布局切换按钮
     * @param btn 按钮
     */
    public void selectLayoutButton(ImageButton btn) {
        // 记录当前按钮并更新画面数
        currentLayoutButton = btn;
        // An id other than the four layout buttons leaves layoutCount as it was, while
        // currentLayoutButton is still replaced.
        switch (btn.getId()) {
            case R.id.btn_layout_1:
                layoutCount = 1;
                break;
            case R.id.btn_layout_4:
                layoutCount = 4;
                break;
            case R.id.btn_layout_8:
                layoutCount = 8;
                break;
            case R.id.btn_layout_16:
                layoutCount = 16;
                break;
        }
    }

    /**
     * 恢复下标小于maxLimit的所有暂停的监控画面播放
     * 之前暂停的时候，记录了下标，不足maxLimit的暂停监控可以直接投放到对多画面
     * @param maxLimit 恢复上限
     */
    public void restorePausedBelow(int maxLimit) {
        List<Map> tempList = new ArrayList<>();
        for (Map device : pausedDevices) {
            // Only entries with flg "1", which pauseSlotsFrom writes, come back here. Entries with
            // flg "0", written when the user stops a slot, stay until they are picked in the
            // choice dialog.
            if ("1".equals((String)device.get("flg"))) {
                int glIndex = Integer.parseInt((String)device.get("glindex"));
                String did = (String)device.get("did");
                // Example: after a switch from 16 to 4, entries with glindex 4 to 15 are held. A
                // switch to 8 then replays glindex 4 to 7 in their old slots and keeps 8 to 15.
                if (glIndex < maxLimit) {
                    playInSlot(did, glIndex);
                    tempList.add(device);
                }
            }
        }
        // Removal waits until the loop has ended, because removing from pausedDevices inside its
        // own for-each loop would throw ConcurrentModificationException.
        pausedDevices.removeAll(tempList);
    }

    /**
     * 尝试把did的监控画面加到slot-index的索引屏幕中去
     * @param did 要加入的did
     * @param slotIndex 插入到什么样索引地的地方
     */
    public void playInSlot(String did, int slotIndex) {
        // -1 is ignored, so callers can pass a lookup result straight in, as the command-16
        // handler does.
        if (slotIndex != -1) {
            TextureCameraView glView = videoViews.get(slotIndex);
            if (glView != null) {
                // The frame callback and video tag are set before the online check. An offline
                // device therefore still claims the slot, and findViewIndexByDid finds it there
                // when its command-16 reply arrives later.
                ipCamManager.getP2pApi(did).setFrameChangeInterface(glView);
                glView.setTag(did);
                CameraData dev = HostFragment.findDevice(did);
                if (dev != null && dev.online == 2) {
                    slotTexts.get(slotIndex).setText("");
                    slotImages.get(slotIndex).setVisibility(View.GONE);
                    // Steps in the online branch: start reading, tell the view the device is
                    // active, set frame rate and bitrate, then send command type 1 built from
                    // IntBuffer20.encode(2, 0, 0). The logged quality 2 is the first encoded
                    // value.
                    ipCamManager.readVideo(did, true, (byte) 0,(byte)0);
                    glView.onDeviceState(ipCamManager.getP2pApi(did), true);
                    ipCamManager.setCamFpsBps(did, 15, 256, 0, 0, 2);//设置了码率和帧率
                    // 向设备发起开始实时视频的请求
                    final byte[] ioCtrlBuf = IoCtrl.IntBuffer20.encode(2, 0, 0);
                    CMD_Head ioCtrlMsg = new CMD_Head(did, 0,
                            1, ioCtrlBuf);
                    Log.i("aaaa", "IOCTRL_TYPE_LIVE_START_REQ quality:" + 2);
                    ipCamManager.sendCmd(ioCtrlMsg);
                    // Flag 0 marks a playing slot, whose image is hidden; onClick and onLongClick
                    // take no action for it.
                    slotImages.get(slotIndex).setTag(R.id.tag_preview_flag, 0);
                } else {
                    slotTexts.get(slotIndex).setText(dev.name + " " + getString(R.string.device_no_video));
                    slotImages.get(slotIndex).setVisibility(View.VISIBLE);
                    slotImages.get(slotIndex).setImageResource(R.drawable.slot_no_video);
                    slotImages.get(slotIndex).setTag(R.id.tag_preview_flag, 1);
                }
                // tag_did is set on both paths, so findSlotIndexByDid and onLongClick can find the
                // device whether or not it plays.
                slotImages.get(slotIndex).setTag(R.id.tag_did, did);
            }
        }
    }

    /**
     * 从起始索引到最后的索引都搞成不可见的，
     * 并且如果是正在播放的就记录暂停状态和下标位置
     * @param startIndex 起始索引
     */
    public void pauseSlotsFrom(int startIndex) {
        // Runs up to the last of the sixteen slots. A slot whose video view holds a did is closed
        // when the device is at online value 2 and marked not-available with flag 2. It is then
        // recorded with flg "1" and its index, which restorePausedBelow later uses to put it back
        // in the same slot.
        for (int deviceIndex = startIndex; deviceIndex < videoViews.size(); deviceIndex ++) {
            TextureCameraView glView = videoViews.get(deviceIndex);
            Object tag = glView.getTag();
            if (tag != null) {
                CameraData dev = HostFragment.findDevice(tag.toString());
                if (dev.online == 2) {
                    closeLiveView(tag.toString());
                }
                // The slot layout is set to GONE here as well; applyLayout, called right after
                // this by onClick and onCreate, sets visibility again from the new count.
                slotLayouts.get(deviceIndex).setVisibility(View.GONE);
                slotImages.get(deviceIndex).setVisibility(View.VISIBLE);
                slotImages.get(deviceIndex).setImageResource(R.drawable.slot_not_available);
                slotImages.get(deviceIndex).setTag(R.id.tag_preview_flag, 2);
                slotImages.get(deviceIndex).setTag(R.id.tag_did, null);
                slotTexts.get(deviceIndex).setText(R.string.empty_slot);
                glView.setTag(null);
                Map<String, String> pausedDevice = new HashMap<>();
                pausedDevice.put("name", HostFragment.findDevice(tag.toString()).name);
                pausedDevice.put("did", tag.toString());
                pausedDevice.put("flg", "1");
                pausedDevice.put("glindex", String.valueOf(deviceIndex));
                pausedDevices.add(pausedDevice);
            } else {
                // An empty slot only gets the not-available image; its tag_preview_flag is left as
                // it was.
                slotLayouts.get(deviceIndex).setVisibility(View.GONE);
                slotImages.get(deviceIndex).setVisibility(View.VISIBLE);
                slotImages.get(deviceIndex).setImageResource(R.drawable.slot_not_available);
            }
        }
    }

    /** 被暂停的设备列表，记录did和原来的下标，以便恢复 **/
    public List<Map> pausedDevices = new ArrayList<>();

    /**
     * The handler runs on the main looper, so the view changes made from onCmdIn responses and
     * from the delayed onDecodeFailed runnable happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each message carries the did and the raw reply bytes in its Bundle, put there by
            // onCmdIn, and msg.what holds the reply's first ioCtrlType.
            Bundle bd = msg.getData();
            byte[] respDatas = bd.getByteArray("resp");
            String did = bd.getString("did");
            final HostDevBean dev = HostFragment.findDevice(did);
            // Replies for a did that is not in the host list are dropped.
            if (dev != null && did != null) {
                switch (msg.what) {
                    case 2:
                        // Case 2 needs at least 16 bytes, read by ByteUtils.readInt as four ints
                        // at offsets 0, 4, 8 and 12. Only the width and height are logged, and
                        // then reading video is turned on for the device.
                        if (respDatas.length >= 16) {
                            int redirectTypeListLen = ByteUtils.readInt(respDatas, 0);
                            int videoWidth = ByteUtils.readInt(respDatas, 4);
                            int videoHeight = ByteUtils.readInt(respDatas, 8);
                            int mobileVideoWidth = ByteUtils.readInt(respDatas, 12);
                            Log.i("aaaa", "VideoWidth:" + videoWidth + "--VideoHeight:" + videoHeight);
                            ipCamManager.readVideo(dev.did, true, (byte) 0,(byte)0);
                        }
                        break;
                    case 16:
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN data:" + respDatas);
                        // A null payload returns before the length check.
                        if (respDatas == null)
                            return;
                        // A reply of 8 or more bytes is read like this: byte 0 is the result, byte
                        // 8 holds bit flags, and byte 11 is checked when present. Result 0 sets
                        // online value 2 and starts playback. Result 3 sets online value 5. Any
                        // other result marks a wrong password, sets online 3 and disconnects.
                        if (respDatas.length >= 8) {
                            int nResult = respDatas[0];
                            if (nResult == 0) {
                                // When an earlier reply marked a wrong password, a later success
                                // writes dev.pw back to the database under dev.id and clears the
                                // mark.
                                if (dev.iswrongpwd) {
                                    dev.iswrongpwd = false;
                                    DatabaseHelper.getInstance(MultiViewActivity.this).
                                            updateDevicePassword(dev.pw, dev.id);
                                }
                                dev.online = 2;
                                if (respDatas.length > 11 && respDatas[11] == 1)
                                    dev.issupportmonthflag = true;
                                // Each bit of byte 8 sets its own feature flag. Example: 0x05 sets
                                // issupportplanflag and isrulerviewflag. This code only sets these
                                // flags, so a later reply with a bit off does not clear it.
                                if (respDatas.length > 8 && (respDatas[8] & 1) == 1)
                                    dev.issupportplanflag = true;
                                if (respDatas.length > 8 && (respDatas[8] & 2) == 2)
                                    dev.isresetflag = true;
                                if (respDatas.length > 8 && (respDatas[8] & 4) == 4)
                                    dev.isrulerviewflag = true;
                                if (respDatas.length > 8 && (respDatas[8] & 8) == 8)
                                    dev.iscloudrecordflag = true;
                                // The slot comes from the video tag set by onCreate, playInSlot or
                                // onOpenGLClick. If no slot holds the device, the index is -1 and
                                // playInSlot does nothing.
                                final int index = findViewIndexByDid(dev.did);
                                playInSlot(dev.did, index);
                            } else if (nResult == 3) {
                                dev.online = 5;
                                break;
                            } else {
                                dev.iswrongpwd = true;
                                dev.online = 3;
                                ipCamManager.disConnect(dev.did);
                                break;
                            }
                        } else if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            break;
                        }
                        break;
                    case 19:
                        Log.i("aaaa", "IOCTRL_TYPE_LIVE_STOP_RESP");
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        // Touches no views. The did and reply bytes go into a Bundle, respCodes[0] becomes
        // msg.what, and the main-looper handler does the work.
        if (resp != null) {
            Ret_Cmd ret_CmdIn = resp.ret_CmdIn;
            byte[] respDatas = ret_CmdIn.data;
            int[] respCodes = ret_CmdIn.ioCtrlType;
            String did = resp.did;
            Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putByteArray("resp", respDatas);
            Message msg = handler.obtainMessage();
            msg.what = respCodes[0];
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {
        
    }

    @Override
    public void onClick(View v) {
        // Two switches run one after the other: the first handles the toolbar, layout and exit
        // buttons, and the second handles the sixteen slot images.
        switch (v.getId()) {
            case R.id.btn_show_toolbar:
                Animation anim = AnimationUtils.loadAnimation(this,R.anim.push_top_in);//加载动画
                toolbarLayout.clearAnimation();//停止工具栏上可能在播放的动画
                anim.reset();//重置动画
                toolbarLayout.setAnimation(anim);//启动新的动画
                // The toolbar becomes visible and the show button is hidden in onAnimationStart,
                // so the slide-in is seen from its first frame.
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        showToolbarButton.setVisibility(View.GONE);
                        toolbarLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                break;
            // 隐藏Toolbar
            case R.id.btn_hide_toolbar:
                Animation anim2 = AnimationUtils.loadAnimation(this,R.anim.push_top_out);//加载动画
                toolbarLayout.clearAnimation();//停止工具栏上可能在播放的动画
                anim2.reset();//重置动画
                toolbarLayout.setAnimation(anim2);//启动新的动画
                anim2.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    // The toolbar is set to GONE only when the slide-out ends, so the animation
                    // can play out before the view disappears.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbarLayout.setVisibility(View.GONE);
                        showToolbarButton.setVisibility(View.VISIBLE);
                    }
                });
                break;
            // 16宫格模式
            case R.id.btn_layout_16:
                // A repeated tap on the active layout does nothing. Otherwise every paused entry
                // with flg "1" comes back, since all sixteen slots will be visible.
                if (currentLayoutButton == layout16Button) {
                    return;
                }
                restorePausedBelow(16);
                selectLayoutButton(layout16Button);
                applyLayout(16);
                break;
            // 8宫格模式
            case R.id.btn_layout_8:
                if (currentLayoutButton == layout8Button) {
                    return;
                }
                // 如果切换之前是16宫格
                if (layoutCount > 8) {
                    // Coming from 16, slots 8 to 15 are paused. Coming from 1 or 4, entries paused
                    // with glindex below 8 come back and the rest stay paused.
                    pauseSlotsFrom(8);
                } else {
                    restorePausedBelow(8);
                }
                selectLayoutButton(layout8Button);
                applyLayout(8);
                break;
            // 4宫格模式
            case R.id.btn_layout_4:
                if (currentLayoutButton == layout4Button) {
                    return;
                }
                // 如果切换之前是16、8宫格
                if (layoutCount > 4) {
                    // Coming from 8 or 16, every slot from 4 up is paused. Coming from 1, entries
                    // paused with glindex 1 to 3 come back.
                    pauseSlotsFrom(4);
                } else {
                    restorePausedBelow(4);
                }
                selectLayoutButton(layout4Button);
                applyLayout(4);
                break;
            // 单画面模式
            case R.id.btn_layout_1:
                // 暂停除了第一个位置之外的所有画面
                pauseSlotsFrom(1);
                // The single-slot case has no repeat check and always pauses every slot from 1 up,
                // so slot 0 alone keeps playing; slots that are already empty only get the
                // not-available image again.
                selectLayoutButton(layout1Button);
                applyLayout(1);
                break;
            // 结束当前Activity
            case R.id.btn_exit:
                finish();
                break;
        }
        // 通过检查Id判断点击的是哪个屏幕
        switch (v.getId()){
            case R.id.iv_00:
            case R.id.iv_01:
            case R.id.iv_02:
            case R.id.iv_03:
            case R.id.iv_04:
            case R.id.iv_05:
            case R.id.iv_06:
            case R.id.iv_07:
            case R.id.iv_08:
            case R.id.iv_09:
            case R.id.iv_10:
            case R.id.iv_11:
            case R.id.iv_12:
            case R.id.iv_13:
            case R.id.iv_14:
            case R.id.iv_15:
                // The flag is the one stored by playInSlot, stopLiveView, pauseSlotsFrom, onCreate
                // and the long-press handlers: 1 means no video, and 2 means empty or paused. Flag
                // 0 has no case here.
                int slot = Integer.parseInt(v.getTag(R.id.tag_preview_flag).toString());
                // 如果设备没有视频
                if (slot == 1) {
                    IoCtrl.connect(MultiViewActivity.this,getString(R.string.no_device_to_play));
                } else if (slot == 2) {
                    // With nothing paused, the tap only passes a message to IoCtrl.connect.
                    // Otherwise the choice dialog lists every paused entry, whatever its flg.
                    if (pausedDevices.isEmpty()) {
                        IoCtrl.connect(MultiViewActivity.this, getString(R.string.no_more_device_to_play));
                        break;
                    }
                    // Computed before the dialog opens and captured by onConfirm, so the chosen
                    // did goes into the tapped slot, not the slot its glindex records.
                    final int slotIndex = findSlotIndexById(v.getId());
                    choiceDialog = new ChoiceDialog() {
                        @Override
                        public void onConfirm(int position) {
                            // A position of -1 counts as no choice: a message is shown and the
                            // dialog stays open.
                            if (position == -1) {
                                IoCtrl.connect(MultiViewActivity.this, MultiViewActivity.this.getString(R.string.error_choice_dialog_item));
                                return;
                            }
                            Map pausedDevice = pausedDevices.get(position);
                            String did = (String) pausedDevice.get("did");
                            playInSlot(did, slotIndex);
                            pausedDevices.remove(pausedDevices.get(position));
                            choiceDialog.dismiss();
                        }
                    };
                    choiceDialog.show(MultiViewActivity.this, pausedDevices);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are read again and the current layout is applied again. The empty check skips this
        // when onCreate returned before initViews filled the lists.
        updateScreenSize();
        if (!videoViews.isEmpty()) {
            applyLayout(layoutCount);
        }
    }

    // 连接结果的回调
    @Override
    public void onConnect(final P2p_Action_Response p2p_action_response) {
        // The response is read inside the runnable on the UI thread, where the device state and
        // the slot views change.
        if (p2p_action_response != null) {
            final String did = p2p_action_response.did;//获取登录的设备did
            final Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putByteArray("resp", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostDevBean dev = HostFragment.findDevice(did);
                    if (dev == null) {
                        return;
                    }
                    // 更新设备的在线状态
                    switch (p2p_action_response.ret_Connect) {
                        // Value 0 sets online 0 before stopLiveView runs. Because the value is
                        // then no longer 2, stopLiveView makes no library call and only switches
                        // the slot to the no-video image.
                        case 0:
                            dev.online = 0;
                            // 停止当前设备的监控，为了更新界面上的信息和图标
                            stopLiveView(dev.did);
                            break;
                        case 1:
                            dev.online = 1;
                            break;
                        // Value 2 does not make the device playable yet. It sets online 1 and
                        // sends command 16 with the password encoded by
                        // IoCtrl.Buffer72.encodeAt65, together with the isOversea preference and
                        // authid. The handler's case 16 then sets online 2 and calls playInSlot.
                        case 2:
                            dev.online = 1;
                            int isoversea = CommUtils.getPrefInt(MultiViewActivity.this, "isOversea");//获取海外的标志位
                            final CMD_Head ioCtrlMsg = new CMD_Head(did, 0,
                                    16, IoCtrl.Buffer72.encodeAt65(dev.pw.getBytes(), (byte) isoversea, dev.authid));
                            ipCamManager.sendCmd(ioCtrlMsg);
                            break;
                        // Value 3 sets online 3, then disconnects and connects again with the
                        // stored password.
                        case 3:
                            dev.online = 3;
                            ipCamManager.disConnect(dev.did);
                            ipCamManager.connect(dev.did, dev.pw);
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs.init(MultiViewActivity.this, true);
        ipCamManager = IpCamManager.getInstance();//注册获取实例
        // Without a manager the activity stops here, with no content view and no listeners, and
        // onResume also returns early.
        if (ipCamManager == null) {
            IoCtrl.connect(MultiViewActivity.this, getString(R.string.error_nointance));
            return;
        }
        // Registers this activity for connect and command callbacks; onResume registers it again
        // each time.
        ipCamManager.setIpCamInterFace(this);
        // 强制屏幕方向为水平
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 更新屏幕尺寸
        updateScreenSize();
        // updateScreenSize has already run, so the slot sizes below can use the long and short
        // sides; the content view must be set before initViews looks up the slot views.
        setContentView(R.layout.acitvity_multi_view);

        initViews();
        // Starting sizes for the images and video views, replaced at the end by applyLayout(4).
        // Example: 1920 by 1080 gives videoHeightDefault 480 and videoWidthDefault 270.
        int videoHeightDefault = screenLong / 4;
        int videoWidthDefault = screenShort / 4;

        // 根据现有设备尝试填满16个屏幕，并且配置屏幕的状态
        for (int i = 0; i < videoViews.size(); i ++) {
            // 配置TextureCameraView的状态
            videoViews.get(i).setIsSupportZoom(false);
            // 填充数据
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)slotImages.get(i).getLayoutParams();
            para.width = videoWidthDefault;
            para.height = videoHeightDefault;
            slotImages.get(i).setLayoutParams(para);
            // A slot with a device binds that device's library api to the view. Real-live
            // callbacks, hardware decoding, the frame callback and the did tag are all set up
            // here, before any video is requested.
            CameraData dev = devices.get(i);
            if (dev != null) {
                /** 设置实时返回 **/
                ipCamManager.setRealLiveInfoInterface(dev.did, this);
                /** 硬解码 **/
                ipCamManager.useHardWayDecode(dev.did, 1);

                videoViews.get(i).updateDid(ipCamManager.getP2pApi(dev.did));
                // 调整尺寸
                videoViews.get(i).setAutoSize(videoWidthDefault, videoHeightDefault, false);
                // 设置帧回调
                ipCamManager.getP2pApi(dev.did).setFrameChangeInterface(videoViews.get(i));
                // 设置TextureCameraViewListener，其实就是View的点击事件
                videoViews.get(i).setOpenGLCamraInterface(this);
                // 设置did便于从view上获取当前持有的did信息
                videoViews.get(i).setTag(dev.did);
                // 如果设备在线
                if (dev.online == 2) {
                    slotTexts.get(i).setText("");
                } else {
                    slotTexts.get(i).setText(dev.name + " " + this.getString(R.string.device_no_video));
                }
            } else {
                videoViews.get(i).setAutoSize(videoWidthDefault, videoHeightDefault, false);
                // An empty slot resets its view and clears the tag, so no did lookup matches it.
                videoViews.get(i).requestReset();
                // 设置TextureCameraViewListener，其实就是View的点击事件
                videoViews.get(i).setOpenGLCamraInterface(this);
                videoViews.get(i).setTag(null);
                slotTexts.get(i).setText(this.getString(R.string.empty_slot));
            }
        }
        // The second pass sets each placeholder image from the device state. No device, or a
        // paused one, gets not-available with flag 2 and no did. Online value 2 hides the image
        // with flag 0. Any other state shows no-video with flag 1. Both branches with a device
        // store its did in tag_did.
        for (int i = 0; i < devices.size(); i ++) {
            CameraData dev = devices.get(i);
            if (dev == null || containsDid(dev.did)) {
                slotImages.get(i).setImageResource(R.drawable.slot_not_available);
                slotImages.get(i).setTag(R.id.tag_preview_flag, 2);
                slotImages.get(i).setTag(R.id.tag_did, null);
            } else {
                if (dev.online == 2) {
                    slotImages.get(i).setVisibility(View.GONE);
                    slotImages.get(i).setTag(R.id.tag_preview_flag, 0);
                    slotImages.get(i).setTag(R.id.tag_did, dev.did);
                } else {
                    slotImages.get(i).setImageResource(R.drawable.slot_no_video);
                    slotImages.get(i).setTag(R.id.tag_preview_flag, 1);
                    slotImages.get(i).setTag(R.id.tag_did, dev.did);
                }
            }
        }
        // 初始化操作，使得界面显示四分屏的布局
        pauseSlotsFrom(4);
        // Start-up works like a switch from 16 to 4: slots 4 to 15 that hold a did are paused with
        // flg "1", so a later switch to 8 or 16 brings them back.
        selectLayoutButton(layout4Button);
        applyLayout(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending handler messages and the delayed retry posted by onDecodeFailed, so
        // neither runs after the views are released below.
        handler.removeCallbacksAndMessages(null);
        if (ipCamManager != null) {
            // Detaches this activity from the real-live callbacks that onCreate set for each
            // device.
            for (HostDevBean dev : devices) {
                if (dev != null) {
                    ipCamManager.setRealLiveInfoInterface(dev.did, null);
                }
            }
        }
        for (TextureCameraView glView : videoViews) {
            glView.releaseGl();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only slots with flag 1 offer to stop. Playing slots are long-pressed through
        // onViewEvent instead.
        int slot = Integer.parseInt(v.getTag(R.id.tag_preview_flag).toString());
        // 只处理设备没有视频的屏幕
        if (slot == 1) {
            // Both the did and the slot index are captured for the dialog's stop button; an empty
            // did skips the dialog.
            final String did = v.getTag(R.id.tag_did).toString();
            final int slotIndex = findSlotIndexById(v.getId());
            if (!TextUtils.isEmpty(did)) {
                final TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(this, getText(R.string.stop_or_not).toString(),
                        "是否停止观看" + HostFragment.findDevice(did).name + "?",
                        getText(R.string.dialog_button_cancel).toString(),
                        getText(R.string.stop_watching).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipDialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // closeLiveView clears the video tag and the text. The image then
                                // gets not-available with flag 2, and the entry is stored with flg
                                // "0", so restorePausedBelow leaves it while the choice dialog
                                // still offers it.
                                closeLiveView(did);
                                slotImages.get(slotIndex).setVisibility(View.VISIBLE);
                                slotImages.get(slotIndex).setImageResource(R.drawable.slot_not_available);
                                slotImages.get(slotIndex).setTag(R.id.tag_preview_flag, 2);
                                slotImages.get(slotIndex).setTag(R.id.tag_did, null);
                                Map<String, String> pausedDevice = new HashMap<>();
                                pausedDevice.put("name", HostFragment.findDevice(did).name);
                                pausedDevice.put("did", did);
                                pausedDevice.put("flg", "0");
                                pausedDevice.put("glindex", String.valueOf(slotIndex));
                                pausedDevices.add(pausedDevice);
                                tipDialog.dismiss();
                            }
                        });
            }
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopLiveView switches each slot with a device to the no-video image with flag 1 and
        // keeps its did in tag_did, which onResume looks up. readVideo(false) is then called for
        // every device, including those not at online value 2, for which stopLiveView made no
        // library call.
        for (int i = 0; i < devices.size(); i ++) {
            CameraData dev = devices.get(i);
            if (dev != null) {
                stopLiveView(dev.did);
                ipCamManager.readVideo(dev.did, false, (byte) 0,(byte)0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ipCamManager == null) {
            return;
        }
        ipCamManager.setIpCamInterFace(this);
        // 根据现有设备尝试填满16个屏幕，非空的view直接播放对应的监控视频
        for (int i = 0; i < devices.size(); i ++) {
            CameraData dev = devices.get(i);
            if (dev != null) {
                // Devices in pausedDevices, with either flg, stay paused. Others at online value 2
                // replay in the slot whose image still holds their did.
                if (!containsDid(dev.did)) {
                    final int slotIndex = findSlotIndexByDid(dev.did);
                    if (dev.online == 2 && slotIndex != -1) {
                        // readVideo and onDeviceState run here and again inside playInSlot, which
                        // also restores the frame callback and the video tag that stopLiveView
                        // cleared in onPause.
                        ipCamManager.readVideo(dev.did, true, (byte) 0, (byte) 0);
                        videoViews.get(slotIndex).onDeviceState(IpCamManager.getInstance().getP2pApi(dev.did), true);
                        playInSlot(dev.did, slotIndex);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateFpsAndOnlines(int Fps, int nOnline,int netSpeed) {

    }

    @Override
    public void onShowVideo(int nTime, int nSecond) {

    }


    /**
     * 画面长按，询问是否停止观看
     * @param iv
     * @param did
     */
    @Override
    public void onViewEvent(View iv, String did) {
        Log.i("aaaa", "MultiView---openGLLongClick === " + did);
        final String did1 = did;
        // The slot index comes from the long-pressed view's id and is captured, together with the
        // did, for the dialog's stop button.
        final int slotIndex = findViewIndexById(iv.getId(), did);
        if (!TextUtils.isEmpty(did)) {
            final TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(this, getText(R.string.stop_or_not).toString(),
                    "是否停止观看" + HostFragment.findDevice(did).name + "?",
                    getText(R.string.dialog_button_cancel).toString(),
                    getText(R.string.stop_watching).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // stopLiveView first sets the no-video image and flag 1, so the lines
                            // after it must come after it to turn the slot into an empty one with
                            // flag 2. The entry gets flg "0", so only the choice dialog brings it
                            // back.
                            stopLiveView(did1);
                            slotImages.get(slotIndex).setVisibility(View.VISIBLE);
                            slotImages.get(slotIndex).setImageResource(R.drawable.slot_not_available);
                            slotImages.get(slotIndex).setTag(R.id.tag_preview_flag, 2);
                            slotImages.get(slotIndex).setTag(R.id.tag_did, null);
                            slotTexts.get(slotIndex).setText(R.string.empty_slot);
                            Map<String, String> pausedDevice = new HashMap<>();
                            pausedDevice.put("name", HostFragment.findDevice(did1).name);
                            pausedDevice.put("did", did1);
                            pausedDevice.put("flg", "0");
                            pausedDevice.put("glindex", String.valueOf(slotIndex));
                            pausedDevices.add(pausedDevice);
                            tipDialog.dismiss();
                        }
                    });
        }
    }



    @Override
    public void onSnapshot(Bitmap bitmap) {

    }

    /**
     * 停止读取视频，延迟300毫秒后重新绑定帧回调并读取视频
     * @param did
     */
    @Override
    public void onDecodeFailed(final String did) {
        // Only a did shown in a slot is retried. position is captured when the failure arrives, so
        // the delayed retry targets that slot even if the device has been moved since.
        final int position = findViewIndexByDid(did);
        if (position == -1) {
            return;
        }
        ipCamManager.readVideo(did, false, (byte) 0,(byte)0);
        videoViews.get(position).onDeviceState(ipCamManager.getP2pApi(did), false);
        // 延迟300毫秒重新播放
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper through the handler: the frame callback is bound to the
                // same view again before reading restarts.
                ipCamManager.getP2pApi(did).setFrameChangeInterface(videoViews.get(position));
                ipCamManager.readVideo(did, true, (byte) 0,(byte)0);
            }
        }, 300);
    }

    @Override
    public void onPlayTime(long time) {

    }

    /**
     * 点击屏幕，处于8画面时把该设备切换到第一个位置
     * @param iv
     * @param did
     */
    @Override
    public void onOpenGLClick(View iv, String did) {
        Log.i("aaaa", "MultiView---openGLClick === " + did);
        // Taps act only in the 8 grid, where slot 0 is the large tile; with any other count they
        // are only logged.
        if (layoutCount == 8) {
            long now = new Date().getTime();
            // Moves are limited to one per 10 seconds. Example: with lastOpenTime at 5000 ms, a
            // tap at 12000 ms is refused, and a tap at 15000 ms is accepted and recorded.
            if (now - lastOpenTime < 1000 * 10) {
                IoCtrl.connect(MultiViewActivity.this, getString(R.string.operate_too_fast));
                return;
            }
            lastOpenTime = now;
            // The progress dialog opens before the views change and is kept in progressDialog, so
            // the handler's case 16 can close it.
            progressDialog = new CountdownProgressDialog(MultiViewActivity.this, getString(R.string.switch_device), false, 2);
            progressDialog.show();
            // Slot of the tapped device, found by its video tag. When slot 0 itself is tapped, the
            // swap branch runs with position 0.
            int position = findViewIndexByDid(did);
            // 如果第一个位置没有设备
            if (videoViews.get(0).getTag() == null || videoViews.get(0).getTag().toString().equals("")) {
                // slotImage设置为GONE，slotLayout设置为不可见
                slotImages.get(0).setVisibility(View.GONE);
                // Empty slot 0: the device moves there with flag 0 and tag_did, and its frame
                // callback is bound to view 0. Its old slot is left empty with the not-available
                // image, flag 2 and no did. No readVideo call or start command is sent here.
                slotImages.get(0).setTag(R.id.tag_preview_flag, 0);
                slotImages.get(0).setTag(R.id.tag_did, did);
                videoViews.get(0).setTag(did);
                ipCamManager.getP2pApi(did).setFrameChangeInterface(videoViews.get(0));
                slotTexts.get(0).setText("");
                // 对应屏幕清空
                videoViews.get(position).setTag(null);
                // slotImage设置显示，填充not_available
                slotImages.get(position).setVisibility(View.VISIBLE);
                slotImages.get(position).setImageResource(R.drawable.slot_not_available);
                slotImages.get(position).setTag(R.id.tag_preview_flag, 2);
                slotImages.get(position).setTag(R.id.tag_did, null);
            } else {
                // Occupied slot 0: the two dids swap views. Example: tapping slot 5 showing A
                // while slot 0 shows B puts A in slot 0 and B in slot 5. Each view is refreshed
                // with refreshDid and gets its frame callback bound again.
                String dev1Did = videoViews.get(0).getTag().toString();
                CameraData dev1 = HostFragment.findDevice(dev1Did);
                videoViews.get(0).refreshDid(did);
                ipCamManager.getP2pApi(did).setFrameChangeInterface(videoViews.get(0));
                videoViews.get(0).setTag(did);
                slotImages.get(0).setTag(R.id.tag_did, did);

                // The image changes depend on the device that was in slot 0. When it is not at
                // online value 2, slot 0's image is hidden and its text cleared, and the tapped
                // slot shows the no-video image with that device's name. tag_preview_flag is not
                // changed in this branch.
                if (dev1.online != 2) {
                    slotImages.get(0).setVisibility(View.GONE);
                    slotTexts.get(0).setText("");
                }
                videoViews.get(position).refreshDid(dev1Did);
                ipCamManager.getP2pApi(dev1Did).setFrameChangeInterface(videoViews.get(position));
                videoViews.get(position).setTag(dev1Did);
                slotImages.get(position).setTag(R.id.tag_did, dev1Did);

                if (dev1.online != 2) {
                    slotImages.get(position).setVisibility(View.VISIBLE);
                    slotImages.get(position).setImageResource(R.drawable.slot_no_video);
                    slotTexts.get(position).setText(HostFragment.findDevice(dev1Did).name + " " + this.getString(R.string.device_no_video));
                }
            }
        }

    }

    @Override
    public void onInitMp4Res(int i) {

    }

    @Override
    public void onLanSearch(ArrayList arrayList) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    /**
     * 接收音频数据
     * @param buffer
     */
    @Override
    public void onRecvAudioData(final byte[] buffer) {

    }



}
