/*
 * Keeps one shared object that sends this phone's push token and device list to the server, pulls
 * the account's device details, and fetches temporary cloud-storage credentials. Each request goes
 * through HttpPostTask with the main-thread handler and a code that picks the reply branch: 1 for
 * startSync, 200 for syncServiceIds, 100 for ensureCloudAuth, and 10000 for the logout started
 * from the expired-login dialog. Branch 2 parses a reply of stored ids. Replies update the static
 * HostFragment.devices list, the static credential fields in AppPrefs and per-device preferences.
 * The context must be set through startSync or setContext before replies arrive.
 */
package com.tortarix.ipcam.android.notifications.gcm;

import com.tortarix.ipcam.android.R;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.StorageProxy;

public class QuickstartPreferences implements Runnable{

    /**
     * Last string built by buildDevicesJson, sent as the dids parameter.
     */
    private String devicesJson = "";
    /**
     * Used for preferences, the database and storage setup in the reply branches. It is set by
     * startSync or setContext, and onSyncStepDone does nothing while it is null.
     */
    private Context context;
    /**
     * Set when a credential request is sent and cleared when case 100 finishes handling the reply.
     */
    private boolean authInProgress = false;
    /**
     * Number of entries in the last built device list. It is reset to zero first, so a failed
     * build leaves zero.
     */
    private int deviceCount = 0;
    /**
     * Static count of finished steps for onSyncStepDone; every second step restarts the sync and
     * resets the count.
     */
    public static Integer syncCounter = 0;
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static QuickstartPreferences instance;
    /**
     * Held weakly so the singleton does not keep a closed screen alive; only the expired-login
     * dialog reads it.
     */
    private WeakReference activityRef;

    /**
     * Null when no activity was set or the referenced one has been collected.
     */
    private Activity getActivity() {
        return activityRef != null ? (Activity) activityRef.get() : null;
    }

    private QuickstartPreferences() {
    }
    public static QuickstartPreferences getInstance(){
        if (instance == null) {
            instance = new QuickstartPreferences();
        }
        return instance;
    }

