package com.tortarix.ipcam.android.device.liveviewandplayback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewListener;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.settings.ByteUtil;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.SelectDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.PermissionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Live view screen for one device. It handles taps, touch and gestures on the video view, audio
 * listen and speak, mirror options, image level presets and up to four position presets.
 */
public class RealLive00Activity extends AppCompatActivity implements IpCamInterFace, View.OnClickListener,
        CameraViewListener, RealLiveInfoInterface, View.OnTouchListener,
        GestureDetector.OnGestureListener, PositionGestureListener.GestureCallback {
    private RelativeLayout rlCut;
    private TextView tvTitle;
    private int pageState;
    private RadioButton rbtnSendCommand;
    private RadioButton rbtnAddPreset;
    private TextView tvPresetEdit;
    private ImageView ivPresetDelete0;
    private String _did;
    private ImageView ivPresetDelete1;
    private ImageView ivPresetDelete2;
    private HostDevBean hostDevBean;
    private ImageView recordIcon;
    private ImageView ivPresetDelete3;
    private ImageView ivCover;
    private LinearLayout rlLightInfoBar;
    private TextView tvHue;
    private TextView tvBrightnessValue;
    private TextView tvContrast;
    private RelativeLayout rl_bg;
    private TextView tvFrameRateValue;
    private SeekBar sbHue;
    private ImageButton imgBtnSpeak;
    private SeekBar brightnessBar;
    private ImageButton imgBtnVoice;
    private SeekBar contrastBar;
    private ImageButton imgBtnPreset;
    private SeekBar sbFrameRate;
    private ImageButton imgBtnContrastAdd;
    private TextView tvLevelLow;
    private ImageButton imgBtnSwitch;
    private TextView tvLevelHigh;
    private ImageButton rlAdd;
    private TextView tvLevelMid;
    private ImageButton imgBtnMoveH;
    private ImageButton imgBtnInverted;
    private LinearLayout rl_option;
    private ImageView voiceImg;
    private ImageView ivVolumes;
    private Toolbar toolbar;
    private TextureCameraView cameraView;
    private View blankView;
    private CountdownProgressDialog progressDialog = null;
    /**
     * Zero-based index into detailBeans of the last chosen entry. It is sent to the device
     * one-based.
     */
    private int currentItem = 0;
    private List<SelectDetailBean> detailBeans = new ArrayList<>();
    private boolean isPlaying2 = false;
    private boolean isDeleteMode = false;
    /**
     * Stored presets. Each path encodes its preset number, 0 to 3, as the digit before a
     * four-character extension, and the list holds at most four.
     */
    private ArrayList<AlbumBean> albumBeanLis = new ArrayList<>();
    private IpCamManager ipCamManager = null;
    /**
     * Compared against 1 and 2 when leaving the page and when switching orientation.
     */
    private int orientation = 1;
    private boolean isVoice = false;
    private boolean modeButtonActive = false;
    private boolean vertical = false;
    private boolean horizontal = false;
    private boolean isRecording = false;
    /**
     * Shown image values. The matching seek bar progress is always the value plus 50.
     */
    private int hue = 0;
    private int brightness = 0;
    private int contrast = 0;
    private int frameCount = 0;
    /**
     * Used to hand rotation back to the sensor two seconds after switching to portrait.
     */
    private Handler handler;

    /**
     * Dispatches taps by view id. Most device actions require checkDeviceOnline to pass. They then
     * send a CMD_Head built from the device id, 0, a command number and an encoded payload, and
     * show a progress dialog until the reply arrives.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Values sent when the horizontal (command 880) or vertical (command 804) option is
        // switched on. Switching off sends 0 for both.
        int horizontalOnValue = 3;
        int verticalOnValue = 50;
        switch (view.getId()) {
            case 2131362239:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    // A "loading" tag marks a command still in flight. Taps are ignored until the
                    // tag is changed again, so repeated taps cannot queue duplicate commands.
                    if ("loading".equals(imgBtnSwitch.getTag())) {
                        return;
                    }
                    imgBtnSwitch.setTag("loading");
                    // Sends the selection the button has before this tap. The selection itself is
                    // not changed here.
                    byte[] byb = IoCtrl.SingleIntBytes.encode(imgBtnSwitch.isSelected() ? 1 : 0);
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 33300, byb);
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                }
                break;
            case 2131362242:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    // The light panel and the preset panel are mutually exclusive. Opening one
                    // deselects and hides the other.
                    if (imgBtnContrastAdd.isSelected()) {
                        imgBtnContrastAdd.setSelected(false);
                        rl_option.setVisibility(View.VISIBLE);
                        rl_bg.setBackgroundResource(2131099675);
                        rlLightInfoBar.setVisibility(View.GONE);
                    } else {
                        imgBtnContrastAdd.setSelected(true);
                        rlAdd.setSelected(false);
                        rl_option.setVisibility(View.GONE);
                        rlCut.setVisibility(View.GONE);
                        rl_bg.setBackgroundResource(com.kwad.sdk.R.color.white);
                        rlLightInfoBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2131362243: {
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    if ("loading".equals(imgBtnMoveH.getTag())) {
                        return;
                    }
                    // Flipped before encoding, so the command carries the new state: 3 when on, 0
                    // when off.
                    horizontal = !horizontal;
                    imgBtnMoveH.setSelected(horizontal);
                    imgBtnMoveH.setTag("loading");
                    byte[] byb;
                    if (horizontal) {
                        byb = IoCtrl.IntByteBytes8.encode(0, (byte) horizontalOnValue);
                    } else {
                        byb = IoCtrl.IntByteBytes8.encode(0, (byte) 0);
                    }
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 880, byb);
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                } else {
                    imgBtnMoveH.setSelected(!imgBtnMoveH.isSelected());
                }
                break;
            }
            case 2131362245: {
                if (hostDevBean != null && checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    SelectDialog selectDialog = new SelectDialog() {
                        @Override
                        public void onItemSelected(SelectDetailBean selectDetailBean, int index) {
                            if (!checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                                return;
                            }
                            if (index == currentItem) {
                                return;
                            }

                            progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getString(2131952069), false);
                            progressDialog.show();
                            // Stored before the command is sent, so picking the same entry again
                            // is filtered by the check above.
                            currentItem = index;
                            // The device numbering is one-based: list index 0 goes out as 1, index
                            // 2 as 3.
                            byte[] byb = ByteUtil.intToBytes(index + 1);
                            CMD_Head cmd_head = new CMD_Head(_did, 0, 33126, byb);
                            ipCamManager.sendCmd(cmd_head);
                            // Checks are matched by description text, so entries sharing a
                            // description are all checked together.
                            for (SelectDetailBean next : detailBeans) {
                                if (next.getDes().equals(selectDetailBean.getDes())) {
                                    next.setIsCheck(true);
                                } else {
                                    next.setIsCheck(false);
                                }
                            }
                        }
                    };

                    // Re-syncs the check marks to currentItem before showing, so the dialog
                    // highlights the last choice even if an earlier pick left other marks.
                    for (int i = 0; i < detailBeans.size(); i++) {
                        if (i == currentItem) {
                            detailBeans.get(i).setIsCheck(true);
                        } else {
                            detailBeans.get(i).setIsCheck(false);
                        }
                    }

                    selectDialog.setSelection(currentItem, 0);
                    selectDialog.setGravityAndMargin(Gravity.BOTTOM, 2132017466);
                    selectDialog.setWidth(-1);
                    selectDialog.show(RealLive00Activity.this, detailBeans, 6);
                }

                if (!modeButtonActive) {
                    imgBtnPreset.setSelected(false);
                }
                break;
            }
            // Two views share each audio case, so both carry the "loading" tag and either one's
            // tag blocks the other.
            case 2131362246:
            case 2131362247:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    if ("loading".equals(imgBtnVoice.getTag()) || "loading".equals(voiceImg.getTag())) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(RealLive00Activity.this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // "app_speaker_reject" is set to "1" once speaking has started (below).
                        // After that, a missing permission offers the app settings page instead of
                        // asking again through the runtime request.
                        if ("1".equals(AppPrefs.getString(RealLive00Activity.this, "app_speaker_reject"))) {
                            final TipDialog tip = new TipDialog();
                            tip.showMessage(RealLive00Activity.this,
                                    getText(2131952068).toString(),
                                    getText(2131952719).toString(),
                                    getText(2131951942).toString(),
                                    getText(2131952724).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            IoCtrl.connect(RealLive00Activity.this, getString(2131952718));
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            PermissionUtils.openPermissionSettings(RealLive00Activity.this);
                                        }
                                    });
                        } else {
                            final TipDialog tip = new TipDialog();
                            tip.showMessage(RealLive00Activity.this,
                                    getText(2131952068).toString(),
                                    getText(2131952651).toString(),
                                    getText(2131951942).toString(),
                                    getText(2131952966).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            IoCtrl.connect(RealLive00Activity.this, getString(2131952650));
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tip.dismiss();
                                            String[] perRecord = {Manifest.permission.RECORD_AUDIO};
                                            // Request code 300 here and 200 in the speak case let
                                            // the permission result tell the two buttons apart.
                                            ActivityCompat.requestPermissions(RealLive00Activity.this,
                                                    perRecord, 300);
                                        }
                                    });
                        }
                        // No listening starts without the permission. The dialog is the only
                        // outcome of this tap.
                        return;
                    }

                    imgBtnVoice.setTag("loading");
                    voiceImg.setTag("loading");
                    switchListen();
                }
                break;
            case 2131362248:
            case 2131362249:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    if ("loading".equals(imgBtnSpeak.getTag()) || "loading".equals(ivVolumes.getTag())) {
                        return;
                    }
                    // Speaking toggles off without a permission check. Only starting requires
                    // RECORD_AUDIO.
                    if (isVoice) {
                        isVoice = false;
                        imgBtnSpeak.setSelected(false);
                        ivVolumes.setSelected(isVoice);
                        imgBtnSpeak.setTag("loading");
                        ivVolumes.setTag("loading");
                        stopAudioSender();
                    } else {
                        if (ContextCompat.checkSelfPermission(RealLive00Activity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            if ("1".equals(AppPrefs.getString(RealLive00Activity.this, "app_speaker_reject"))) {
                                final TipDialog tip = new TipDialog();
                                tip.showMessage(RealLive00Activity.this,
                                        getText(2131952068).toString(),
                                        getText(2131952719).toString(),
                                        getText(2131951942).toString(),
                                        getText(2131952724).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                IoCtrl.connect(RealLive00Activity.this, getString(2131952718));
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                PermissionUtils.openPermissionSettings(RealLive00Activity.this);
                                            }
                                        });
                            } else {
                                final TipDialog tip = new TipDialog();
                                tip.showMessage(RealLive00Activity.this,
                                        getText(2131952068).toString(),
                                        getText(2131952719).toString(),
                                        getText(2131951942).toString(),
                                        getText(2131952966).toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                IoCtrl.connect(RealLive00Activity.this, getString(2131952718));
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tip.dismiss();
                                                String[] perSpeaker = {Manifest.permission.RECORD_AUDIO};
                                                ActivityCompat.requestPermissions(RealLive00Activity.this,
                                                        perSpeaker, 200);
                                            }
                                        });
                            }
                            return;
                        }

                        isVoice = true;
                        imgBtnSpeak.setSelected(true);
                        ivVolumes.setSelected(isVoice);
                        imgBtnSpeak.setTag("loading");
                        ivVolumes.setTag("loading");
                        startSpeakMode();
                        AppPrefs.putString(RealLive00Activity.this, "app_speaker_reject", "1");
                    }
                    // Shown for both starting and stopping, since both leave the buttons in the
                    // "loading" state.
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                }
                break;
            case 2131362250: {
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    if ("loading".equals(imgBtnInverted.getTag())) {
                        return;
                    }
                    vertical = !vertical;
                    imgBtnInverted.setSelected(vertical);
                    imgBtnInverted.setTag("loading");
                    byte[] byb;
                    if (vertical) {
                        byb = IoCtrl.TwoIntBytes8C.encode(0, verticalOnValue);
                    } else {
                        byb = IoCtrl.TwoIntBytes8C.encode(0, 0);
                    }
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 804, byb);
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                } else {
                    imgBtnInverted.setSelected(!imgBtnInverted.isSelected());
                }
                break;
            }
            case 2131362251:
                // Closing the preset panel needs no device check. Opening it does, and sends
                // command 1090 before reloading the stored presets.
                if (rlAdd.isSelected()) {
                    rlAdd.setSelected(false);
                    rl_option.setVisibility(View.VISIBLE);
                    rl_bg.setBackgroundResource(2131099675);
                    rlCut.setVisibility(View.GONE);
                    break;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    byte[] byb = IoCtrl.TwoIntBytes8.encode(0, 0);
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 1090, byb);
                    ipCamManager.sendCmd(cmd_head);
                    rlAdd.setSelected(true);
                    imgBtnContrastAdd.setSelected(false);
                    rl_option.setVisibility(View.GONE);
                    rl_bg.setBackgroundResource(com.kwad.sdk.R.color.white);
                    rlLightInfoBar.setVisibility(View.GONE);
                    rlCut.setVisibility(View.VISIBLE);
                    // Preset thumbnails come from data saved on the phone for this device id.
                    refreshPresets(AppPrefs.getDeviceData(RealLive00Activity.this, hostDevBean.did));
                }
                break;
            case 2131362253: {
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    byte[] byb = IoCtrl.SixByteCommand.encode((byte) 36, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 4097, byb);
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                }
                // The button state follows the device reply, not the tap
                rbtnSendCommand.setChecked(!rbtnSendCommand.isChecked());
                break;
            }
            case 2131362254: {
                // Storage permission is checked before the online check. Without it, nothing is
                // sent and the radio is left as tapped.
                if (!PermissionUtils.hasStoragePermission(this)) {
                    final TipDialog tiqTipDialog = new TipDialog();
                    tiqTipDialog.showMessage(RealLive00Activity.this, getText(2131952068).toString(), getString(2131952710),
                            getText(2131951942).toString(), getText(2131952012).toString(),
                            view1 -> showActionMessage(tiqTipDialog, view1), view1 -> onExitClick(tiqTipDialog, view1));
                    return;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    // At most four presets, one per goto/delete button. The radio is flipped back
                    // because nothing was sent.
                    if (albumBeanLis.size() >= 4) {
                        IoCtrl.connect(this, getString(2131952693));
                        rbtnAddPreset.setChecked(!rbtnAddPreset.isChecked());
                        return;
                    }
                    // First slot whose stored preset number does not match its position
                    int index = albumBeanLis.size();
                    for (int i = 0; i < albumBeanLis.size(); i++) {
                        String path1 = albumBeanLis.get(i).getPath();
                        // The preset number is the single character just before a four-character
                        // extension. For a path ending in "2.jpg", substring(length - 5, length -
                        // 4) gives "2". A path that is shorter than five characters, or has no
                        // digit there, makes this throw.
                        if (Integer.parseInt(path1.substring(path1.length() - 5, path1.length() - 4)) != i) {
                            index = i;
                            break;
                        }
                    }
                    // The third byte carries the slot chosen above. Because of the size check it
                    // is always 0 to 3.
                    byte[] byb = IoCtrl.SixByteCommand.encode((byte) 10, (byte) 8, (byte) index, (byte) 0, (byte) 0, (byte) 0);
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 4097, byb);
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952069).toString(), true);
                    progressDialog.show();
                }
                // Runs whether or not a command was sent, so the radio never keeps the tapped
                // state on its own.
                rbtnAddPreset.setChecked(!rbtnAddPreset.isChecked());
                break;
            }
            case 2131362746:
                // recordIcon's tag must hold an integer string. With tag 1, leaving is blocked
                // only when orientation is 1.
                if (orientation == 1 && Integer.parseInt(recordIcon.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(2131952594));
                    return;
                }
                exitPage();
                break;
            case 2131362859: {
                AlbumBean bean = getPresetAlbum(0);
                // Delete icons are made visible only for stored presets (see the edit toggle), so
                // a bean is expected in this slot. A null result would throw here.
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(0, preset);
                break;
            }
            case 2131362860: {
                AlbumBean bean = getPresetAlbum(1);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(1, preset);
                break;
            }
            case 2131362861: {
                AlbumBean bean = getPresetAlbum(2);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(2, preset);
                break;
            }
            case 2131362862: {
                AlbumBean bean = getPresetAlbum(3);
                int preset = Integer.parseInt(bean.getPath()
                        .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                Log.i("aaaa", "preset del:" + preset);
                deletePreset(3, preset);
                break;
            }
            case 2131362897:
                // setRequestedOrientation takes ActivityInfo values: 0 is landscape, 1 portrait, 4
                // sensor. Every orientation other than 2 switches to landscape.
                if (orientation != 2) {
                    setRequestedOrientation(0);
                    break;
                }
                setRequestedOrientation(1);
                // Give rotation back to the sensor after switching to portrait
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealLive00Activity.this.setRequestedOrientation(4);
                    }
                }, 2000L);
                break;
            case 2131362936:
                // An empty slot only shows a message. No command is sent.
                if (getPresetAlbum(0) == null) {
                    IoCtrl.connect(this, getString(2131953015));
                    return;
                }
                gotoPreset(0);
                break;
            case 2131362937:
                if (getPresetAlbum(1) == null) {
                    IoCtrl.connect(this, getString(2131953015));
                    return;
                }
                gotoPreset(1);
                break;
            case 2131362938:
                if (getPresetAlbum(2) == null) {
                    IoCtrl.connect(this, getString(2131953015));
                    return;
                }
                gotoPreset(2);
                break;
            case 2131362939:
                if (getPresetAlbum(3) == null) {
                    IoCtrl.connect(this, getString(2131953015));
                    return;
                }
                gotoPreset(3);
                break;
            // Taps are ignored while a recording is running.
            case 2131362958:
            case 2131363805:
                if (isRecording) {
                    return;
                }
                record();
                break;
            case 2131362978:
            case 2131363820:
                if (checkDeviceOnline(this, hostDevBean) && cameraView != null) {
                    toggleHeadset();
                }
                break;
            case 2131363768: {
                // Shared devices get a notice instead of cloud playback.
                if (hostDevBean.isShareDevice) {
                    ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                    confirmDialog.show(RealLive00Activity.this, getString(2131952068),
                            getString(2131953300),
                            getString(2131953053),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                }
                            });
                    return;
                }
                // A cloudstatus of "-2" leads to the cloud storage page instead of playback.
                if (hostDevBean.cloudstatus.equals("-2")) {
                    openCloudStorage();
                    return;
                }
                // Live play is stopped before the playback screen opens. isPlaying2 records that
                // this activity left for playback.
                stopPlay();
                isPlaying2 = true;
                // The stored "_265cloudvideoflag" entry for this device is cleared, so the
                // playback screen starts without it.
                AppPrefs.remove(RealLive00Activity.this, hostDevBean.did + "_265cloudvideoflag");
                Intent localVideoIntent = new Intent(RealLive00Activity.this, CloudPlaybackActivity.class);
                localVideoIntent.putExtra("did", hostDevBean.did);
                startActivity(localVideoIntent);
                break;
            }
            case 2131363804:
            case 2131365227:
                // Unlike leaving the page, a recordIcon tag of 1 blocks the resolution change in
                // every orientation.
                if (Integer.parseInt(recordIcon.getTag().toString()) == 1) {
                    IoCtrl.connect(this, getString(2131952594));
                    return;
                }
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    toggleLiveResolution();
                }
                break;
            case 2131363826: {
                // While a timeline playback screen is alive, a second one is not opened.
                if (TimeLinePlaybackActivity.isAlive == 1) {
                    return;
                }
                stopPlay();
                isPlaying2 = true;
                Bundle bundle = new Bundle();
                bundle.putString("_did", hostDevBean.did);
                bundle.putString("hostName", hostDevBean.name);
                bundle.putString("dev_type", hostDevBean.dev_type);
                Intent intent = new Intent(RealLive00Activity.this, TimeLinePlaybackActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            case 2131364294:
                openCloudStorage();
                break;
            case 2131365123:
                imgBtnContrastAdd.setSelected(false);
                rlLightInfoBar.setVisibility(View.GONE);
                break;
            case 2131365142:
                switchControlTab(1);
                break;
            case 2131365221:
                // Entering edit mode shows delete icons only for presets numbered 0 to 3. Leaving
                // it hides all four and restores the label.
                isDeleteMode = !isDeleteMode;
                if (isDeleteMode) {
                    // Show the delete icon of every stored preset
                    for (AlbumBean bean : albumBeanLis) {
                        int preset = Integer.parseInt(bean.getPath()
                                .substring(bean.getPath().length() - 5, bean.getPath().length() - 4));
                        if (preset == 0) {
                            ivPresetDelete0.setVisibility(View.VISIBLE);
                        } else if (preset == 1) {
                            ivPresetDelete1.setVisibility(View.VISIBLE);
                        } else if (preset == 2) {
                            ivPresetDelete2.setVisibility(View.VISIBLE);
                        } else if (preset == 3) {
                            ivPresetDelete3.setVisibility(View.VISIBLE);
                        }
                    }
                    tvPresetEdit.setText(2131951942);
                    break;
                }
                ivPresetDelete0.setVisibility(View.GONE);
                ivPresetDelete1.setVisibility(View.GONE);
                ivPresetDelete2.setVisibility(View.GONE);
                ivPresetDelete3.setVisibility(View.GONE);
                tvPresetEdit.setText(2131952692);
                break;
            case 2131365236:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    // Resetting puts all four values to 0 and sends them as one command.
                    hue = 0;
                    brightness = 0;
                    contrast = 0;
                    frameCount = 0;
                    // A seek bar's progress is the shown value plus 50: value 0 is progress 50, 10
                    // is 60, 20 is 70.
                    sbHue.setProgress(50);
                    brightnessBar.setProgress(brightness + 50);
                    contrastBar.setProgress(contrast + 50);
                    sbFrameRate.setProgress(frameCount + 50);
                    tvHue.setText(String.valueOf(hue));
                    tvBrightnessValue.setText(String.valueOf(brightness));
                    tvContrast.setText(String.valueOf(contrast));
                    tvFrameRateValue.setText(String.valueOf(frameCount));
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 33034, IoCtrl.FourIntByteBuf.encode(0, 0, 0, 0));
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952074).toString(), true);
                    progressDialog.show();
                }
                break;
            case 2131365245:
                switchControlTab(2);
                break;
            case 2131365261:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    // The middle level puts all four values at 10. The low level uses 0 and the
                    // high level uses 20, each with the matching +50 seek bar position.
                    frameCount = 10;
                    hue = 10;
                    brightness = 10;
                    contrast = 10;
                    tvLevelMid.setSelected(true);
                    tvLevelMid.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    tvLevelLow.setSelected(false);
                    tvLevelLow.setTextColor(getResources().getColor(2131099801));
                    tvLevelHigh.setSelected(false);
                    tvLevelHigh.setTextColor(getResources().getColor(2131099801));
                    sbHue.setProgress(60);
                    brightnessBar.setProgress(60);
                    contrastBar.setProgress(60);
                    sbFrameRate.setProgress(60);
                    tvHue.setText(String.valueOf(10));
                    tvBrightnessValue.setText(String.valueOf(10));
                    tvContrast.setText(String.valueOf(10));
                    tvFrameRateValue.setText(String.valueOf(10));
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 33034, IoCtrl.FourIntByteBuf.encode(10, 10, 10, 10));
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952074).toString(), true);
                    progressDialog.show();
                }
                break;
            case 2131365268:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    tvLevelLow.setSelected(true);
                    tvLevelLow.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    tvLevelHigh.setSelected(false);
                    tvLevelHigh.setTextColor(getResources().getColor(2131099801));
                    tvLevelMid.setSelected(false);
                    tvLevelMid.setTextColor(getResources().getColor(2131099801));
                    frameCount = 0;
                    hue = 0;
                    brightness = 0;
                    contrast = 0;
                    sbHue.setProgress(50);
                    brightnessBar.setProgress(50);
                    contrastBar.setProgress(50);
                    sbFrameRate.setProgress(50);
                    tvHue.setText(String.valueOf(0));
                    tvBrightnessValue.setText(String.valueOf(0));
                    tvContrast.setText(String.valueOf(0));
                    tvFrameRateValue.setText(String.valueOf(0));
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 33034, IoCtrl.FourIntByteBuf.encode(0, 0, 0, 0));
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952074).toString(), true);
                    progressDialog.show();
                }
                break;
            case 2131365307:
                if (checkDeviceOnline(RealLive00Activity.this, hostDevBean)) {
                    frameCount = 20;
                    hue = 20;
                    brightness = 20;
                    contrast = 20;
                    tvLevelHigh.setSelected(true);
                    tvLevelHigh.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                    tvLevelLow.setSelected(false);
                    tvLevelLow.setTextColor(getResources().getColor(2131099801));
                    tvLevelMid.setSelected(false);
                    tvLevelMid.setTextColor(getResources().getColor(2131099801));
                    sbHue.setProgress(70);
                    brightnessBar.setProgress(70);
                    contrastBar.setProgress(70);
                    sbFrameRate.setProgress(70);
                    tvHue.setText(String.valueOf(20));
                    tvBrightnessValue.setText(String.valueOf(20));
                    tvContrast.setText(String.valueOf(20));
                    tvFrameRateValue.setText(String.valueOf(20));
                    CMD_Head cmd_head = new CMD_Head(_did, 0, 33034, IoCtrl.FourIntByteBuf.encode(20, 20, 20, 20));
                    ipCamManager.sendCmd(cmd_head);
                    progressDialog = new CountdownProgressDialog(RealLive00Activity.this, getText(2131952074).toString(), true);
                    progressDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
