/*
 * Shows the user's camera list and keeps every camera's P2P session and login state up to date.
 * Devices live in the static devices list, which the adapter, the P2P callbacks and the static
 * helpers all share: database rows are loaded first, then the server list from queryDevices is
 * merged in by handleDeviceList. IpCamManager reports connection states and command replies
 * through onConnect and onCmdIn, which post them to cmdHandler on the main looper, where the login
 * command is sent and its capability flags are read. HTTP replies come back to httpHandler keyed
 * by request code. The QR scan, add-device and password dialogs start those requests and commands.
 */
package com.tortarix.ipcam.android.mains.fragment;

import app.refresh.RefreshListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crypto.config.AesUtils;
import app.crypto.config.DeviceApi;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import dialog.MessageDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.StorageProxy;

import com.tortarix.ipcam.android.R;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.NetOKInterFace;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.adapter.HostRecyclerAdapter;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cloudstorage.CloudStorageActivity;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.device.adddevice.AddHostActivity;
import com.tortarix.ipcam.android.device.adddevice.AddTypeActivity;
import com.tortarix.ipcam.android.device.adddevice.QRScannerActivity;
import com.tortarix.ipcam.android.device.adddevice.WifiConfigTipActivity;
import com.tortarix.ipcam.android.device.liveviewandplayback.CloudPlaybackActivity;
import com.tortarix.ipcam.android.device.liveviewandplayback.DoorbellEventListActivity;
import com.tortarix.ipcam.android.device.liveviewandplayback.RealLive00Activity;
import com.tortarix.ipcam.android.device.liveviewandplayback.TimeLinePlaybackActivity;
import com.tortarix.ipcam.android.device.liveviewandplayback.ybellActivity;
import com.tortarix.ipcam.android.device.settings.DoorbellSettingActivity;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import alarm.AlarmListener;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import listener.DeviceActionListener;

/**
 * Implements the P2P callback interfaces, the alarm and device-action listeners and view clicks.
 * The constructor stores each new instance in the static hostFragment, so the static helpers and
 * dialog listeners that read hostFragment act on the most recently created fragment.
 */