    /**
     * Bound to the main looper, so HttpPostTask replies and the dialog shown from them run on the
     * UI thread. msg.what picks the branch and msg.obj carries the raw reply text.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 10000){
                // Reply to the logout request sent from the dialog below. Status "0" completes the
                // local logout; any other reply is logged with at most its first 200 characters,
                // so a 500-character reply logs 200.
                Object tmpJsonObject = msg.obj;
                if (tmpJsonObject != null) {
                    String jsonString = tmpJsonObject.toString();
                    GsonResultBean<String> tmpResultBean = (GsonResultBean<String>) safeParseJson(jsonString,
                            new TypeToken<GsonResultBean<String>>() {}.getType(), "Quickstart.DEL_ALL_MAPPING_CODE");
                    if (tmpResultBean != null && "0".equals(tmpResultBean.getStatus())) {
                        AppPrefs.finishLogout(QuickstartPreferences.this.context);
                    } else {
                        Log.w("aaaa", "Quickstart.DEL_ALL_MAPPING_CODE\nparse failed or unexpected status; raw preview: " + (jsonString.length() > 200 ? jsonString.substring(0, 200) : jsonString));
                    }
                }
            }else if(msg.what == 100){
                // Credential reply: success is signalled by the error field reading "get ast
                // success", not by status. On success, data must hold access, secret,
                // securitytoken and expires_at; nowUseBucketName is only logged.
                Object resAstJson = msg.obj;
                if (resAstJson != null) {
                    Log.i("aaaa","getauth:"+resAstJson.toString());
                    String jsonString = resAstJson.toString();
                    GsonResultBean<Map<String, String>> res = (GsonResultBean<Map<String, String>>) safeParseJson(jsonString, new com.google.gson.reflect.TypeToken<GsonResultBean<Map<String, String>>>() {}.getType(), "Quickstart.case100");
                    if (res == null) {
                        Log.w("aaaa", "Quickstart.case100---parse failed, raw preview: " + (jsonString.length() > 200 ? jsonString.substring(0, 200) : jsonString));
                    } else {
                        Map<String, String> data = res.getData();
                        String getAstStatus = res.getError();
                        if ("get ast success".equals(getAstStatus)) {
                            String nowUseBucketName = data.get("nowUseBucketName");
                            // Each value fills two AppPrefs fields at once, so both names hold the
                            // same credential afterwards.
                            AppPrefs.accessKey = AppPrefs.storageKey = data.get("access");
                            AppPrefs.secretKey = AppPrefs.storageSecret = data.get("secret");
                            AppPrefs.securityToken = AppPrefs.storageRegion = data.get("securitytoken");
                            // expires_at is read as seconds from now: at 1000 s with "3600", the
                            // expiry becomes 4600, the value ensureCloudAuth compares the clock
                            // against. A missing value throws NullPointerException and a
                            // non-numeric one NumberFormatException; neither is caught in this
                            // branch.
                            int tokenOut = Integer.parseInt(Objects.requireNonNull(data.get("expires_at")));

                            // 超时
                            AppPrefs.expireTime = System.currentTimeMillis() / 1000 + tokenOut;
                            Log.i("aaaa", "bucketname:" + nowUseBucketName);
                            // Configures storage only for devices whose cloudstatus is set and not
                            // "-2" and that are not shared, the same filter ensureCloudAuth uses.
                            // A missing StorageProxy is created with the isOversea preference.
                            for (HostDevBean hostDevBean : (ArrayList<HostDevBean>) HostFragment.devices) {
                                if (hostDevBean.cloudstatus != null && !hostDevBean.cloudstatus.equals("-2") && !hostDevBean.isShareDevice) {
                                    if (hostDevBean.obsManager == null) {
                                        int isOversea = CommUtils.getPrefInt(QuickstartPreferences.this.context, "isOversea");
                                        hostDevBean.obsManager = new StorageProxy(isOversea);
                                    }
                                    hostDevBean.obsManager.init(QuickstartPreferences.this.context);
                                    hostDevBean.obsManager.configure(hostDevBean.did, hostDevBean.bucketName, AppPrefs.accessKey, AppPrefs.secretKey, AppPrefs.securityToken);
                                }
                            }
                        } else {
                            Log.i("aaaa", "get token error:" + getAstStatus);
                            // Only "-3" acts; the other error codes are only logged above.
                            if ("-1".equals(getAstStatus)) {

                            } else if ("-2".equals(getAstStatus)) {

                            } else if ("-3".equals(getAstStatus)) {
                                Activity activity = getActivity();
                                // Without a live, unfinished activity no dialog can be shown, so
                                // the branch ends here.
                                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                                    return;
                                }
                                // P2P sessions are released before the user is asked to
                                // acknowledge the expired login.
                                HostFragment.releaseP2pSessions();
                                ConfirmDialog confirmDialog = ConfirmDialog.getInstance();
                                confirmDialog.show(activity, activity.getString(R.string.dialog_title_tip), activity.getString(R.string.login_expired), activity.getString(R.string.dialog_got_it), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        confirmDialog.dismiss();
                                        // The logout reply comes back to this same handler as code
                                        // 10000.
                                        AppPrefs.requestLogout(activity, QuickstartPreferences.this.handler, 10000);
                                    }
                                });
                            } else if ("-4".equals(getAstStatus)) {

                            } else if ("-5".equals(getAstStatus)) {

                            }
                        }
                        authInProgress = false;
                    }
                }else{
                    // A null reply also ends the pending credential request.
                    authInProgress = false;
                }
            }else if(msg.what == 2){
                // Reply listing stored ids. It is handled only when status is "0", count is
                // numeric and the data array holds exactly count entries.
                Object resJson = msg.obj;
                if (resJson != null && !"null".equals(resJson.toString()) && !"".equals(resJson.toString())) {
                    try {
                        Log.i("serviceno","sync service id json = "+resJson.toString());
                        JSONObject data1Json = new JSONObject(resJson.toString());
                        if (data1Json.has("status")) {
                            String status = data1Json.getString("status");
                            // count is cast to String, so a numeric JSON count throws
                            // ClassCastException. The catch below swallows it and the reply is
                            // dropped.
                            String countStr = (String) data1Json.get("count");
                            if (status != null && AppPrefs.isNumeric(countStr)) {
                                int count = Integer.parseInt(countStr);
                                if ("0".equals(status)) {
                                    JSONArray dataJsonArray = data1Json.getJSONArray("data");
                                    if (dataJsonArray != null && dataJsonArray.length() == count) {
                                        JSONObject data;
                                        for (int i=0; i< dataJsonArray.length(); i++) {
                                            data = dataJsonArray.getJSONObject(i);
                                            if (data != null) {
                                                String type = data.getString("type");
                                                // Types "a" and "b" store notifyid under did plus
                                                // "_n" plus type, so device X1 with type a writes
                                                // "X1_na". Every other type stores storageid under
                                                // did plus "_s" plus type, for example "X1_sc" for
                                                // type c.
                                                if(type.equals("a") || type.equals("b")){
                                                    String notifyId = (String) data.get("notifyid");
                                                    String did = (String)data.get("did");
                                                    Log.i("serviceno","if--"+did+"_n"+type+"--"+notifyId);
                                                    CommUtils.putPrefString(context,did+"_n"+type,notifyId);
                                                }else{
                                                    String storageId = (String) data.get("storageid");
                                                    String did = (String) data.get("did");
                                                    Log.i("serviceno","else--"+did+"_s"+type+"--"+storageId);
                                                    CommUtils.putPrefString(context,did+"_s"+type,storageId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 1) {
                // Reply to syncDevices: data is an array of one-key objects mapping a device id to
                // its mapping id. It is handled only when status is "0" and the array length
                // equals count.
                Object resJson = msg.obj;
                if (resJson != null) {
                    try {
                        Log.i("aaaa", "mapping id json = " + resJson.toString());
                        JSONObject data1Json = new JSONObject(resJson.toString());
                        if (data1Json.has("status") && data1Json.has("count")) {
                            String status = data1Json.getString("status");
                            String countStr = (String) data1Json.get("count");
                            if(AppPrefs.isNumeric(countStr)) {
                                int count = Integer.parseInt(countStr);
                                if ("0".equals(status)) {
                                    JSONArray dataJsonArray = data1Json.getJSONArray("data");
                                    if (dataJsonArray != null && dataJsonArray.length() == count) {
                                        StringBuffer sb = new StringBuffer();
                                        ArrayList<Map<String, String>> addmids = new ArrayList<>();
                                        for (int i = 0; i < dataJsonArray.length(); i++) {
                                            JSONObject data = dataJsonArray.getJSONObject(i);
                                            if (data != null) {
                                                // Only the first key of each object is read.
                                                String did = data.keys().next();
                                                // sb holds the ids seen so far, such as "A,B,".
                                                // Wrapping both sides in commas makes ",A,B," match
                                                // ",A," but not an id "AB", so a repeated id keeps
                                                // its first mapping.
                                                if (did != null && !("," + sb.toString()).contains("," + did + ",")) {
                                                    Map didAdnMid = new HashMap<>();
                                                    String newDeviceMid = (String) data.get(did);
                                                    didAdnMid.put("did", did);
                                                    didAdnMid.put("mapping_id", newDeviceMid);
                                                    // Each new id stores its mapping under did plus "_m"
                                                    // and marks mapping_ok.
                                                    CommUtils.putPrefString(context, did + "_" + "m", newDeviceMid);
                                                    CommUtils.putPrefString(context, "mapping_ok", "ok");
                                                    addmids.add(didAdnMid);
                                                    sb.append(did).append(",");
                                                }
                                            }
                                        }
                                        // Then every mapping id held in the database is deleted
                                        // there, and its preference entry is removed. Those ids
                                        // must parse as int; a failure ends the loop in the catch
                                        // below.
                                        ArrayList<String> midList = DatabaseHelper.getInstance(context).getMappingIds();
                                        if (!midList.isEmpty()) {
                                            for (String mid : midList) {
                                                DatabaseHelper.getInstance(context).deleteMappingById(Integer.parseInt(mid));
                                                CommUtils.removePrefAlt(context, mid);
                                            }
                                            Log.i("aaaa", "midList delmids:" + midList.toString());
                                        }
                                        sb.setLength(0);
                                    }
                                }
                            }else{
                                // When count is not numeric, mapping_ok is still set if the device
                                // list is empty.
                                if(HostFragment.devices.isEmpty()){
                                    CommUtils.putPrefString(context, "mapping_ok", "ok");
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any parse error ends the branch; preferences already written for earlier
                        // entries stay.
                        Log.i("aaaa", "object:" + e);
                        e.printStackTrace();
                    }
                } else {
                    Log.i("aaaa", "resJson = null");
                }
            }else if(msg.what == 200){
                // Device-list reply from syncServiceIds.
                Object operationDevJson = msg.obj;
                if (operationDevJson != null) {
                    try {
                        processOperationDevices(operationDevJson.toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Linear scan of HostFragment.devices by did. An empty list gives false, and each entry's did
     * must be non-null.
     */
    private boolean containsDevice(String did) {
        if(HostFragment.devices.size() > 0) {
            for (HostDevBean hostData : (ArrayList<HostDevBean>) HostFragment.devices) {
                if (hostData.did.equals(did)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the server device list to HostFragment.devices. Only devices already in that list
     * are updated; the host built for each entry is used only to copy fields from. Fields parsed
     * with parseInt must be present and numeric, or the exception, which handleMessage catches,
     * ends processing of the remaining entries.
     */
    private void processOperationDevices(String operationDevJson) {
        // safeParseJson returns null for blank, non-JSON or malformed text, which ends processing
        // with a 200-character preview in the log.
        GsonResultBean<List<Map<String, String>>> res = (GsonResultBean<List<Map<String, String>>>) safeParseJson(operationDevJson, new com.google.gson.reflect.TypeToken<GsonResultBean<List<Map<String, String>>>>() {}.getType(), "Quickstart.operationDevJson");
        if (res == null) {
            Log.w("aaaa", "Quickstart.operationDevJson--parse returned null; raw preview: " + (operationDevJson != null && operationDevJson.length() > 200 ? operationDevJson.substring(0, 200) : operationDevJson));
            return;
        }
        HostDevBean host;
        String status = res.getStatus();
        if ("0".equals(status)) {
            List<Map<String, String>> datas = res.getData();
            if (datas != null && datas.size() > 0) {
                for (Map<String, String> data : datas) {
                    // uid and pwd arrive encrypted and are decrypted with
                    // AesUtils.decryptSecondary; id must parse as int.
                    host = new HostDevBean(Integer.parseInt(data.get("id")), data.get("name"), AesUtils.decryptSecondary(data.get("uid")), AesUtils.decryptSecondary(data.get("pwd")), data.get("type"));
                    host.isShareDevice = Boolean.parseBoolean(data.get("isShareDevice"));

                    host.shareDeviceId = Integer.parseInt(data.get("shareDeviceId"));
                    host.remoteId = data.get("id");
                    host.access = Integer.parseInt(data.get("shareAccess"));
                    // Without suitState, the new host keeps whatever cloudstatus HostDevBean gives
                    // it.
                    if (data.get("suitState") != null) {
                        host.cloudstatus = data.get("suitState");
                    }
                    host.shareMasterId = Integer.parseInt(data.get("masterId"));
                    host.bucketName = data.get("bucketName");
                    host.cloudswitch = Integer.parseInt(data.get("recordSwitch"));
                    Log.i("aaaaa", "host.remoteId:" + host.remoteId + "--suitState:" + host.cloudstatus);
                    Log.i("aaaa", "device id :" + host.id + "---did:" + host.did + "--name:" + host.name + "--type:" + host.dev_type+"--isShareDevice:"+host.isShareDevice + "access:" +host.access);

                    host.setPlatForm("ppcs");
                    // The snapshot path is looked up but, like isShareDevice and shareDeviceId, is
                    // not copied to the existing entry below.
                    host.path = AppPrefs.getPref(context, host.did + "snapshot");
                    if (containsDevice(host.did)) {
                        HostDevBean hostData = HostFragment.findDevice(host.did);
                        hostData.access = host.access;
                        hostData.cloudstatus = host.cloudstatus;
                        hostData.shareMasterId = host.shareMasterId;
                        hostData.pw = host.pw;
                        hostData.remoteId = host.remoteId;
                        hostData.name = host.name;
                        hostData.bucketName = host.bucketName;
                        hostData.cloudswitch = host.cloudswitch;

                        // The cloud status is cached per device under lastRequestTag plus did plus
                        // "cloud_status", except when it is "-2".
                        if (hostData.cloudstatus != null && !hostData.cloudstatus.equals("-2")) {
                            CommUtils.putPrefString(context, AppPrefs.lastRequestTag + hostData.did + "cloud_status", hostData.cloudstatus);
                        }
                        // Any access above zero marks the entry as shared; zero leaves its current
                        // flag unchanged.
                        if (hostData.access > 0) {
                            hostData.isShareDevice = true;
                        }
                    }
                }
            }
            // Credentials are checked or requested whenever the list has a non-null first entry,
            // even if no reply entry matched a local device.
            if (!HostFragment.devices.isEmpty() && HostFragment.devices.get(0) != null) {
                ensureCloudAuth();
            }
        } else {
            // Non-zero statuses are not acted on.
            if ("-1".equals(status)) {

            } else if ("-2".equals(status)) {

            } else if ("-3".equals(status)) {

            } else if ("-4".equals(status)) {

            }
        }
    }

    /**
     * Rejects input before Gson: null, blank, or text not starting with { or [ gives null. A reply
     * like "<html>" is logged with its leading character. Any parse error also gives null instead
     * of throwing, and callers cast the result to the type they passed.
     */
    private static Object safeParseJson(String raw, Type type, String tag) {
        if (raw == null) {
            Log.w("aaaa", tag + "_safeParseJson: raw is null");
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.length() == 0) {
            Log.w("aaaa", tag + "_safeParseJson: raw is empty");
            return null;
        }
        char first = trimmed.charAt(0);
        if (first != '{' && first != '[') {
            Log.w("aaaa", tag + "_safeParseJson: unexpected leading char=" + first + ", preview=" + (trimmed.length() > 200 ? trimmed.substring(0, 200) : trimmed));
            return null;
        }
        try {
            final JsonElement element = JsonParser.parseString(trimmed);
            if (!(element.isJsonObject() || element.isJsonArray())) {
                Log.w("aaaa", tag + "_safeParseJson: not an object/array");
                return null;
            }
            return new Gson().fromJson(element, type);
        } catch (JsonSyntaxException e) {
            Log.e("aaaa", tag + "_safeParseJson: JsonSyntaxException parsing raw (preview): " + (trimmed.length() > 200 ? trimmed.substring(0, 200) : trimmed), e);
            return null;
        } catch (Exception e) {
            Log.e("aaaa", tag + "_safeParseJson: unexpected error parsing raw", e);
            return null;
        }
    }

    /**
     * Sends the token, os, package name, device list, imei and language to the sync URL, with the
     * reply handled as code 1. Only an empty imei skips the request; a null imei is still sent.
     */
    private void syncDevices(String token, String os, String pkg_name, String devicesJson, String imei,
                             String lang) {
        if (imei == null || !imei.isEmpty()) {
            Map<String, String> parameter = new HashMap<>();
            parameter.put("token", token);
            parameter.put("os", os);
            parameter.put("pkgname", pkg_name);
            parameter.put("dids", devicesJson);
            parameter.put("imei",imei);
            parameter.put("lang",lang);
            Map<String, String> params = new HashMap<>();
            params.put("url", ServerUrls.syncUrl);
            HttpPostTask task = new HttpPostTask(handler, 1);
            task.execute(params, parameter);
            Log.i("aaaa","syns dids:"+devicesJson+"\ntoken:"+token+"\nos:"+os);
        }else{
            Log.i("aaaa","未获取到手机imei");
        }
    }


    /**
     * Builds {"data":[{"did":..,"devtype":..}],"size":n} from HostFragment.devices, so two devices
     * give size 2. Returns an empty string if building the JSON fails.
     */
    public String buildDevicesJson() {
        JSONObject jsonList = new JSONObject();
        deviceCount = 0;
        try {
            JSONArray dataList = new JSONArray();
            for(HostDevBean hostDevBean : (ArrayList<HostDevBean>) HostFragment.devices){
                JSONObject data = new JSONObject();
                data.put("did",hostDevBean.did);
                data.put("devtype",hostDevBean.dev_type);
                dataList.put(data);
            }
            deviceCount = dataList.length();
            jsonList.put("data", dataList);
            jsonList.put("size", deviceCount);
            return jsonList.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Synchronized on the singleton. The first call raises the counter to 1; the second resets it
     * to 0 and restarts startSync. Nothing is counted while context is null.
     */
    public synchronized void onSyncStepDone() {
        if (context == null) return;
        syncCounter++;
        Log.i("aaaa",syncCounter+"--flg");
        if(syncCounter == 2){
            syncCounter = 0;
            startSync(context);
        }
    }

    /**
     * Lets the reply branches and onSyncStepDone work before startSync has stored a context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    // 获取云存储的权限
    public void ensureCloudAuth() {
        // Cached credentials are reused when all three keys are non-empty and the current time in
        // seconds is before expireTime; storage is then reconfigured for each eligible device.
        // Otherwise a new request with the session token and an empty did is sent and answered as
        // code 100.
        Log.i("aaaa", "systime:" + (System.currentTimeMillis() / 1000) + "--Util.valid_time:" + AppPrefs.expireTime+"mHostDatas size:"+HostFragment.devices.size());
        if(!AppPrefs.accessKey.isEmpty() && !AppPrefs.secretKey.isEmpty() && !AppPrefs.securityToken.isEmpty() && (System.currentTimeMillis() / 1000) < AppPrefs.expireTime){
            for(HostDevBean hostDevBean:(ArrayList<HostDevBean>) HostFragment.devices){
                if(hostDevBean.cloudstatus != null && !hostDevBean.cloudstatus.equals("-2") && !hostDevBean.isShareDevice){
                    // isOversea is read on every pass but only used when a proxy has to be
                    // created.
                    int isOversea = CommUtils.getPrefInt(context, "isOversea");
                    if(hostDevBean.obsManager == null) {
                        hostDevBean.obsManager = new StorageProxy(isOversea);
                    }
                    Log.i("aaaa","isOversea:"+isOversea);
                    hostDevBean.obsManager.init(context);
                    hostDevBean.obsManager.configure(hostDevBean.did,hostDevBean.bucketName,AppPrefs.accessKey,AppPrefs.secretKey,AppPrefs.securityToken);
                }
            }
        }else{
            Log.i("aaaa","getauth start");
            authInProgress = true;
            Map<String,String> parameter = new HashMap<>();
            parameter.put("token",AppPrefs.getPref(context, "token"));
            parameter.put("did", "");
            Map<String,String> params = new HashMap<>();
            params.put("url", ServerUrls.accessUrl);
            HttpPostTask task = new HttpPostTask(handler, 100);
            task.execute(params, parameter);
        }
    }

    /**
     * Queries the account's devices; the reply updates the local device list.
     */
    public void syncServiceIds() {
        // Empty did and type are sent as given. The reply is handled as code 200 by
        // processOperationDevices, which may go on to call ensureCloudAuth.
        Map<String,String> parameter = new HashMap<>();
        parameter.put("token", AppPrefs.getPref(context, "token"));
        parameter.put("did", "");
        parameter.put("type", "");
        Map<String,String> params = new HashMap<>();
        params.put("url", ServerUrls.queryDevicesUrl);
        HttpPostTask task = new HttpPostTask(handler, 200);
        task.execute(params, parameter);
    }

    /**
     * Stores the context for later replies. It syncs only when both the gcm_token and os
     * preferences, written by onNewToken, are non-empty.
     */
    public void startSync(Context context) {
        Log.i("aaaa","sync start");
        this.context = context;
        String token = CommUtils.getPrefString(context, "gcm_token", "");
        String os = CommUtils.getPrefString(context, "os", "");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(os)) {
            devicesJson = buildDevicesJson();
            syncDevices(token, os, context.getPackageName(), devicesJson, AppPrefs.getImei(context),
                    DateUtils.getLanguageCode(context));
        } else {
            // Setting debugEnabled here makes the next onNewToken start a sync even if the token
            // is unchanged.
            CommUtils.debugEnabled = true;
            Log.i("aaaa","token is null or os is null");
        }
    }

    /**
     * Passing null clears the reference, so a later expired-login reply shows no dialog.
     */
    public void setActivity(Activity activity) {
        if (activity != null) activityRef = new WeakReference(activity);
        else activityRef = null;
    }

    /**
     * Lets the singleton be posted as a Runnable; each run counts one sync step.
     */
    @Override
    public void run() {
        onSyncStepDone();
    }
}