@SuppressLint({"ValidFragment"})
public class HostFragment extends Fragment implements IpCamInterFace, NetOKInterFace, AlarmListener, DeviceActionListener, View.OnClickListener {
    // Set from IpCamManager.getInstance in onCreate and null before that; onResume and onCreate
    // stop early when it is null, and every other use assumes it is set.
    public static IpCamManager ipCamManager = null;
    // Created in onCreateView over the same devices list; handleDeviceList and notifyDeviceStatus
    // check it for null, while cmdHandler, onResume and the add-share reply call it directly.
    public static HostRecyclerAdapter hostAdapter = null;
    // onDestroy unregisters the P2P callbacks only while this still points at the fragment being
    // destroyed, so a newer instance keeps its registration.
    public static HostFragment hostFragment = null;
    // Process-wide list of device beans; lookups go by did and return the first match, and the
    // same bean objects are updated in place so the adapter sees changes without a new list.
    public static ArrayList<HostDevBean> devices = new ArrayList<>();
    // Read in onResume: a value of 1 shows the device-added message once and resets the flag to 0.
    public static int pendingToastFlag = 0;
    public static boolean promptShown = false;
    private TextView closeView;
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private RelativeLayout addDeviceView;
    private RelativeLayout helpView;
    private RelativeLayout netErrorView;
    private final int cameraRequestCode = 40;
    private final int refreshTokenWhat = 7;
    // Set when the token check reports an expired login, so the next onResume shows the
    // login-expired dialog once more and then clears the flag.
    private boolean needReloginDialog = false;
    // At most one wait dialog is tracked; each reply that ends an operation dismisses it and sets
    // the field back to null, so a later dismiss is skipped.
    private CountdownProgressDialog progressDialog = null;
    // Holds the password typed into a change dialog until the reply with what 819 arrives, when it
    // is copied into the bean, the database and the server.
    String newPassword = null;
    // Prevents onNetOK from starting a second token check while one is in flight; the token reply
    // and a failed list request both clear it.
    private boolean isRefreshingToken = false;
    // onResume only shows or hides the empty view once the first list reply, successful or not,
    // has set this.
    private boolean isListLoaded = false;
    private SmartRefreshLayout refreshLayout = null;
    // True only for a refresh started by a pull, so finishRefresh is called for user gestures and
    // not for list reloads started by the code.
    private boolean isPullRefreshing = false;
    // Bean built from a scanned share code; the bind reply, sendPushMapping and the push mapping
    // reply all read its did, so it must be set before bindSharedDevice runs.
    private HostDevBean shareDevice = null;
    // Name sent to a device after its next successful login when the bean has isNeedSyncTime set;
    // the add flow sets it and the share bind generates it.
    private String deviceName = null;
    // Handles the replies of the HTTP requests, keyed by request code
    private Handler httpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Any parse or lookup exception in a reply is printed and the message is dropped, so a
            // dialog that the failing branch would have closed stays open.
            try {
                switch (message.what) {
                    // Reply of sendPushMapping: status "0" stores the returned mid under the share
                    // device's did plus "_m", which a later removal uses to queue that mapping for
                    // deletion.
                    case 0:
                        if (message.obj != null) {
                            JSONObject jSONObject = new JSONObject(message.obj.toString());
                            if (jSONObject.has("status")) {
                                String string = jSONObject.getString("status");
                                if (string == null) {
                                    IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.push_register_failed));
                                } else if ("0".equals(string)) {
                                    String string2 = jSONObject.getString("mid");
                                    Log.i("aaaa", "push sub mid:" + string2);
                                    CommUtils.putPrefString(HostFragment.this.getContext(), HostFragment.this.shareDevice.did + "_m", string2);
                                } else {
                                    IoCtrl.connect(HostFragment.this.getContext(), jSONObject.getString("error"));
                                }
                            } else {
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.push_register_failed));
                            }
                        }
                        break;
                    // Reply of bindSharedDevice. The wait dialog opened by the QR scan is closed
                    // first, whatever the status.
                    case 1:
                        if (message.obj != null) {
                            Log.i("aaaa", "obj = " + message.obj.toString());
                            if (HostFragment.this.progressDialog != null) {
                                HostFragment.this.progressDialog.dismiss();
                                HostFragment.this.progressDialog = null;
                            }
                            // Parsed with Integer data: on status "0" that number is the server's
                            // share id for the device and is stored in shareDeviceId.
                            GsonResultBean gsonResultBean = (GsonResultBean) new Gson().fromJson(message.obj.toString(), new TypeToken<GsonResultBean<Integer>>() {
                            }.getType());
                            if (gsonResultBean == null) {
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.push_register_failed));
                            } else if ("0".equals(gsonResultBean.getStatus())) {
                                // A new share device gets default prefs before it is stored:
                                // record duration 3, switch 1 and sound index 0, all keyed by its
                                // did.
                                HostFragment.this.sendPushMapping();
                                AppPrefs.putInt(HostFragment.this.requireContext(), HostFragment.this.shareDevice.did + "recordduration", 3);
                                CommUtils.putPrefInt(HostFragment.this.requireContext(), HostFragment.this.shareDevice.did + "_switch", 1);
                                CommUtils.putPrefInt(HostFragment.this.requireContext(), HostFragment.this.shareDevice.did + "_soundIndex", 0);
                                HostFragment.this.deviceName = CommUtils.generateIpcamName();
                                // Inserted as type "03" under the numeric user id in
                                // lastRequestTag, or 0 when that is empty; the returned row id
                                // becomes the bean id, which later deletes go by.
                                long dbId = DatabaseHelper.getInstance(HostFragment.this.requireContext())
                                        .insertDevice("03", HostFragment.this.deviceName, HostFragment.this.shareDevice.pw,
                                                HostFragment.this.shareDevice.did,
                                                !AppPrefs.lastRequestTag.isEmpty() ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
                                HostFragment.this.shareDevice.id = (int) dbId;
                                HostFragment.this.shareDevice.shareDeviceId = (Integer) gsonResultBean.getData();
                                HostFragment.this.shareDevice.isShareDevice = true;
                                // The bean goes into devices before connecting, so the P2P
                                // callbacks can find it by did.
                                HostFragment.devices.add(HostFragment.this.shareDevice);
                                HostFragment.this.emptyView.setVisibility(View.GONE);
                                IpCamManager manager = IpCamManager.getInstance();
                                // A P2P type of 1 from the manager is labelled "ppcs"; any other
                                // value is labelled "other".
                                if (manager.getP2PTypeByID(HostFragment.this.shareDevice.did) == 1) {
                                    HostFragment.this.shareDevice.setPlatForm("ppcs");
                                } else {
                                    HostFragment.this.shareDevice.setPlatForm("other");
                                }
                                // The API must be created before connect; the connection states
                                // then arrive through onConnect and are handled in cmdHandler.
                                manager.initP2PApi(HostFragment.this.shareDevice.did);
                                manager.connect(HostFragment.this.shareDevice.did, HostFragment.this.shareDevice.pw);
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.device_added));
                                HostFragment.hostAdapter.notifyDataSetChanged();
                                HostFragment.this.requestNotificationPermission();
                                HostFragment.this.requestStoragePermissions();
                            } else if ("-3".equals(gsonResultBean.getStatus())) {
                                HostFragment.releaseP2pSessions();
                                final MessageDialog messageDialog = MessageDialog.getInstance();
                                messageDialog.show(HostFragment.this.getContext(), HostFragment.this.getString(R.string.dialog_title_tip), HostFragment.this.getString(R.string.login_expired), HostFragment.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                        AppPrefs.requestLogout(HostFragment.this.getActivity(), HostFragment.this.httpHandler, 10000);
                                    }
                                });
                            } else if ("-8".equals(gsonResultBean.getStatus())) {
                                final MessageDialog messageDialog = MessageDialog.getInstance();
                                messageDialog.show(HostFragment.this.getContext(), HostFragment.this.getString(R.string.dialog_title_tip), HostFragment.this.getString(R.string.share_not_allowed), HostFragment.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                    }
                                });
                            } else if ("-6".equals(gsonResultBean.getStatus())) {
                                final MessageDialog messageDialog = MessageDialog.getInstance();
                                messageDialog.show(HostFragment.this.getContext(), HostFragment.this.getString(R.string.dialog_title_tip), HostFragment.this.getString(R.string.share_not_accepted), HostFragment.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                    }
                                });
                            } else if ("-5".equals(gsonResultBean.getStatus()) || "-4".equals(gsonResultBean.getStatus())) {
                                final MessageDialog messageDialog = MessageDialog.getInstance();
                                messageDialog.show(HostFragment.this.getContext(), HostFragment.this.getString(R.string.dialog_title_tip), HostFragment.this.getString(R.string.share_code_invalid), HostFragment.this.getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageDialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            // A null reply body means the request itself failed, so only a network
                            // message is shown.
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.network_check_connection));
                        }
                        break;
                    // Reply of queryDevices. Both branches mark the list as loaded; on success
                    // handleDeviceList stops the pull animation, while a failure stops it here,
                    // shows the error banner and clears the token flag.
                    case 2:
                        if (message.obj != null) {
                            HostFragment.this.isListLoaded = true;
                            HostFragment.this.netErrorView.setVisibility(View.GONE);
                            HostFragment.this.handleDeviceList(message.obj.toString());
                        } else {
                            HostFragment.this.isListLoaded = true;
                            HostFragment.this.isRefreshingToken = false;
                            HostFragment.this.netErrorView.setVisibility(View.VISIBLE);
                            if (HostFragment.this.refreshLayout != null && HostFragment.this.isPullRefreshing) {
                                HostFragment.this.isPullRefreshing = false;
                                HostFragment.this.refreshLayout.finishRefresh();
                            }
                        }
                        break;
                    // Reply of uploadDevicePassword; the body is logged and parsed, and the screen
                    // is not changed.
                    case 3:
                        if (message.obj != null) {
                            Log.i("aaaa", "update password:" + message.obj.toString());
                            ((GsonResultBean) new Gson().fromJson(message.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType())).getStatus();
                        }
                        break;
                    // Reply of DeviceApi.deletePushMapping: on status "0" the database mapping row
                    // for that mid is deleted, and only if a row was actually deleted is the mid
                    // pref removed as well. Other statuses are ignored.
                    case 4:
                        if (message.obj != null) {
                            JSONObject jSONObject2 = new JSONObject(message.obj.toString());
                            if (jSONObject2.has("status")) {
                                String string3 = jSONObject2.getString("status");
                                if (string3 == null) {
                                    IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.push_register_failed));
                                } else if ("0".equals(string3)) {
                                    String string4 = jSONObject2.getString("mid");
                                    Log.i("aaaa", "del mid:" + string4);
                                    if (DatabaseHelper.getInstance(HostFragment.this.getContext()).deleteMappingById(Integer.parseInt(string4)) > 0L) {
                                        CommUtils.removePrefAlt(HostFragment.this.requireContext(), string4);
                                        Log.i("aaaa", "del_delMid:" + string4 + " ok");
                                    }
                                }
                            } else {
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.push_register_failed));
                            }
                        }
                        break;
                    // Reply of the token check started by onNetOK. The flag is cleared first, so a
                    // later network-ok event can check again even if parsing throws.
                    case 7:
                        HostFragment.this.isRefreshingToken = false;
                        if (message.obj != null) {
                            GsonResultBean gsonResultBean2 = (GsonResultBean) new Gson().fromJson(message.obj.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {
                            }.getType());
                            Log.i("aaaaa", "refresh token ret:" + gsonResultBean2.getStatus());
                            // Status "0" replaces the cached user fields in AppPrefs from the data
                            // map and reloads the device list. lastRequestTag becomes the user id
                            // that the login command and database inserts use.
                            if ("0".equals(gsonResultBean2.getStatus())) {
                                Map map = (Map) gsonResultBean2.getData();
                                AppPrefs.userName = CommUtils.urlDecode((String) map.get("name"));
                                AppPrefs.userIp = (String) map.get("ip");
                                AppPrefs.lastRequestTag = (String) map.get("id");
                                AppPrefs.userPhone = (String) map.get("phone");
                                AppPrefs.userEmail = (String) map.get("email");
                                AppPrefs.userPwd = (String) map.get("pwd");
                                HostFragment.this.netErrorView.setVisibility(View.GONE);
                                HostFragment.this.queryDevices();
                            } else {
                                HostFragment.this.isRefreshingToken = false;
                                // An expired login releases every P2P session and also sets
                                // needReloginDialog, so the same dialog is shown again on the next
                                // resume.
                                if ("-3".equals(gsonResultBean2.getStatus())) {
                                    HostFragment.releaseP2pSessions();
                                    HostFragment.this.needReloginDialog = true;
                                    final MessageDialog messageDialog = MessageDialog.getInstance();
                                    messageDialog.show(HostFragment.this.getActivity(), HostFragment.this.getActivity().getString(R.string.dialog_title_tip), HostFragment.this.getActivity().getString(R.string.login_expired), HostFragment.this.getActivity().getString(R.string.dialog_got_it), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            messageDialog.dismiss();
                                            AppPrefs.requestLogout(HostFragment.this.getActivity(), HostFragment.this.httpHandler, 10000);
                                        }
                                    });
                                }
                            }
                        }
                        HostFragment.this.isRefreshingToken = false;
                        break;
                    // Reply to AppPrefs.requestLogout. Only status "0" clears the session.
                    case 10000:
                        if (message.obj != null) {
                            GsonResultBean gsonResultBean3 = (GsonResultBean) new Gson().fromJson(message.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (gsonResultBean3 != null && "0".equals(gsonResultBean3.getStatus())) {
                                AppPrefs.finishLogout(HostFragment.this.getContext());
                            }
                        }
                        break;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    };
    // Handles the P2P connection states and command replies of the devices
    private final Handler cmdHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // onCmdIn and onConnect both put "did" and "resp" in the bundle; resp is null for
            // connection events.
            Bundle data = message.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            // The bean is looked up on every message, so state changes land on the same object the
            // adapter shows.
            HostDevBean bean = HostFragment.findDevice(did);
            // Messages for a did that is no longer in devices are dropped, for example after a
            // device was removed by a list refresh.
            if (bean == null) {
                return;
            }
            // Connection states from onConnect and command types from onCmdIn share this one
            // value: 0 to 3 are handled as connection states and 16, 817 and 819 as command
            // replies, with no check on which callback sent the message.
            int what = message.what;
            // Connection state 0 marks the device offline (checkOnline then reports it as offline)
            // and ends AP mode for the bean.
            if (what == 0) {
                if (HostFragment.this.progressDialog != null) {
                    HostFragment.this.progressDialog.dismiss();
                    HostFragment.this.progressDialog = null;
                }
                bean.online = 0;
                bean.isapmode = false;
            } else if (what != 1) {
                if (what != 2) {
                    if (what != 3) {
                        // Login reply: resp[0] is the result code, and an empty or null reply is
                        // ignored before the row is redrawn.
                        if (what == 16) {
                            if (HostFragment.this.progressDialog != null) {
                                HostFragment.this.progressDialog.dismiss();
                                HostFragment.this.progressDialog = null;
                            }
                            if (resp == null || resp.length == 0) {
                                return;
                            }
                            byte b = resp[0];
                            Log.i("aaaa", "LOGIN did:" + bean.did + "--resp:" + ((int) b));
                            if (b == 0) {
                                // Online value 2 is the only state that checkOnline accepts for
                                // opening live view or playback.
                                bean.online = 2;
                                // iswrongpwd is set by a failed login; once a retried password
                                // succeeds it is saved to the local row and, unless the device is
                                // local only (remoteId "-1"), uploaded to the server.
                                if (bean.iswrongpwd) {
                                    bean.iswrongpwd = false;
                                    DatabaseHelper.getInstance(HostFragment.hostFragment.getActivity()).updateDevicePassword(bean.pw, bean.id);
                                    if (!bean.remoteId.equals("-1")) {
                                        HostFragment.this.uploadDevicePassword(bean);
                                    }
                                }
                                // capability flags reported in the login reply
                                if (resp.length > 8) {
                                    byte flags8 = resp[8];
                                    if ((flags8 & 1) == 1) {
                                        bean.issupportplanflag = true;
                                    }
                                    if ((flags8 & 2) == 2) {
                                        bean.isresetflag = true;
                                    }
                                    if ((flags8 & 4) == 4) {
                                        bean.isrulerviewflag = true;
                                    }
                                    // The cloud record bit is also persisted as the text "true" or
                                    // "false", which onDeviceClick reads before the device has
                                    // logged in.
                                    if ((flags8 & 8) == 8) {
                                        bean.iscloudrecordflag = true;
                                        AppPrefs.putString(HostFragment.this.getContext(), did + "_iscloudrecordflag", "true");
                                    } else {
                                        AppPrefs.putString(HostFragment.this.getContext(), did + "_iscloudrecordflag", "false");
                                    }
                                    byte flags8b = resp[8];
                                    // The byte is signed, but masking promotes it to int, so a
                                    // byte of 0x80 gives -128 & 0x80 = 128 and the high-bit test
                                    // still works.
                                    if ((flags8b & 0x10) == 16) {
                                        bean.issupportprivacymodeflag = true;
                                    }
                                    if ((flags8b & 0x20) == 32) {
                                        bean.issupportptzflag = true;
                                    }
                                    if ((flags8b & 0x40) == 64) {
                                        bean.issupportledstatusmodeflag = true;
                                    }
                                    if ((flags8b & 0x80) == 128) {
                                        bean.issupportpeopletrackflag = true;
                                        if (bean.did.equals("EIOT-000003-NVXGR")) {
                                            Log.i("aaaa", "EIOT-000003-NVXGR issupportpeopletrackflag true");
                                        }
                                    }
                                    // Each later byte is read only when the reply is long enough;
                                    // a shorter reply leaves the flags for those bytes as they
                                    // were.
                                    if (resp.length > 9) {
                                        byte flags9 = resp[9];
                                        if ((flags9 & 1) == 1) {
                                            bean.issupportvideoeffectflag = true;
                                        }
                                        if ((flags9 & 2) == 2) {
                                            bean.issupportmanualalarmflag = true;
                                        }
                                        if ((flags9 & 4) == 4) {
                                            bean.issupportpresetflag = true;
                                        }
                                        if ((flags9 & 8) == 8) {
                                            bean.issupport4G = true;
                                        }
                                        if ((flags9 & 0x10) == 16) {
                                            bean.issupportsounddetectflag = true;
                                        }
                                        if ((flags9 & 0x20) == 32) {
                                            bean.issupportflipmirrorflag = true;
                                        }
                                        if ((flags9 & 0x40) == 64) {
                                            // This flag is also stored as 1 under did plus
                                            // "_265cloudvideoflag", so it can be read without the
                                            // bean.
                                            bean.issupporth265cloudvideoflag = true;
                                            AppPrefs.putInt(HostFragment.this.requireContext(), bean.did + "_265cloudvideoflag", bean.issupporth265cloudvideoflag ? 1 : 0);
                                        }
                                        if ((resp[9] & 0x80) == 128) {
                                            bean.issupportrecordtimesetflag = true;
                                        }
                                    }
                                    if (resp.length > 10) {
                                        byte flags10 = resp[10];
                                        if ((flags10 & 1) == 1) {
                                            bean.issupportPowerStatus = true;
                                        }
                                        if ((flags10 & 2) == 2) {
                                            bean.issupporthumandetectflag = true;
                                        }
                                        if ((flags10 & 4) == 4) {
                                            bean.issupportMicflag = true;
                                        }
                                        if ((flags10 & 8) == 8) {
                                            bean.issupportDoubleLight = true;
                                        }
                                        if ((flags10 & 0x10) == 16) {
                                            bean.issupportspeedplayback = true;
                                        }
                                    }
                                    // Byte 11 must be exactly 1; any other value, including other
                                    // bits, leaves the month flag unchanged.
                                    if (resp.length > 11 && resp[11] == 1) bean.issupportmonthflag = true;
                                }
                                // Set by the add flow in onActivityResult: the clock and the name
                                // are sent once, right after the first successful login, then the
                                // flag is cleared.
                                if (bean.isNeedSyncTime) {
                                    bean.isNeedSyncTime = false;
                                    Date date = new Date();
                                    // The text uses the phone's default time zone, and the seconds
                                    // value is the epoch millis divided by 1000, for example
                                    // 1700000000123 ms gives 1700000000.
                                    String format = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss").format(date);
                                    long time = date.getTime();
                                    Log.i("aaaa", "set timestr:" + format + "--utctime:" + time + "--zone:8");
                                    try {
                                        byte[] timeData = IoCtrl.PacketHeader276.encode(276, 0, 8, format.getBytes("utf-8"), time / 1000L, 0);
                                        CMD_Head timeHead = new CMD_Head(bean.did, 0, 1139, timeData);
                                        HostFragment.ipCamManager.sendCmd(timeHead);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    if (HostFragment.this.deviceName != null) {
                                        try {
                                            // The name must fit in 24 UTF-8 bytes; the rest of the
                                            // buffer stays zero, so "Cam" becomes 3 bytes followed
                                            // by 21 zeros.
                                            byte[] nameData = new byte[24];
                                            byte[] bytes = HostFragment.this.deviceName.getBytes("utf-8");
                                            System.arraycopy(bytes, 0, nameData, 0, bytes.length);
                                            byte[] nameCmd = IoCtrl.Truncate24.encode(nameData);
                                            CMD_Head nameHead = new CMD_Head(did, 0, 1107, nameCmd);
                                            HostFragment.ipCamManager.sendCmd(nameHead);
                                        } catch (UnsupportedEncodingException e2) {
                                            // UTF-8 is a charset every Java platform must support,
                                            // so this branch is not reached in practice.
                                            throw new RuntimeException(e2);
                                        }
                                    }
                                }
                                // Every successful login asks for device info with command 816;
                                // the reply arrives as what 817 and fills the model and version
                                // prefs.
                                byte[] infoData = IoCtrl.SharedBuffer4C.getBuffer();
                                CMD_Head infoHead = new CMD_Head(did, 0, 816, infoData);
                                HostFragment.ipCamManager.sendCmd(infoHead);
                            } else {
                                // Result 3 sets online to 5 and disconnects through the static API
                                // call; any other non-zero result marks a wrong password with
                                // online 3, which makes checkOnline ask for a new one.
                                Log.i("aaaa", "login_res:" + ((int) b));
                                if (b == 3) {
                                    bean.online = 5;
                                    Base_P2P_Api p2pApi = HostFragment.ipCamManager.getP2pApi(bean.did);
                                    if (p2pApi != null) {
                                        Log.i("aaaa", "login_res:3-->disConnect重连");
                                        IpCamManager.disConnect(p2pApi);
                                    }
                                } else {
                                    bean.iswrongpwd = true;
                                    bean.online = 3;
                                    HostFragment.ipCamManager.disConnect(bean.did);
                                }
                            }
                        } else if (what == 817) {
                            if (HostFragment.this.progressDialog != null) {
                                HostFragment.this.progressDialog.dismiss();
                                HostFragment.this.progressDialog = null;
                            }
                            if (resp.length < 56) {
                                return;
                            }
                            byte[] modelBytes = new byte[16];
                            byte[] extraBytes = new byte[4];
                            Object[] versionParts = new Object[3];
                            byte[] versionBytes = new byte[8];
                            System.arraycopy(resp, 0, modelBytes, 0, 16);
                            System.arraycopy(resp, 32, extraBytes, 0, 4);
                            System.arraycopy(resp, 48, versionBytes, 0, 8);
                            short s = ByteUtils.readShort(Arrays.copyOfRange(versionBytes, 0, 2), 0);
                            short s2 = ByteUtils.readShort(Arrays.copyOfRange(versionBytes, 2, 4), 0);
                            short s3 = ByteUtils.readShort(Arrays.copyOfRange(versionBytes, 4, 6), 0);
                            Log.i("aaaa", "v1:" + ((int) s) + "--v2:" + ((int) s2) + "--v3:" + ((int) s3) + "--v4:" + ByteUtils.bytesToInt(extraBytes));
                            versionParts[0] = (int) s;
                            versionParts[1] = (int) s2;
                            versionParts[2] = (int) s3;
                            // Shorts 2, 1 and 7 give "2.1.7"; the array is passed as the varargs
                            // of String.format.
                            String version = String.format("%d.%d.%d", versionParts);
                            CommUtils.putPrefString(HostFragment.this.requireContext(), did + "_model", IoCtrl.bytesToStringUntilNul(modelBytes));
                            CommUtils.putPrefString(HostFragment.this.requireContext(), did + "_version", version);
                        } else if (what == 819) {
                            if (ByteUtils.readInt(resp, 0) == 0) {
                                bean.pw = HostFragment.this.newPassword;
                                if (HostFragment.this.progressDialog != null) {
                                    HostFragment.this.progressDialog.dismiss();
                                    HostFragment.this.progressDialog = null;
                                }
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.operation_success));
                                DatabaseHelper.getInstance(HostFragment.this.getContext()).updateDevicePassword(HostFragment.this.newPassword, bean.id);
                                HostFragment.this.uploadDevicePassword(bean);
                            } else {
                                if (HostFragment.this.progressDialog != null) {
                                    HostFragment.this.progressDialog.dismiss();
                                    HostFragment.this.progressDialog = null;
                                }
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.operation_failed));
                            }
                        }
                    } else {
                        bean.online = 3;
                    }
                } else {
                    // Login command 16: an owned device listed by the server, with a user id
                    // known, sends flag 63 and its authid; a shared or local-only device sends 63
                    // only when isresetflag is set, otherwise 0, with user id 0.
                    bean.online = 1;
                    // isOversea is read from prefs on each login and passed as a byte.
                    int isOversea = CommUtils.getPrefInt(HostFragment.this.requireContext(), "isOversea");
                    if (!bean.isShareDevice && AppPrefs.lastRequestTag.length() > 0 && !bean.remoteId.equals("-1")) {
                        CMD_Head loginHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encode(bean.pw.getBytes(), (byte) 63, (byte) isOversea, bean.authid));
                        HostFragment.ipCamManager.sendCmd(loginHead);
                        Log.e("aaaa", "isgetlistok login userid:" + bean.authid + "-isOversea:" + isOversea);
                    } else {
                        CMD_Head loginHead = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encode(bean.pw.getBytes(), (byte) (bean.isresetflag ? 63 : 0), (byte) isOversea, 0));
                        HostFragment.ipCamManager.sendCmd(loginHead);
                        Log.e("aaaa", "isgetlistnotok login userid:0-isOversea:" + isOversea);
                    }
                }
            } else {
                bean.online = 1;
            }
            // The row for this did is redrawn after every handled message, including unknown what
            // values; only the early returns skip it.
            HostFragment.hostAdapter.refreshDevice(did);
        }
    };

    public HostFragment() {
        hostFragment = this;
    }

    // When the "firstopen" pref is 1 nothing is added. When it is 0 the permission is added, and
    // true returned, only if it is not granted (checkSelfPermission gives 0 when granted); for any
    // other stored value the check compares against -1 instead. requestStoragePermissions writes 1
    // afterwards, so on later calls this returns false.
    private boolean addPermissionIfNeeded(List<String> permissions, String permission) {
        int prefInt = AppPrefs.getInt(getContext(), "firstopen");
        if (prefInt != 1) {
            return ContextCompat.checkSelfPermission(getContext(), permission) != (prefInt == 0 ? 0 : -1) && permissions.add(permission);
        }
        return false;
    }

    // A pull sets isPullRefreshing and reloads the list; the list reply or its failure then stops
    // the animation.
    private void setupRefreshLayout(View view) {
        this.refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                HostFragment.this.isPullRefreshing = true;
                HostFragment.this.queryDevices();
            }
        });
    }

    // Linear scan with exact, case-sensitive did equality; an empty list returns false.
    private boolean hasDevice(String str) {
        if (devices.size() > 0) {
            Iterator<HostDevBean> it = devices.iterator();
            while (it.hasNext()) {
                if (it.next().did.equals(str)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Only API 33 and above need the notification permission; request code 200 is not handled in
    // onRequestPermissionsResult and goes to the superclass. Callers run this before
    // requestStoragePermissions, so it still sees the old "firstopen" value.
    private void requestNotificationPermission() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            addPermissionIfNeeded(arrayList, "android.permission.POST_NOTIFICATIONS");
        }
        if (!arrayList.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), (String[]) arrayList.toArray(new String[arrayList.size()]), 200);
        }
        Log.i("aaaa", "requestPermissions ok");
    }

    // Each server entry's uid is decrypted with AesUtils.decryptSecondary before comparing; a null
    // did, a null list or an empty list gives false.
    private boolean containsUid(List<Map<String, String>> devices, String str) {
        if (str != null && devices != null && devices.size() > 0) {
            for (Map<String, String> map : devices) {
                if (str.equals(AesUtils.decryptSecondary(map.get("uid")))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // API 33 and above ask for media images and video, older versions ask for external storage
    // writes. If anything is missing a tip dialog explains first; cancel shows a denied message
    // and OK requests with code 200. "firstopen" is set to 1 straight away, before the user
    // answers.
    private void requestStoragePermissions() {
        ArrayList<String> permissionNames = new ArrayList<>();
        final ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT > 32) {
            if (addPermissionIfNeeded(permissions, "android.permission.READ_MEDIA_IMAGES")) {
                permissionNames.add("android.permission.READ_MEDIA_IMAGES");
            }
            if (addPermissionIfNeeded(permissions, "android.permission.READ_MEDIA_VIDEO")) {
                permissionNames.add("android.permission.READ_MEDIA_VIDEO");
            }
        } else if (addPermissionIfNeeded(permissions, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissionNames.add("write External Storage");
        }
        if (!permissions.isEmpty()) {
            final TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.storage_permission_request).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.storage_permission_denied));
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    ActivityCompat.requestPermissions(HostFragment.this.requireActivity(), permissions.toArray(new String[0]), 200);
                }
            });
        }
        AppPrefs.putInt(getContext(), "firstopen", 1);
        Log.i("aaaa", "requestPermissions ok");
    }

    // Detaches this screen from the P2P manager and tears down every session, then drops each
    // device's storage callback. The beans themselves stay in devices.
    public static void releaseP2pSessions() {
        IpCamManager manager = ipCamManager;
        if (manager != null) {
            manager.setIpCamInterFace(null);
            ipCamManager.unInitAll2();
        }
        ArrayList<HostDevBean> list = devices;
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator<HostDevBean> it = devices.iterator();
        while (it.hasNext()) {
            HostDevBean next = it.next();
            if (next.obsManager != null) {
                next.obsManager.setCallback(null);
                next.obsManager = null;
            }
        }
    }

    // Sends the device's did and password, each encrypted with AesUtils.encryptSecondary, with the
    // user token; HttpPostTask takes the URL map first and the parameters second, and the reply is
    // handled as code 3.
    private void uploadDevicePassword(HostDevBean host) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("utoken", AppPrefs.getPref(hostFragment.getActivity(), "token"));
        hashMap.put("did", AesUtils.encryptSecondary(host.did));
        hashMap.put("pwd", AesUtils.encryptSecondary(host.pw));
        Map<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("url", ServerUrls.editDevPwdUrl);
        new HttpPostTask(this.httpHandler, 3).execute(new Map[]{hashMap2, hashMap});
    }

    // Returns a new list holding the same bean objects, so changes to a bean are visible through
    // devices.
    public static List getDeviceList() {
        ArrayList<HostDevBean> arrayList = new ArrayList<>();
        Iterator<HostDevBean> it = devices.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

    // Returns the first bean whose did equals the argument and skips null entries; a null or
    // unknown did returns null, which cmdHandler and onAlarm treat as "drop the message".
    public static HostDevBean findDevice(String str) {
        Iterator<HostDevBean> it = devices.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            HostDevBean next = it.next();
            if (next != null && next.did.equals(str)) {
                return next;
            }
        }
    }

    // Database rows are loaded only when devices is empty. devices is static and keeps its
    // content for as long as the process lives.
    private void loadLocalDevices() {
        if (devices.isEmpty()) {
            // This local list shadows the static field, so HostFragment.devices is written out
            // wherever the static list is meant.
            List<HostDevBean> devices = DatabaseHelper.getInstance(getActivity()).getDevices(0);
            if (devices != null && !devices.isEmpty()) {
                boolean hasCloud = false;
                outer:
                for (HostDevBean hostDevBean : devices) {
                    // The static list starts empty, so this compares against the rows already
                    // taken in this loop; a second database row with the same did is logged and
                    // skipped.
                    Iterator<HostDevBean> it = HostFragment.devices.iterator();
                    while (it.hasNext()) {
                        HostDevBean next = it.next();
                        if (hostDevBean.did.equals(next.did)) {
                            Log.i("aaaa", "重复的设备：" + hostDevBean.did);
                            continue outer;
                        }
                    }
                    // Local rows start with remoteId "-1", which skips the password upload and the
                    // owner login until a server list replaces it; the platform is forced to
                    // "ppcs".
                    hostDevBean.remoteId = "-1";
                    hostDevBean.setPlatForm("ppcs");
                    hostDevBean.obsManager = new StorageProxy(CommUtils.getPrefInt(requireContext(), "isOversea"));
                    HostFragment.devices.add(hostDevBean);
                    Log.i("aaaa", "host.id" + hostDevBean.id + "-----host.did" + hostDevBean.did + "----host.access" + hostDevBean.access + "----host.name" + hostDevBean.name + "-----host.remoteId" + hostDevBean.remoteId);
                    // Cloud status comes from prefs keyed by user id, did and "cloud_status", with
                    // "-2" as the default; any other value makes ensureCloudAuth run once after
                    // the loop.
                    hostDevBean.cloudstatus = CommUtils.getPrefString(requireContext(), AppPrefs.lastRequestTag + hostDevBean.did + "cloud_status", "-2");
                    if (!hostDevBean.cloudstatus.equals("-2")) {
                        hasCloud = true;
                    }
                    Log.i("aaaa", "local host.id" + hostDevBean.id + "--host.did" + hostDevBean.did + "--host.cloudstatus" + hostDevBean.cloudstatus + "--host.access" + hostDevBean.access + "--host.name" + hostDevBean.name + "--host.remoteId" + hostDevBean.remoteId);
                }
                if (hasCloud) {
                    QuickstartPreferences.getInstance().ensureCloudAuth();
                }
            }
        }
        // Runs over every device, including beans kept from an earlier fragment instance; only a
        // did without a P2P API is set up and connected with connect model 126, so a second
        // onCreate in the same process does not reconnect existing sessions.
        Iterator<HostDevBean> it2 = devices.iterator();
        while (it2.hasNext()) {
            HostDevBean next2 = it2.next();
            Log.i("aaaa", "host.id:" + next2.id + "-----host.did:" + next2.did + "----host.access:" + next2.access + "----host.name:" + next2.name + "-----host.remoteId:" + next2.remoteId);
            if (ipCamManager.getP2pApi(next2.did) == null) {
                ipCamManager.initP2PApi(next2.did);
                ipCamManager.setP2PNotifyInterface(next2.did, this);
                ipCamManager.setconnectmodel(next2.did, 126);
                ipCamManager.connect(next2.did, next2.pw);
            }
        }
    }

    // Both branches use the same settings action; API 26 and above pass the package in the
    // standard extra, older versions in "app_package" and "app_uid". Request code 5 checks the
    // setting again when the user comes back.
    private void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
        }
        if (Build.VERSION.SDK_INT < 26) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getContext().getPackageName());
            intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
        }
        startActivityForResult(intent, 5);
    }

    private static void dismissPermissionDialog(TipDialog dialog, View view) {
        dialog.dismiss();
    }

    // Request code 40 is the one onRequestPermissionsResult answers by opening the scanner once
    // the permission is granted.
    private void requestCameraPermission(TipDialog dialog, View view) {
        ActivityCompat.requestPermissions(requireActivity(), new String[]{"android.permission.CAMERA"}, 40);
        dialog.dismiss();
    }

    private static void dismissCameraDialog(TipDialog dialog, View view) {
        dialog.dismiss();
    }

    private void requestCameraFromMenu(TipDialog dialog, View view) {
        ActivityCompat.requestPermissions(requireActivity(), new String[]{"android.permission.CAMERA"}, 40);
        dialog.dismiss();
    }

    // Needs both the "gcm_token" and "os" prefs to be non-empty, otherwise it returns without a
    // request. It maps push for shareDevice with device type "03", and the reply is handled as
    // code 0.
    private void sendPushMapping() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("pkgname", getContext().getPackageName());
        String prefString = CommUtils.getPrefString(getContext(), "gcm_token", "");
        hashMap.put("token", prefString);
        String prefString2 = CommUtils.getPrefString(getContext(), "os", "");
        if (prefString.length() <= 0 || prefString2.length() <= 0) {
            return;
        }
        Log.i("aaaa", "mapping os:" + prefString2);
        hashMap.put("pkgname", getContext().getPackageName());
        hashMap.put("token", prefString);
        hashMap.put("os", prefString2);
        hashMap.put("did", this.shareDevice.did);
        hashMap.put("lang", DateUtils.getLanguageCode(getContext()));
        hashMap.put("imei", AppPrefs.getImei(getContext()));
        hashMap.put("devtype", "03");
        Log.i("aaaa", "os:" + prefString2 + "--did:" + this.shareDevice.did);
        Map<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("url", ServerUrls.mappingUrl);
        new HttpPostTask(this.httpHandler, 0).execute(new Map[]{hashMap2, hashMap});
    }

    // Merges the server device list into devices, the database and prefs, then updates the empty
    // view, the refresh animation, the adapter and the progress dialog. An exception in the merge
    // is caught by httpHandler, and the UI steps at the end are then skipped.
    private void handleDeviceList(String str) {
        Log.i("aaaa", "dev list jsonStr:" + str);
        GsonResultBean gsonResultBean = (GsonResultBean) new Gson().fromJson(str, new TypeToken<GsonResultBean<List<Map<String, String>>>>() {
        }.getType());
        // Only status "0" merges. Each entry must have a numeric "id" and "shareDeviceId"; a
        // missing one throws NullPointerException and a non-number throws NumberFormatException.
        if ("0".equals(gsonResultBean.getStatus())) {
            List<Map<String, String>> list = (List<Map<String, String>>) gsonResultBean.getData();
            boolean changed;
            if (list != null && !list.isEmpty()) {
                changed = false;
                for (Map<String, String> map : list) {
                    String idStr = map.get("id");
                    Objects.requireNonNull(idStr);
                    int parseInt = Integer.parseInt(idStr);
                    String name = map.get("name");
                    String decryptSecondary = AesUtils.decryptSecondary(map.get("uid"));
                    String decryptSecondary2 = AesUtils.decryptSecondary(map.get("pwd"));
                    String type = map.get("type");
                    // The server id is used as the bean id here, but a new device's id is replaced
                    // by its local database row id below.
                    HostDevBean hostDevBean = new HostDevBean(parseInt, name, decryptSecondary, decryptSecondary2, type);
                    hostDevBean.isShareDevice = Boolean.parseBoolean(map.get("isShareDevice"));
                    String shareDeviceId = map.get("shareDeviceId");
                    Objects.requireNonNull(shareDeviceId);
                    hostDevBean.shareDeviceId = Integer.parseInt(shareDeviceId);
                    // remoteId holds the server id, so every listed device loses the "-1"
                    // local-only marker.
                    hostDevBean.remoteId = map.get("id");
                    if (map.get("shareAccess") != null) {
                        String shareAccess = map.get("shareAccess");
                        Objects.requireNonNull(shareAccess);
                        hostDevBean.access = Integer.parseInt(shareAccess);
                    }
                    String suitState = map.get("suitState");
                    if (suitState != null) {
                        hostDevBean.cloudstatus = suitState;
                    }
                    if (map.get("recordSwitch") != null) {
                        String recordSwitch = map.get("recordSwitch");
                        Objects.requireNonNull(recordSwitch);
                        hostDevBean.cloudswitch = Integer.parseInt(recordSwitch);
                    }
                    if (map.get("masterId") != null) {
                        String masterId = map.get("masterId");
                        Objects.requireNonNull(masterId);
                        hostDevBean.shareMasterId = Integer.parseInt(masterId);
                    }
                    if (map.get("bucketName") != null) {
                        hostDevBean.bucketName = map.get("bucketName");
                    }
                    Log.i("aaaaa", "host.remoteId:" + hostDevBean.remoteId + "--suitState:" + hostDevBean.cloudstatus);
                    Log.i("aaaa", "device id :" + hostDevBean.id + "---did:" + hostDevBean.did + "--name:" + hostDevBean.name + "--type:" + hostDevBean.dev_type + "--isShareDevice:" + hostDevBean.isShareDevice + "--access:" + hostDevBean.access + "--buckname:" + hostDevBean.bucketName);
                    if (ipCamManager.getP2PTypeByID(hostDevBean.did) == 1) {
                        hostDevBean.setPlatForm("ppcs");
                    } else {
                        hostDevBean.setPlatForm("other");
                    }
                    ipCamManager.getDevInfo(hostDevBean.did);
                    hostDevBean.path = AppPrefs.getPref(getActivity(), hostDevBean.did + "snapshot");
                    // A did not yet in devices is inserted into the database, added, given a
                    // storage proxy and connected, and its switch pref is set to 1. A known did
                    // keeps its bean object, and only the server fields are copied onto it.
                    if (!hasDevice(hostDevBean.did)) {
                        long insertDevice = DatabaseHelper.getInstance(getContext()).insertDevice(hostDevBean.dev_type, hostDevBean.name, hostDevBean.pw, hostDevBean.did,
                                AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
                        Log.i("aaaa", "add dev into local db:" + insertDevice);
                        hostDevBean.id = (int) insertDevice;
                        devices.add(hostDevBean);
                        hostDevBean.phonestroetime = AppPrefs.getInt(getActivity(), hostDevBean.did + "recordduration");
                        hostDevBean.obsManager = new StorageProxy(CommUtils.getPrefInt(requireContext(), "isOversea"));
                        ipCamManager.initP2PApi(hostDevBean.did);
                        Log.i("aaaa", "dev initP2PApi:" + hostDevBean.did);
                        ipCamManager.setconnectmodel(hostDevBean.did, 126);
                        ipCamManager.connect(hostDevBean.did, hostDevBean.pw);
                        CommUtils.putPrefInt(getActivity(), hostDevBean.did + "_switch", 1);
                        changed = true;
                    } else {
                        HostDevBean existing = findDevice(hostDevBean.did);
                        existing.access = hostDevBean.access;
                        existing.cloudstatus = hostDevBean.cloudstatus;
                        existing.shareMasterId = hostDevBean.shareMasterId;
                        if (!existing.isapmode) {
                            existing.pw = hostDevBean.pw;
                        }
                        existing.remoteId = hostDevBean.remoteId;
                        existing.name = hostDevBean.name;
                        existing.bucketName = hostDevBean.bucketName;
                        existing.shareDeviceId = hostDevBean.shareDeviceId;
                        existing.cloudswitch = hostDevBean.cloudswitch;
                        existing.isShareDevice = hostDevBean.isShareDevice;
                    }
                    // Cloud status is persisted per user and did unless it is the "-2" default,
                    // which loadLocalDevices reads on the next start.
                    if (!hostDevBean.cloudstatus.equals("-2")) {
                        CommUtils.putPrefString(requireContext(), AppPrefs.lastRequestTag + hostDevBean.did + "cloud_status", hostDevBean.cloudstatus);
                    }
                    CommUtils.putPrefInt(requireContext(), hostDevBean.did + "_isShareDevice", hostDevBean.isShareDevice ? 1 : 0);
                    CommUtils.putPrefInt(requireContext(), hostDevBean.did + "_access", hostDevBean.access);
                    // The notify interface is set for every listed device, new or already known.
                    ipCamManager.setP2PNotifyInterface(hostDevBean.did, this);
                }
                // drop the local devices the server no longer lists
                ArrayList<HostDevBean> removed = new ArrayList<>();
                Iterator<HostDevBean> it = devices.iterator();
                while (it.hasNext()) {
                    HostDevBean next = it.next();
                    // A device is kept when its did matches a decrypted server uid or it is in AP
                    // mode. A removed device loses its database row, switch pref, session, API and
                    // snapshot path; a stored push mid is moved into the mapping table, with a
                    // pref from mid to did, so the mapping cleanup can delete it later.
                    if (!containsUid(list, next.did) && !next.isapmode) {
                        removed.add(next);
                        DatabaseHelper.getInstance(getActivity()).deleteDeviceById(next.id);
                        CommUtils.removePref(getActivity(), next.did + "_switch");
                        ipCamManager.disConnect(next.did);
                        ipCamManager.removeApi(next.did);
                        AppPrefs.putString(hostFragment.getContext(), next.did + "snapshot", "");
                        String prefString = CommUtils.getPrefString(getActivity(), next.did + "_m", "");
                        if (!prefString.isEmpty()) {
                            CommUtils.removePrefAlt(getActivity(), next.did + "_m");
                            if (DatabaseHelper.getInstance(getContext()).insertMapping(prefString) > 0L) {
                                CommUtils.putPrefString(getActivity(), prefString, next.did);
                                Log.i("aaaa", "del_addMid111:" + prefString + " ok");
                            }
                        }
                        changed = true;
                    }
                }
                // Beans are removed after the loop because removing them during iteration would
                // throw ConcurrentModificationException.
                if (!removed.isEmpty()) {
                    devices.removeAll(removed);
                }
                requestNotificationPermission();
                requestStoragePermissions();
            } else {
                IoCtrl.connect(getActivity(), hostFragment.getActivity().getString(R.string.device_list_load_failed));
                changed = false;
            }
            // When nothing was added or removed and a push token exists, every queued mapping id
            // is deleted on the server (replies as code 4) and its pref removed; otherwise a sync
            // starts instead. For example one removed device sets changed, so its mapping waits
            // for a later unchanged refresh.
            String gcmToken = CommUtils.getPrefString(getActivity(), "gcm_token", "");
            if (!changed && !gcmToken.isEmpty()) {
                ArrayList<String> mappingIds = DatabaseHelper.getInstance(getActivity()).getMappingIds();
                if (!mappingIds.isEmpty()) {
                    for (String mid : mappingIds) {
                        String prefString2 = CommUtils.getPrefString(getActivity(), mid, "");
                        DeviceApi.deletePushMapping(getActivity(), mid, prefString2, this.httpHandler, 4);
                        CommUtils.removePrefAlt(getActivity(), mid);
                    }
                }
                Log.i("aaaa", "midList size:" + mappingIds.size());
            } else {
                QuickstartPreferences.getInstance().startSync(getActivity());
            }
            // Owned devices listed by the server get the user id as authid; those already logged
            // in (online 2) get the login command again at once, while the others get it when
            // cmdHandler sees connection state 2.
            if (!devices.isEmpty()) {
                QuickstartPreferences.getInstance().ensureCloudAuth();
                Iterator<HostDevBean> it2 = devices.iterator();
                while (it2.hasNext()) {
                    HostDevBean next2 = it2.next();
                    if (!next2.isShareDevice && !AppPrefs.lastRequestTag.isEmpty() && !next2.remoteId.equals("-1") && !next2.isapmode) {
                        next2.authid = Integer.parseInt(AppPrefs.lastRequestTag);
                        if (next2.online == 2) {
                            int isOversea = CommUtils.getPrefInt(requireContext(), "isOversea");
                            String did = next2.did;
                            byte[] loginData = IoCtrl.Buffer72.encode(next2.pw.getBytes(), (byte) 63, (byte) isOversea, Integer.parseInt(AppPrefs.lastRequestTag));
                            CMD_Head cMD_Head = new CMD_Head(did, 0, 16, loginData);
                            ipCamManager.sendCmd(cMD_Head);
                            Log.e("aaaa", "after dev connected login userid:" + AppPrefs.lastRequestTag);
                        }
                    }
                }
            }
        } else {
            // Status "-1" and "-4" only show messages, "-3" releases sessions and offers logout,
            // and any other non-zero status does nothing.
            String status = gsonResultBean.getStatus();
            if ("-1".equals(status)) {
                IoCtrl.connect(getActivity(), getString(R.string.user_not_exist));
            } else if ("-2".equals(status)) {
                // Status "-2" removes every device not in AP mode, the same way as the merge
                // above, and also asks the server at once to delete each stored push mapping.
                if (!devices.isEmpty()) {
                    ArrayList<HostDevBean> removed = new ArrayList<>();
                    Iterator<HostDevBean> it3 = devices.iterator();
                    while (it3.hasNext()) {
                        HostDevBean next3 = it3.next();
                        Log.i("aaaa", "bean.isapmode:" + next3.isapmode + "--id:" + next3.id + "--online:" + next3.online);
                        if (!next3.isapmode) {
                            Log.i("aaaa", " delete bean:");
                            removed.add(next3);
                            DatabaseHelper.getInstance(getActivity()).deleteDeviceById(next3.id);
                            CommUtils.removePref(getActivity(), next3.did + "_switch");
                            ipCamManager.disConnect(next3.did);
                            ipCamManager.removeApi(next3.did);
                            AppPrefs.putString(hostFragment.getContext(), next3.did + "snapshot", "");
                            String prefString3 = CommUtils.getPrefString(getActivity(), next3.did + "_m", "");
                            if (!prefString3.isEmpty()) {
                                DeviceApi.deletePushMapping(getActivity(), prefString3, next3.did, this.httpHandler, 4);
                                CommUtils.removePrefAlt(getActivity(), next3.did + "_m");
                                if (DatabaseHelper.getInstance(getContext()).insertMapping(prefString3) > 0L) {
                                    CommUtils.putPrefString(getActivity(), prefString3, next3.did);
                                    Log.i("aaaa", "del_addMid111:" + prefString3 + " ok");
                                }
                            }
                        }
                    }
                    if (!removed.isEmpty()) {
                        devices.removeAll(removed);
                    }
                }
                QuickstartPreferences.getInstance().ensureCloudAuth();
            } else if ("-3".equals(status)) {
                releaseP2pSessions();
                final MessageDialog messageDialog = MessageDialog.getInstance();
                messageDialog.show(getContext(), getText(R.string.dialog_title_tip).toString(), getString(R.string.login_expired), getString(R.string.dialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        messageDialog.dismiss();
                        AppPrefs.requestLogout(HostFragment.this.getActivity(), HostFragment.this.httpHandler, 10000);
                    }
                });
                Log.e("aaaa", "error:" + str + "userid" + AppPrefs.lastRequestTag);
            } else if ("-4".equals(status)) {
                IoCtrl.connect(getActivity(), getString(R.string.server_rejected_request));
            }
        }
        // These view, adapter and dialog updates run for every status, errors included, unless an
        // exception ended the merge.
        if (!devices.isEmpty()) {
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        SmartRefreshLayout layout = this.refreshLayout;
        if (layout != null && this.isPullRefreshing) {
            this.isPullRefreshing = false;
            layout.finishRefresh();
        }
        HostRecyclerAdapter hostRecyclerAdapter = hostAdapter;
        if (hostRecyclerAdapter != null) {
            hostRecyclerAdapter.setDevices(devices);
        }
        HostRecyclerAdapter hostRecyclerAdapter2 = hostAdapter;
        if (hostRecyclerAdapter2 != null) {
            hostRecyclerAdapter2.notifyDataSetChanged();
        }
        CountdownProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.progressDialog = null;
        }
    }

    // Forwards the fields of a scanned share code unchanged with the user token; the reply is
    // handled as code 1 and fills in shareDevice.
    private void bindSharedDevice(String masterId, String did, String deviceId, int access, long time, String sign) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("token", AppPrefs.getPref(getContext(), "token"));
        hashMap.put("masterId", masterId);
        hashMap.put("did", did);
        hashMap.put("deviceId", deviceId);
        hashMap.put("access", String.valueOf(access));
        hashMap.put("time", String.valueOf(time));
        hashMap.put("sign", sign);
        Map<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("url", ServerUrls.shareQrcodeUrl);
        new HttpPostTask(this.httpHandler, 1).execute(new Map[]{hashMap2, hashMap});
    }

    // The guide is shown every time until the user confirms it, which stores "1" under
    // "isfirstopenhost".
    private void showNotificationPrompt() {
        String appString = AppPrefs.getPref(getContext(), "isfirstopenhost");
        if (appString == null || !appString.equals("1")) {
            final TipDialog tipDialog = new TipDialog();
            tipDialog.showGuide(getContext(), null, 0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppPrefs.putString(HostFragment.this.getActivity(), "isfirstopenhost", "1");
                    tipDialog.dismiss();
                }
            });
        }
    }

    // Request code 6 makes onActivityResult read the scanned text from the "RESULT" extra.
    private void openQrScanner() {
        Intent intent = new Intent(requireContext(), QRScannerActivity.class);
        intent.putExtra("from", "hostfragment");
        startActivityForResult(intent, 6);
    }

    // Returns true only for online 2. State 1 reports "connecting", state 0 reports "offline", and
    // state 3 asks for a new password; any other value, such as 5, returns false with no message.
    public boolean checkOnline(final Context context, final HostDevBean hostDevBean) {
        int online = hostDevBean.online;
        if (online == 2) {
            return true;
        }
        if (online == 1) {
            IoCtrl.connect(context, context.getString(R.string.status_connecting));
            return false;
        }
        if (online == 3) {
            final InputDialog inputDialog = new InputDialog();
            inputDialog.showConfirm(context, hostFragment.getActivity().getString(R.string.wrong_password_reenter), hostFragment.getActivity().getString(R.string.dialog_cancel), hostFragment.getActivity().getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((InputMethodManager) HostFragment.hostFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    inputDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input keeps the dialog open and does nothing.
                    if (inputDialog.getInputText().isEmpty()) {
                        return;
                    }
                    ((InputMethodManager) HostFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    inputDialog.dismiss();
                    HostDevBean hostDevBean2 = hostDevBean;
                    // The device is marked connecting and its row redrawn before the reconnect, so
                    // a second tap gets the connecting message instead of another dialog; the
                    // login reply then saves the password through the iswrongpwd path.
                    hostDevBean2.online = 1;
                    HostFragment.hostAdapter.refreshDevice(hostDevBean2.did);
                    hostDevBean.pw = inputDialog.getInputText();
                    IpCamManager manager = HostFragment.ipCamManager;
                    HostDevBean hostDevBean3 = hostDevBean;
                    manager.connect(hostDevBean3.did, hostDevBean3.pw);
                }
            });
            return false;
        }
        if (online == 0) {
            IoCtrl.connect(context, context.getString(R.string.status_offline));
        }
        return false;
    }

    // Empty did and type ask for the whole list; the reply is handled as code 2, which calls
    // handleDeviceList.
    public void queryDevices() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("token", AppPrefs.getPref(getActivity(), "token"));
        hashMap.put("did", "");
        hashMap.put("type", "");
        Map<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("url", ServerUrls.queryDevicesUrl);
        new HttpPostTask(this.httpHandler, 2).execute(new Map[]{hashMap2, hashMap});
    }

    // The value argument is not used; only the row for did is redrawn, on the UI thread, and
    // nothing happens while the fragment is detached.
    public void notifyDeviceStatus(final String did, String value) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostRecyclerAdapter adapter = HostFragment.hostAdapter;
                    if (adapter != null) {
                        adapter.refreshDevice(did);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceClick(HostDevBean hostDevBean) {
        if (hostDevBean == null) {
            return;
        }
        if (hostDevBean.isShareDevice) {
            final MessageDialog messageDialog = MessageDialog.getInstance();
            messageDialog.show(getActivity(), getString(R.string.dialog_title_tip), getString(R.string.share_device_no_permission), getString(R.string.dialog_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                }
            });
        } else if (hostDevBean.cloudstatus.equals("-2")) {
            String appString = AppPrefs.getPref(getContext(), hostDevBean.did + "_iscloudrecordflag");
            if (hostDevBean.iscloudrecordflag || !"false".equals(appString)) {
                Intent intent = new Intent(getContext(), CloudStorageActivity.class);
                intent.putExtra("did", hostDevBean.did);
                intent.putExtra("dev_name", hostDevBean.name);
                startActivity(intent);
                return;
            }
            final MessageDialog messageDialog = MessageDialog.getInstance();
            messageDialog.show(getActivity(), getString(R.string.dialog_title_tip), getString(R.string.cloud_not_supported), getString(R.string.dialog_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                }
            });
        } else if (CloudPlaybackActivity.isActiveFlag == 1) {
        } else {
            Intent intent2 = new Intent(getActivity(), CloudPlaybackActivity.class);
            intent2.putExtra("did", hostDevBean.did);
            startActivity(intent2);
        }
    }

    @Override
    public void onDeviceAction(int viewId, ImageButton button, final HostDevBean hostDevBean) {
        Bundle bundle = new Bundle();
        bundle.putString("_did", hostDevBean.did);
        bundle.putString("hostName", hostDevBean.name);
        bundle.putString("dev_type", hostDevBean.dev_type);
        if (viewId == R.id.host_list_item_detail) {
            Log.i("aaaaa", "dev list click");
            // An online device opens live view, with a did containing "YSKJA" going to
            // ybellActivity; nothing opens when the target screen's flag is already 1.
            if (checkOnline(getContext(), hostDevBean)) {
                if (hostDevBean.did.contains("YSKJA")) {
                    Intent intent = new Intent(getActivity(), ybellActivity.class);
                    if (ybellActivity.activeFlag != 1) {
                        intent.putExtras(bundle);
                        startActivity(intent);
                        return;
                    }
                    return;
                }
                Intent intent2 = new Intent(getActivity(), RealLive00Activity.class);
                if (RealLive00Activity.defaultPlayFlag != 1) {
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                }
            } else if (!hostDevBean.pw.equals("") || hostDevBean.isapmode) {
            } else {
                // Offline with an empty password and not in AP mode, a password dialog is shown;
                // in every other offline case only checkOnline's own message appears.
                final InputDialog inputDialog = new InputDialog();
                inputDialog.showThreeButtons(getContext(), hostFragment.getActivity().getString(R.string.enter_device_password), hostFragment.getActivity().getString(R.string.dialog_cancel), hostFragment.getActivity().getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InputMethodManager) HostFragment.hostFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        inputDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InputMethodManager) HostFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // Input is rejected when empty, when it contains ' or &, or when it equals
                        // "123"; otherwise the old and new passwords go out as command 818, whose
                        // reply arrives as what 819.
                        HostFragment.this.newPassword = inputDialog.getInputText();
                        String str = HostFragment.this.newPassword;
                        if (str == null || str.length() == 0) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_empty));
                        } else if (HostFragment.this.newPassword.contains("'") || HostFragment.this.newPassword.contains("&")) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_invalid_chars));
                        } else if (HostFragment.this.newPassword.equals("123")) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_too_simple));
                        } else {
                            inputDialog.dismiss();
                            CMD_Head cMD_Head = new CMD_Head(hostDevBean.did, 0, 818, IoCtrl.StringPair64.encode(hostDevBean.pw, HostFragment.this.newPassword));
                            HostFragment.ipCamManager.sendCmd(cMD_Head);
                            // The wait dialog is stored in the field so the reply with what 819
                            // can dismiss it.
                            HostFragment.this.progressDialog = new CountdownProgressDialog(HostFragment.this.getContext(), HostFragment.this.getString(R.string.please_wait), false);
                            HostFragment.this.progressDialog.show();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputDialog.togglePassword(HostFragment.this.getContext());
                    }
                });
            }
        } else if (viewId == R.id.host_cam_size) {
            // Playback uses the same checks; a did containing "YSKJA" opens the doorbell event
            // list, and both targets check TimeLinePlaybackActivity.isAlive.
            if (checkOnline(getContext(), hostDevBean)) {
                if (hostDevBean.did.contains("YSKJA")) {
                    Intent intent3 = new Intent(getActivity(), DoorbellEventListActivity.class);
                    if (TimeLinePlaybackActivity.isAlive != 1) {
                        intent3.putExtras(bundle);
                        startActivity(intent3);
                        return;
                    }
                    return;
                }
                Intent intent4 = new Intent(getActivity(), TimeLinePlaybackActivity.class);
                if (TimeLinePlaybackActivity.isAlive != 1) {
                    intent4.putExtras(bundle);
                    startActivity(intent4);
                }
            } else if (!hostDevBean.pw.equals("") || hostDevBean.isapmode) {
            } else {
                final InputDialog inputDialog2 = new InputDialog();
                inputDialog2.showThreeButtons(getContext(), hostFragment.getActivity().getString(R.string.enter_device_password), hostFragment.getActivity().getString(R.string.dialog_cancel), hostFragment.getActivity().getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InputMethodManager) HostFragment.hostFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        inputDialog2.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InputMethodManager) HostFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        HostFragment.this.newPassword = inputDialog2.getInputText();
                        String str = HostFragment.this.newPassword;
                        if (str == null || str.length() == 0) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_empty));
                        } else if (HostFragment.this.newPassword.contains("'") || HostFragment.this.newPassword.contains("&")) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_invalid_chars));
                        } else if (HostFragment.this.newPassword.equals("123")) {
                            IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_too_simple));
                        } else {
                            inputDialog2.dismiss();
                            CMD_Head cMD_Head = new CMD_Head(hostDevBean.did, 0, 818, IoCtrl.StringPair64.encode(hostDevBean.pw, HostFragment.this.newPassword));
                            HostFragment.ipCamManager.sendCmd(cMD_Head);
                            HostFragment.this.progressDialog = new CountdownProgressDialog(HostFragment.this.getContext(), HostFragment.this.getString(R.string.please_wait), false);
                            HostFragment.this.progressDialog.show();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputDialog2.togglePassword(HostFragment.this.getContext());
                    }
                });
            }
        } else if (viewId == R.id.host_cam_status) {
            // Only a device that is online, not in AP mode and has an empty password gets the
            // password dialog instead of settings; confirming checks online again before sending
            // the change.
            if (hostDevBean.pw.equals("") && !hostDevBean.isapmode && hostDevBean.online == 2) {
                final InputDialog inputDialog3 = new InputDialog();
                inputDialog3.showThreeButtons(getContext(), hostFragment.getActivity().getString(R.string.enter_device_password), hostFragment.getActivity().getString(R.string.dialog_cancel), hostFragment.getActivity().getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((InputMethodManager) HostFragment.hostFragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        inputDialog3.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HostFragment fragment = HostFragment.this;
                        if (fragment.checkOnline(fragment.getActivity(), hostDevBean)) {
                            ((InputMethodManager) HostFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            HostFragment.this.newPassword = inputDialog3.getInputText();
                            String str = HostFragment.this.newPassword;
                            if (str != null && str.length() != 0) {
                                if (HostFragment.this.newPassword.contains("'") || HostFragment.this.newPassword.contains("&")) {
                                    IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_invalid_chars));
                                    return;
                                }
                                if (HostFragment.this.newPassword.equals("123")) {
                                    IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_too_simple));
                                    return;
                                }
                                inputDialog3.dismiss();
                                CMD_Head cMD_Head = new CMD_Head(hostDevBean.did, 0, 818, IoCtrl.StringPair64.encode(hostDevBean.pw, HostFragment.this.newPassword));
                                HostFragment.ipCamManager.sendCmd(cMD_Head);
                                HostFragment.this.progressDialog = new CountdownProgressDialog(HostFragment.this.getContext(), HostFragment.this.getString(R.string.please_wait), false);
                                HostFragment.this.progressDialog.show();
                            } else {
                                IoCtrl.connect(HostFragment.this.getContext(), HostFragment.this.getString(R.string.password_empty));
                            }
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputDialog3.togglePassword(HostFragment.this.getContext());
                    }
                });
                return;
            }
            // Settings open with request code 3, with a did containing "YSKJA" going to the
            // doorbell settings screen.
            if (hostDevBean.did.contains("YSKJA")) {
                Intent intent5 = new Intent(getActivity(), DoorbellSettingActivity.class);
                if (HostSetting00Activity.isForeground != 1) {
                    intent5.putExtras(bundle);
                    startActivityForResult(intent5, 3);
                }
            } else {
                Intent intent6 = new Intent(getActivity(), HostSetting00Activity.class);
                if (HostSetting00Activity.isForeground != 1) {
                    intent6.putExtras(bundle);
                    startActivityForResult(intent6, 3);
                    return;
                }
                Log.e("aaaa", "HostSetting00Activity isstart = 1");
            }
        }
    }

    @Override
    public void onAlarm(final String did, int type, int value, byte[] data) {
        if (getActivity() != null) {
            final HostDevBean host = findDevice(did);
            if (host != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommUtils.getPrefInt(HostFragment.this.getContext(), host.did + "_switch");
                        Log.i("aaaa", "报警通知:" + did);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK returns dev_name, did, dev_pwd, type and db_id. A known did is re-registered
        // and reconnected only when its password was rejected (online 3); an unknown did gets a
        // new bean, a P2P API and a connect.
        if (requestCode == 2) {
            if (resultCode == -1) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String string = extras.getString("dev_name");
                        String string2 = extras.getString("did");
                        String string3 = extras.getString("dev_pwd");
                        String string4 = extras.getString("type");
                        int dbId = (int) extras.getLong("db_id");
                        HostDevBean bean = findDevice(string2);
                        if (bean != null) {
                            ipCamManager.setIpCamInterFace(this);
                            if (bean.online == 3) {
                                ipCamManager.connect(bean.did, bean.pw);
                            }
                        } else {
                            bean = new HostDevBean(dbId, string, string2, string3, string4);
                            devices.add(bean);
                            ipCamManager.setIpCamInterFace(this);
                            ipCamManager.initP2PApi(string2);
                            ipCamManager.connect(string2, string3);
                        }
                        // The clock and the name are sent by cmdHandler at this device's next
                        // successful login reply.
                        bean.isNeedSyncTime = true;
                        this.deviceName = string;
                        // A known cloud status sets up the device's storage proxy: it is created
                        // if missing, initialised and configured with the stored storage key,
                        // secret and region.
                        if (bean.cloudstatus != null && !bean.cloudstatus.equals("-2")) {
                            Log.i("aaaaa", "add dev init obs:" + string2);
                            if (bean.obsManager == null) {
                                bean.obsManager = new StorageProxy(CommUtils.getPrefInt(requireContext(), "isOversea"));
                            }
                            bean.obsManager.init(getActivity());
                            CommUtils.putPrefString(requireContext(), AppPrefs.lastRequestTag + bean.did + "cloud_status", bean.cloudstatus);
                            bean.obsManager.configure(bean.did, bean.bucketName, AppPrefs.storageKey, AppPrefs.storageSecret, AppPrefs.storageRegion);
                        }
                        // The notify interface and the "ppcs" platform are set for both known and
                        // new devices.
                        ipCamManager.setP2PNotifyInterface(string2, this);
                        bean.setPlatForm("ppcs");
                        Log.i("aaaa", "add dev:" + bean);
                        requestNotificationPermission();
                        requestStoragePermissions();
                    }
                }
            } else if (resultCode == 0) {
                // On cancel, the device must already be in devices, since its bean is used
                // without a null check.
                Log.i("aaaa", "Activity.RESULT_CANCELED");
                ipCamManager.setIpCamInterFace(this);
                if (data != null) {
                    Bundle extras2 = data.getExtras();
                    if (extras2 != null) {
                        String string5 = extras2.getString("dev_name");
                        String string6 = extras2.getString("did");
                        HostDevBean bean = findDevice(string6);
                        ipCamManager.setP2PNotifyInterface(string6, this);
                        bean.isNeedSyncTime = true;
                        this.deviceName = string5;
                        if (!bean.isShareDevice) {
                            if (!AppPrefs.lastRequestTag.isEmpty()) {
                                bean.authid = Integer.parseInt(AppPrefs.lastRequestTag);
                            }
                            // The login is resent right away only for a device that is already
                            // logged in and reports the reset flag.
                            if (bean.isresetflag && bean.online == 2) {
                                int isOversea = CommUtils.getPrefInt(requireContext(), "isOversea");
                                CMD_Head cMD_Head = new CMD_Head(bean.did, 0, 16, IoCtrl.Buffer72.encode(bean.pw.getBytes(), (byte) (bean.isresetflag ? 63 : 0), (byte) isOversea, bean.authid));
                                Log.i("aaaa", "add dev login:" + string6 + "--isresetflag:" + bean.isresetflag + "--authid:" + bean.authid + "--isOversea:" + isOversea);
                                ipCamManager.sendCmd(cMD_Head);
                            }
                            if (bean.cloudstatus != null && !bean.cloudstatus.equals("-2")) {
                                Log.i("aaaaa", "add dev init obs:" + string6);
                                if (bean.obsManager == null) {
                                    bean.obsManager = new StorageProxy(CommUtils.getPrefInt(requireContext(), "isOversea"));
                                }
                                CommUtils.putPrefString(requireContext(), AppPrefs.lastRequestTag + bean.did + "cloud_status", bean.cloudstatus);
                                bean.obsManager.init(getActivity());
                                bean.obsManager.configure(bean.did, bean.bucketName, AppPrefs.storageKey, AppPrefs.storageSecret, AppPrefs.storageRegion);
                            }
                        }
                        requestNotificationPermission();
                        requestStoragePermissions();
                    }
                }
            }
        } else if (requestCode == 5) {
            // Coming back from the notification settings checks again: still disabled shows the
            // explain dialog, enabled shows the first-run guide.
            if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                final TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.notification_permission_request).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipDialog.dismiss();
                        HostFragment.this.showNotificationPrompt();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tipDialog.dismiss();
                        HostFragment.this.openNotificationSettings();
                    }
                });
            } else {
                showNotificationPrompt();
            }
        } else if (requestCode == 6 && resultCode == -1 && data != null) {
            // The scanned text is first treated as an encrypted share code; any non-empty result
            // from AesUtils.decrypt goes down the share path.
            String stringExtra = data.getStringExtra("RESULT");
            String decrypt = AesUtils.decrypt(stringExtra);
            if (!decrypt.isEmpty()) {
                Log.i("aaaa", "decstr = " + decrypt);
                try {
                    JsonObject jsonObject = (JsonObject) new Gson().fromJson(decrypt, new TypeToken<JsonObject>() {
                    }.getType());
                    // At least seven members are required, but nine are read; a missing one throws
                    // and the catch reports an invalid share code.
                    if (jsonObject != null && jsonObject.size() >= 7) {
                        int asInt = jsonObject.get("type").getAsInt();
                        String asString = jsonObject.get("did").getAsString();
                        String asString2 = jsonObject.get("deviceId").getAsString();
                        int asInt2 = jsonObject.get("access").getAsInt();
                        long asLong = jsonObject.get("time").getAsLong();
                        String asString3 = jsonObject.get("masterId").getAsString();
                        String asString4 = jsonObject.get("sign").getAsString();
                        String asString5 = jsonObject.get("pwd").getAsString();
                        String asString6 = jsonObject.get("name").getAsString();
                        Log.i("aaaa", "type = " + asInt);
                        Log.i("aaaa", "did = " + asString);
                        Log.i("aaaa", "deviceId = " + asString2);
                        Log.i("aaaa", "access = " + asInt2);
                        Log.i("aaaa", "time = " + asLong);
                        Log.i("aaaa", "masterId = " + asString3);
                        Log.i("aaaa", "sign = " + asString4);
                        Log.i("aaaa", "name = " + asString6);
                        // The did is compared ignoring case, so a share for a device already in
                        // the list is refused.
                        for (HostDevBean existing : devices) {
                            if (asString.equalsIgnoreCase(existing.did)) {
                                IoCtrl.connect(getContext(), getString(R.string.device_already_added));
                                return;
                            }
                        }
                        this.progressDialog = new CountdownProgressDialog(getContext(), getString(R.string.please_wait), true);
                        this.progressDialog.show();
                        // The bean starts with id 0 and type "03"; the bind reply gives it a
                        // database id and adds it to devices.
                        HostDevBean hostDevBean = new HostDevBean(0, asString6, asString, asString5, "03");
                        this.shareDevice = hostDevBean;
                        hostDevBean.access = asInt2;
                        hostDevBean.shareMasterId = Integer.parseInt(asString3);
                        bindSharedDevice(asString3, asString, asString2, asInt2, asLong, asString4);
                    } else {
                        IoCtrl.connect(getContext(), getString(R.string.share_code_invalid));
                    }
                } catch (Exception e) {
                    IoCtrl.connect(getContext(), getString(R.string.share_code_invalid));
                }
            } else if (stringExtra != null && (stringExtra.contains("AIOT-") || stringExtra.contains("OEMAAA") || stringExtra.contains("EIOT-")) && stringExtra.contains("_")) {
                String[] split = stringExtra.split("_");
                String str = split[0];
                String str2 = split.length == 2 ? split[1] : null;
                if (str != null && str2 != null) {
                    if (str2.equals("A1")) {
                        Intent intent2 = new Intent(getContext(), AddHostActivity.class);
                        intent2.putExtra("from_index", 1);
                        intent2.putExtra("_did", str);
                        startActivityForResult(intent2, 2);
                    } else if (str2.equals("A2")) {
                        Intent intent3 = new Intent(getContext(), WifiConfigTipActivity.class);
                        intent3.putExtra("from_index", 1);
                        startActivityForResult(intent3, 2);
                    } else if (str2.equals("A3")) {
                        Intent intent4 = new Intent(getContext(), AddHostActivity.class);
                        intent4.putExtra("from_index", 0);
                        intent4.putExtra("_did", str);
                        startActivityForResult(intent4, 2);
                    } else {
                        Intent intent5 = new Intent(getContext(), WifiConfigTipActivity.class);
                        intent5.putExtra("from_index", 0);
                        intent5.putExtra("_did", str);
                        startActivityForResult(intent5, 2);
                    }
                }
            } else if (stringExtra.contains("AIOT-")) {
                Intent intent6 = new Intent(getContext(), AddTypeActivity.class);
                intent6.putExtra("_did", stringExtra.equals("AIOT-no-qrcode") ? "" : stringExtra);
                startActivityForResult(intent6, 2);
            } else {
                IoCtrl.connect(getContext(), getString(R.string.share_code_invalid));
            }
        }
    }

    @SuppressLint({"NonConstantResourceId"})
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.add_device_view) {
            if (id != R.id.help_view) {
                if (id == R.id.tv_close) {
                    this.netErrorView.setVisibility(View.GONE);
                }
            } else {
                IoCtrl.connect(getContext(), getString(R.string.help_unavailable));
            }
        } else if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") != 0) {
            final TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.camera_permission_for_scan).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(),
                    view1 -> dismissPermissionDialog(tipDialog, view1),
                    view1 -> requestCameraPermission(tipDialog, view1));
        } else {
            openQrScanner();
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_response) {
        if (p2p_action_response != null) {
            Ret_Cmd retCmd = p2p_action_response.ret_CmdIn;
            byte[] bArr = retCmd.data;
            int[] ioCtrlType = retCmd.ioCtrlType;
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", bArr);
            Message obtainMessage = this.cmdHandler.obtainMessage();
            obtainMessage.what = ioCtrlType[0];
            obtainMessage.setData(bundle);
            Log.i("aaaaa", "onCmdIn did:" + p2p_action_response.did + "type:" + ioCtrlType[0]);
            this.cmdHandler.sendMessage(obtainMessage);
        }
    }

    @Override
    public void onConnect(P2p_Action_Response p2p_action_response) {
        if (p2p_action_response != null) {
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message obtainMessage = this.cmdHandler.obtainMessage();
            obtainMessage.what = p2p_action_response.ret_Connect;
            obtainMessage.setData(bundle);
            this.cmdHandler.sendMessage(obtainMessage);
            Log.i("aaaaa", "Connect did:" + p2p_action_response.did + "status:" + p2p_action_response.ret_Connect);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("aaaa", "===========HostFragmentLocal onCreate==========");
        getResources().getDisplayMetrics();
        IpCamManager manager = IpCamManager.getInstance();
        ipCamManager = manager;
        if (manager == null) {
            IoCtrl.connect(getActivity(), getString(R.string.service_not_ready));
            return;
        }
        manager.setM_NetOKInterFace(this);
        ipCamManager.setIpCamInterFace(this);
        loadLocalDevices();
        // On API 33 and above a denied notification permission shows the explain dialog only after
        // "firstopen" is 1; below 33 the app-level notification setting is checked instead.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.POST_NOTIFICATIONS") == -1) {
                if (AppPrefs.getInt(getContext(), "firstopen") == 1) {
                    final TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.notification_permission_request).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tipDialog.dismiss();
                            HostFragment.this.showNotificationPrompt();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tipDialog.dismiss();
                            HostFragment.this.openNotificationSettings();
                        }
                    });
                } else {
                    showNotificationPrompt();
                }
            } else {
                showNotificationPrompt();
            }
        } else if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            final TipDialog tipDialog2 = new TipDialog();
            tipDialog2.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.notification_permission_request).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog2.dismiss();
                    HostFragment.this.showNotificationPrompt();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog2.dismiss();
                    HostFragment.this.openNotificationSettings();
                }
            });
        } else {
            showNotificationPrompt();
        }
        // Reset so onResume leaves the empty view alone until the reply to this request arrives.
        this.isListLoaded = false;
        queryDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_host_fragment, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_host_local, viewGroup, false);
        // The adapter is static and built on devices, so handleDeviceList and the P2P callbacks
        // can refresh it.
        hostAdapter = new HostRecyclerAdapter(getActivity(), devices);
        AppPrefs.getInt(getActivity(), "appisbigimage");
        hostAdapter.setShowHeaderView(true);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.host_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        linearLayoutManager.setOrientation(1);
        this.recyclerView.setAdapter(hostAdapter);
        // With no item animator, each refreshDevice call redraws the row in place without a change
        // animation.
        this.recyclerView.setItemAnimator(null);
        this.emptyView = (LinearLayout) inflate.findViewById(R.id.host_empty_view);
        this.emptyView.setOnClickListener(this);
        // Hidden until a list reply decides between the list and the empty view.
        this.emptyView.setVisibility(View.GONE);
        this.addDeviceView = (RelativeLayout) inflate.findViewById(R.id.add_device_view);
        this.addDeviceView.setOnClickListener(this);
        this.helpView = (RelativeLayout) inflate.findViewById(R.id.help_view);
        this.helpView.setOnClickListener(this);
        this.smartRefreshLayout = (SmartRefreshLayout) inflate.findViewById(R.id.refresh_layout);
        this.netErrorView = (RelativeLayout) inflate.findViewById(R.id.net_error_view);
        this.closeView = (TextView) inflate.findViewById(R.id.tv_close);
        this.closeView.setOnClickListener(this);
        hostAdapter.setActionListener(this);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        setupRefreshLayout(inflate);
        setHasOptionsMenu(true);
        return inflate;
    }

    @Override
    public void onDestroy() {
        this.httpHandler.removeCallbacksAndMessages(null);
        this.cmdHandler.removeCallbacksAndMessages(null);
        if (ipCamManager != null && hostFragment == this) {
            ipCamManager.setM_NetOKInterFace(null);
            ipCamManager.setIpCamInterFace(null);
        }
        super.onDestroy();
    }

    @Override
    public void onNetOK() {
        Log.i("aaaaa", "====onNetOK==Util.isgettoken:" + AppPrefs.isGettingToken + "--isrefreshtoken：" + this.isRefreshingToken);
        if (AppPrefs.isGettingToken || this.isRefreshingToken) {
            return;
        }
        Log.i("aaaaa", "====onNetOK freshtoken start====");
        this.isRefreshingToken = true;
        String appString = AppPrefs.getPref(getContext(), "token");
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("tk", appString);
        Map<String, String> hashMap2 = new HashMap<>();
        hashMap2.put("url", ServerUrls.checkTokenUrl);
        new HttpPostTask(this.httpHandler, 7).execute(new Map[]{hashMap2, hashMap});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.action_scan) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.CAMERA") != 0) {
            final TipDialog tipDialog = new TipDialog();
            tipDialog.showMessage(getContext(), getText(R.string.dialog_title_tip).toString(), getText(R.string.camera_permission_for_scan).toString(), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(),
                    view -> dismissCameraDialog(tipDialog, view),
                    view -> requestCameraFromMenu(tipDialog, view));
        } else {
            openQrScanner();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.setActionButtonVisible(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 40) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            openQrScanner();
        } else {
            IoCtrl.connect(getContext(), "您拒绝了应用请求摄像头的权限");
        }
    }

    // The P2P interface is registered again on every resume, because releaseP2pSessions sets it to
    // null and the add flow sets it as well.
    @Override
    public void onResume() {
        super.onResume();
        IpCamManager manager = ipCamManager;
        if (manager == null) {
            IoCtrl.connect(getActivity(), getString(R.string.service_not_ready));
            return;
        }
        manager.setIpCamInterFace(this);
        // The manager receives the application context, which outlives this fragment and its
        // activity.
        ipCamManager.setContext(getActivity().getApplicationContext());
        if (pendingToastFlag == 1) {
            IoCtrl.connect(getActivity(), getString(R.string.device_added));
            pendingToastFlag = 0;
        }
        Log.i("aaaa", "===========HostFragmentLocal onResume==========");
        // The adapter is pointed at the shared list again on each resume, because other screens
        // may have changed it.
        hostAdapter.setDevices(devices);
        if (MainActivity.currentTabIndex == 0) {
            MainActivity.setActionButtonVisible(true);
        }
        // Before the first list reply the empty view stays hidden, so an empty local list does not
        // flash the empty screen.
        if (this.isListLoaded) {
            if (devices.size() > 0) {
                this.emptyView.setVisibility(View.GONE);
            } else {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (this.needReloginDialog) {
            this.needReloginDialog = false;
            final MessageDialog messageDialog = MessageDialog.getInstance();
            messageDialog.show(getActivity(), getActivity().getString(R.string.dialog_title_tip), getActivity().getString(R.string.login_expired), getActivity().getString(R.string.dialog_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                    AppPrefs.requestLogout(HostFragment.this.getActivity(), HostFragment.this.httpHandler, 10000);
                }
            });
        }
        hostAdapter.notifyDataSetChanged();
    }

    // Outgoing command, LAN search and video events are not used by this screen.
    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {
    }

    @Override
    public void onLanSearch(ArrayList arrayList) {
    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {
    }
}
