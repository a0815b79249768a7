/*
 * Runs a Bluetooth LE setup flow that hands Wi-Fi credentials to a camera and then registers it
 * with the server. onCreate reads the SSID and password from the launching intent, turns on
 * Bluetooth or asks to, and scans for devices whose advertised names match a fixed prefix and
 * contain an underscore; each address is listed once. Tapping an entry connects GATT and starts a
 * 90-second countdown overlay. The GATT callbacks then run in a fixed order: MTU request, service
 * discovery, CCCD write, and finally the credentials write. A success notification carries the
 * device ID, which is posted to the server; resultHandler reads the reply, stores the device and
 * returns its details through setResult.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.BluetoochBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.DeviceListAdapter;

import app.util.AppPrefs;
import app.util.ByteUtils;
import app.util.CommUtils;
import app.util.DateUtils;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

import app.db.DatabaseHelper;

/**
 * Adds a camera over Bluetooth LE: scans for devices, sends the Wi-Fi
 * credentials to the selected one and registers it with the server.
 */
public class adddevicewithbluetoochActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Values for gattStage. Only stateReady (1) is ever assigned, once the link is up; showTimeout
     * changes the connect icon only while gattStage is still 0.
     */
    private final int stateConnected = 2, stateReady = 1, stateWaiting = 3;
    private BluetoothAdapter bluetoothAdapter;
    private ImageView scanIconView, connectIconView, configIconView, registerIconView, loadingIconView;
    private Toolbar toolbar;
    private TextView titleView, cancelView;
    private ScanCallback scanCallback;
    private RelativeLayout overlayLayout;
    /**
     * Receives HttpPostTask replies on the main looper, keyed by the code given to the task: 1 is
     * the add-device reply and 3 is the push-mapping reply.
     */
    private Handler resultHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1) { // 添加设备的结果
                Object obj = msg.obj;
                if (obj != null) {
                    Log.i("aaaa", "req_add_host:" + obj.toString());
                    // The body is parsed as a status string plus a string map. Status "0" is
                    // success; the negative codes below each choose an error message.
                    GsonResultBean<Map<String, String>> result = new Gson().fromJson(obj.toString(),
                            new TypeToken<GsonResultBean<Map<String, String>>>()
                            {
                            }.getType());
                    final Map<String, String> data = result.getData();
                    String status = result.getStatus();
                    // Set for any non-null reply, success or failure. This stops the countdown
                    // from rescheduling on its next tick and keeps the GATT disconnect callback
                    // from marking the connect icon as failed.
                    deviceRegistered = true;
                    if ("0".equals(status)) {
                        registerIconView.setImageResource(R.mipmap.circle_btn_ok_off);
                        IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.add_device_ok));
                        // The 1500 ms delay leaves the success icon and message on screen before
                        // the database insert and the delayed finish.
                        postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Stores the device with type "03", name "IPCAM" and the fixed
                                // password. The last argument is AppPrefs.lastRequestTag parsed as
                                // an int, or 0 when that tag is empty; a non-numeric tag makes
                                // parseInt throw NumberFormatException.
                                long dbId = DatabaseHelper.getInstance(adddevicewithbluetoochActivity.this)
                                        .insertDevice("03", "IPCAM", "888888", selectedDevice.getDid(),
                                                AppPrefs.lastRequestTag.length() > 0 ? Integer.parseInt(AppPrefs.lastRequestTag) : 0);
                                // The push mapping and the "<did>_switch" preference (set to 1)
                                // are written only when HostFragment does not already list this
                                // device ID.
                                if (HostFragment.findDevice(selectedDevice.getDid()) == null) {
                                    sendDeviceMapping();
                                    CommUtils.putPrefInt(adddevicewithbluetoochActivity.this, selectedDevice.getDid() + "_switch", 1);
                                }
                                String remoteId;
                                int shareId;
                                String suitState;
                                String bucketName;
                                String recordSwitch;
                                // When the reply carries data, the remote ID, share ID, suit
                                // state, bucket and record switch come from it. requireNonNull
                                // makes a missing shareId throw NullPointerException instead of
                                // reaching parseInt. With no data, empty strings and share ID 0
                                // are used.
                                if (data != null && !data.isEmpty()) {
                                    Log.i("aaaaa", "deviceId:" + data.get("deviceId") + "--shareid:" + data.get("shareId"));
                                    remoteId = data.get("deviceId");
                                    String shareIdText = data.get("shareId");
                                    Objects.requireNonNull(shareIdText);
                                    shareId = Integer.parseInt(shareIdText);
                                    suitState = data.get("suitState");
                                    bucketName = data.get("bucketName");
                                    recordSwitch = data.get("recordSwitch");
                                    // A host already listed under this ID is switched to an owned,
                                    // non-AP device in memory.
                                    HostDevBean host = HostFragment.findDevice(selectedDevice.getDid());
                                    if (host != null) {
                                        host.isShareDevice = false;
                                        host.isapmode = false;
                                    }
                                } else {
                                    remoteId = "";
                                    suitState = "";
                                    bucketName = "";
                                    recordSwitch = "";
                                    shareId = 0;
                                }
                                // Removes the share and access preferences kept under this device
                                // ID, so earlier share state does not carry over to the newly
                                // bound device.
                                CommUtils.removePref(adddevicewithbluetoochActivity.this, selectedDevice.getDid() + "_isShareDevice");
                                CommUtils.removePref(adddevicewithbluetoochActivity.this, selectedDevice.getDid() + "_access");
                                // dbId comes from the insert, so it is normally 0 or more and
                                // finishWithDelay waits 1000 ms. That adds to the 1500 ms above,
                                // about 2.5 s from the reply to finish().
                                finishWithDelay(dbId, selectedDevice.getDid(), "888888", CommUtils.generateIpcamName(), "03", remoteId, shareId, suitState, bucketName, recordSwitch);
                            }
                        }, 1500);
                    } else {
                        // setImageResource replaces the drawable, so the register spinner is
                        // stopped before it is swapped for the failure image.
                        Drawable drawable = registerIconView.getDrawable();
                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).stop();
                        }
                        registerIconView.setImageResource(R.mipmap.circle_btn_fail_off);
                        // Statuses -1, -2, -3, -4 and -6 each pass a matching string resource to
                        // IoCtrl.connect. -5 and -7 open a dialog instead. Any other status only
                        // shows the failure icon, and in every case the activity stays open.
                        if ("-1".equals(status)) {
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.user_not_exist));
                        } else if ("-2".equals(status)) {
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.invalid_parameters));
                        } else if ("-3".equals(status)) {
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.device_bind_failed));
                        } else if ("-4".equals(status)) {
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.device_only_delete));
                        } else if ("-5".equals(status)) {
                            // Status -5 (device already added) needs only an acknowledgement; the
                            // dialog just dismisses itself.
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(adddevicewithbluetoochActivity.this, getString(R.string.dialog_title_tip),
                                    getString(R.string.device_already_added), getString(R.string.dialog_got_it), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                        } else if ("-6".equals(status)) {
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.server_rejected_request));
                        } else if ("-7".equals(status)) {
                            // For -7 (login expired), P2P sessions are released before the dialog.
                            // Dismissing the dialog calls AppPrefs.requestLogout with mainHandler
                            // and 10000.
                            HostFragment.releaseP2pSessions();
                            final ConfirmDialog dialog = ConfirmDialog.getInstance();
                            dialog.show(adddevicewithbluetoochActivity.this, getString(R.string.dialog_title_tip),
                                    getString(R.string.login_expired), getString(R.string.dialog_got_it), new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            dialog.dismiss();
                                            AppPrefs.requestLogout(adddevicewithbluetoochActivity.this, mainHandler, 10000);
                                        }
                                    });
                        }
                    }
                } else {
                    // A null reply body is treated as a failure. Unlike the status failures above,
                    // it ends the whole flow through exitDeviceFlow.
                    Drawable drawable = registerIconView.getDrawable();
                    if (drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).stop();
                    }
                    registerIconView.setImageResource(R.mipmap.circle_btn_fail_off);
                    IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.bluetooth_add_failed));
                    exitDeviceFlow();
                }
            } else if (msg.what == 3) { // 设备映射的结果
                Object obj = msg.obj;
                if (obj != null) {
                    try {
                        // Mapping reply: on status "0", the returned mid is stored under
                        // "<did>_m". Parse errors are only printed, so a failed mapping never
                        // affects the add flow.
                        JSONObject json = new JSONObject(obj.toString());
                        if (json.has("status")) {
                            String status = json.getString("status");
                            if (status.length() > 0 && "0".equals(status)) {
                                String mid = json.getString("mid");
                                Log.i("aaaa", "mid:" + mid);
                                CommUtils.putPrefString(adddevicewithbluetoochActivity.this, selectedDevice.getDid() + "_m", mid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    private DeviceListAdapter deviceAdapter;
    private ListView deviceList;
    /**
     * Devices shown in the list, one per Bluetooth address. The scan icon clears it before a new
     * scan.
     */
    private List<BluetoochBean> scannedDevices = new ArrayList<>();
    /**
     * Set during service discovery and written in onDescriptorWrite once notifications are
     * enabled. If no characteristic matched, it stays null and the credentials are never sent.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private static final UUID serviceUuid = UUID.fromString("00002B11-0000-1000-8000-00805F9B34FB");
    private CircleProgressView progressView;
    /**
     * Filled from the launching intent's "ssid" and "pwd" extras in onCreate; they are null if the
     * extras are absent.
     */
    private String ssid = "", wifiPassword = "";
    /**
     * Reset to 0 by startConnectionTimer and set to stateReady when the GATT link connects. The
     * timeout handler reads it to decide whether the connect step failed.
     */
    private int gattStage = 0;// 0链接，1已经链接
    private final int stateStart = 1;
    /**
     * Created on the main thread, so the delayed scan start, the countdown ticks and the delayed
     * result all run there. onDestroy removes all of them.
     */
    private Handler mainHandler = new Handler();
    private int elapsedSeconds = 0;
    /**
     * The countdown runs elapsedSeconds from 0 up past this limit, and the label shows
     * timeoutSeconds minus elapsedSeconds.
     */
    private int timeoutSeconds = 90;// 秒
    //成功链接服务器
    private boolean deviceRegistered = false;
    /**
     * The list entry the user tapped. It holds the GATT handle from connectDevice and later the
     * device ID read from the success notification.
     */
    private BluetoochBean selectedDevice = null;

    /**
     * Stops scanning, asks the GATT link to disconnect and finishes without calling setResult, so
     * the caller receives the default cancelled result.
     */
    private void exitDeviceFlow()
    {
        stopDeviceScan();
        disconnectGatt();
        finish();
    }

    /**
     * Converts the byte array to hex string for debugging
     */
    private static String bytesToHex(byte[] bytes)
    {
        // Each byte becomes two uppercase hex digits and a space; negative bytes print unsigned.
        // For example, {8, 0, -1} gives "08 00 FF ".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    private void connectDevice(BluetoothDevice device)
    {
        // On Android 12 and later without BLUETOOTH_CONNECT, the method shows the denial message
        // and returns without connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                IoCtrl.connect(this, getString(R.string.permission_denial_bluetooth));
                return;
            }
        }

        // autoConnect is false, so this is a direct connection attempt. TRANSPORT_LE forces LE on
        // dual-mode devices. The handle is stored on selectedDevice so disconnectGatt and the
        // callbacks can compare against it.
        BluetoothGatt mGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        selectedDevice.setGatt(mGatt);
    }

    /**
     * These callbacks do not run on the main thread, so every view change is wrapped in
     * runOnUiThread. Each step starts the next: connected leads to the MTU request, the MTU result
     * to discovery, discovery to the CCCD write, and the CCCD write to the credentials write.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("aaaa", "STATE_CONNECTED status" + status + "--newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.permission_denial_bluetooth));
                        return;
                    }
                }
                // Service discovery waits for onMtuChanged. If the MTU change fails, discovery
                // never starts and the flow only ends when the countdown times out.
                gatt.requestMtu(256);
                Log.i("aaaa", "requestMtu(256)");
                gattStage = stateReady;
                runOnUiThread(() -> showConnectedState());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close releases the client. The stored handle is cleared only if it belongs to
                // the current device, so a late callback from an earlier connection does not wipe
                // a newer handle.
                gatt.close();
                if (selectedDevice != null && selectedDevice.getGatt() == gatt) {
                    selectedDevice.setGatt(null);
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After registration or cancel, a disconnect is expected, so the connect
                        // icon is left unchanged.
                        if (!deviceRegistered && connectIconView != null) {
                            connectIconView.setImageResource(R.mipmap.circle_btn_fail_off);// 暂停画面
                        }
                    }
                });
            }
        }

        // Marks step one as done and starts the spinner on step two (Wi-Fi configuration).
        private void showConnectedState()
        {
            connectIconView.setImageResource(R.mipmap.circle_btn_ok_off);
            configIconView.setImageResource(R.drawable.loading_animation);
            Drawable drawable = configIconView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // discoverServices is retried every 500 ms on this callback thread until it
                // returns true. An interrupt during the wait is rethrown as RuntimeException.
                boolean success = gatt.discoverServices();
                while (!success) {
                    Log.i("aaaa", "discoverServices failed");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    success = gatt.discoverServices();
                }
                Log.i("aaaa", "MTU successfully changed to: " + mtu);
            } else {
                Log.e("aaaa", "MTU change failed with status: " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.i("aaaa", "onServicesDiscovered status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each service is scanned separately. A later service with a matching
                // characteristic replaces commandCharacteristic, and every service that has a
                // notify characteristic gets its own CCCD write.
                for (BluetoothGattService gattService : gatt.getServices()) {

                    if (selectedDevice != null) {
                        if (selectedDevice.getGatt().equals(gatt)) {

                            // Received service, now find the writable command characteristic
                            BluetoothGattCharacteristic serviceCharacteristic = null;// notify
                            BluetoothGattCharacteristic writeCharacteristic = null;// write
                            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                                Log.i("aaaa", characteristic.getUuid().toString());
                                // A UUID containing "00002b11" in either case is taken as the
                                // write target. Among the other characteristics, the last one with
                                // the notify property becomes the notification source.
                                if (characteristic.getUuid().toString().contains("00002b11") || characteristic.getUuid().toString().contains("00002B11")) {
                                    Log.i("aaaa", "gatt.writeCharacteristic");
                                    writeCharacteristic = characteristic;
                                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    serviceCharacteristic = characteristic;
                                }
                            }

                            // 1. Enable notifications for the serviceCharacteristic.
                            if (serviceCharacteristic != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                }
                                // This enables delivery in the local stack only; the peripheral
                                // starts sending only after the CCCD write below.
                                gatt.setCharacteristicNotification(serviceCharacteristic, true);

                                // Write to the CCCD descriptor to enable the actual notification from the device.
                                BluetoothGattDescriptor descriptor = serviceCharacteristic.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // CCCD

                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                    }
                                    // If this write is never issued, because the descriptor is
                                    // missing or there is no notify characteristic,
                                    // onDescriptorWrite never runs and the credentials are never
                                    // sent.
                                    gatt.writeDescriptor(descriptor);
                                    Log.i("aaaa", "Writing CCCD descriptor to enable notification");
                                } else {
                                    Log.e("aaaa", "CCCD descriptor not found!");
                                }
                            }
                            // 2. Store the write characteristic for later use.
                            if (writeCharacteristic != null) {
                                commandCharacteristic = writeCharacteristic;
                                // We will send the command after we confirm notification is enabled.
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Frame layout used here: a short at offset 0, a result code at byte 4, and from
            // offset 5 up to 24 bytes of NUL-terminated device ID. Frames shorter than 5 bytes are
            // dropped.
            final byte[] data = characteristic.getValue();
            if (data == null || data.length < 5) {
                return;
            }
            Log.i("aaaa", "onCharacteristicChanged:" + bytesToHex(data));
            // Only frames whose leading short, as read by ByteUtils.readShort, equals 0x0008 are
            // handled; all others are ignored.
            if (ByteUtils.readShort(data, 0) == 0x0008) {
                byte id = data[4];
                // Result code 0x2 or 0x4 shows the Wi-Fi failure message and leaves the flow. Code
                // 0x0 marks configuration done and moves on to registration.
                if (id == 0x2 || id == 0x4) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            configIconView.setImageResource(R.mipmap.circle_btn_fail_off);
                            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.Wifi_Connection_failed));
                            exitDeviceFlow();
                        }
                    });

                } else if (id == 0x0) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Drawable drawable = configIconView.getDrawable();
                            if (drawable instanceof AnimationDrawable) {
                                ((AnimationDrawable) drawable).stop();
                            }
                            configIconView.setImageResource(R.mipmap.circle_btn_ok_off);
                            registerIconView.setImageResource(R.drawable.loading_animation);
                            Drawable drawable1 = registerIconView.getDrawable();
                            if (drawable1 instanceof AnimationDrawable) {
                                ((AnimationDrawable) drawable1).start();
                            }
                        }
                    });

                    // copyOfRange pads with zeros when the frame ends early. For example, a
                    // 12-byte frame yields bytes 5 to 11 followed by 17 zeros, and
                    // bytesToStringUntilNul stops at the first NUL.
                    String did = IoCtrl.bytesToStringUntilNul(Arrays.copyOfRange(data, 5, 5 + 24));
                    Log.i("aaaa", "config wifi bind device:" + did);
                    String pw = "888888";

                    // Matches an existing host by device ID, ignoring case. On a match, its
                    // password is set to the fixed value both in memory and in the database row
                    // hdb.id.
                    boolean bExist = false;
                    HostDevBean hdb = null;
                    for (HostDevBean temp : HostFragment.devices) {
                        if (did.equalsIgnoreCase(temp.did)) {
                            temp.pw = pw;
                            hdb = temp;
                            bExist = true;
                            DatabaseHelper.getInstance(adddevicewithbluetoochActivity.this).updateDevicePassword(hdb.pw, hdb.id);
                            break;
                        }
                    }
                    selectedDevice.setDid(did);
                    final String dev_name = CommUtils.generateIpcamName();
                    final String remoteId = "-1";
                    // With remoteId fixed at "-1", an existing host skips the server add unless it
                    // is a share device or an AP-mode host whose remoteId is "-1". For example, an
                    // AP host with remoteId "57" takes the local path, while one with "-1" is
                    // posted to the server.
                    if (bExist) { // 已经存在且不是分享设备（或不是未绑定的AP设备），就直接返回结果

                        Log.i("aaaa,", "duplicated device");

                        if (!hdb.isShareDevice && (!hdb.isapmode || !hdb.remoteId.equals(remoteId))) {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    registerIconView.setImageResource(R.mipmap.circle_btn_ok_off);
                                    IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.add_device_ok));
                                }
                            });
                            // Set here on the GATT thread. registerExistingDevice posts the
                            // password update with code 2, and finishWithDelay receives id -1, so
                            // it waits 1500 ms.
                            deviceRegistered = true;
                            registerExistingDevice(hdb);
                            finishWithDelay(-1, hdb.did, hdb.pw, hdb.name, hdb.dev_type, hdb.remoteId, hdb.shareDeviceId, hdb.cloudstatus, hdb.bucketName, String.valueOf(hdb.cloudswitch));
                        } else {
                            // The password is URL-decoded and then encrypted along with the device
                            // ID. The reply reaches resultHandler with code 1, which finishes the
                            // registration there.
                            String strUtf8Pwd = CommUtils.urlDecode(pw);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("utoken", AppPrefs.getPref(adddevicewithbluetoochActivity.this, "token"));
                            params.put("did", AesUtils.encryptSecondary(did));
                            params.put("name", dev_name);
                            params.put("pwd", AesUtils.encryptSecondary(strUtf8Pwd));
                            params.put("type", "03");
                            params.put("brand", "1");
                            Map<String, String> urlPath = new HashMap<String, String>();
                            urlPath.put("url", ServerUrls.addDeviceUrl);// 添加时的连接
                            new HttpPostTask(resultHandler, 1).execute(urlPath, params);

                        }
                    } else {
                        String strUtf8Pwd = CommUtils.urlDecode(pw);// ipcam的就把默认密码固定成888888
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("utoken", AppPrefs.getPref(adddevicewithbluetoochActivity.this, "token"));
                        params.put("did", AesUtils.encryptSecondary(did));
                        params.put("name", dev_name);
                        params.put("pwd", AesUtils.encryptSecondary(strUtf8Pwd));
                        params.put("type", "03");
                        params.put("brand", "1");
                        Map<String, String> urlPath = new HashMap<String, String>();
                        urlPath.put("url", ServerUrls.addDeviceUrl);// 添加时的连接
                        new HttpPostTask(resultHandler, 1).execute(urlPath, params);

                    }
                } else if (id == 0x4) {
                    disconnectGatt();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The credentials are sent only after the CCCD write succeeds, so the device's result
            // notification cannot be missed. A failed status only logs, and the flow then waits
            // for the countdown.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("aaaa", "Successfully enabled notification via CCCD.");

                // NOW it's safe to send the initial command.
                if (commandCharacteristic != null) {
                    // Builds the credentials frame from fixed header values plus ssid and
                    // wifiPassword. It is written once; nothing retries if writeCharacteristic
                    // returns false.
                    byte[] commandValue = IoCtrl.NameBytes136.encode((short) 0x000F,
                            (short) 0x84, 30, ssid, wifiPassword);
                    commandCharacteristic.setValue(commandValue);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    gatt.writeCharacteristic(commandCharacteristic);
                    Log.i("aaaa", "Trigger command sent after notification enabled.");
                }
            } else {
                Log.e("aaaa", "Failed to write CCCD descriptor: " + status);
            }
        }

    };

    private void initToolbar()
    {
        // The title is cleared on the toolbar and shown in the separate tvTitle view instead. Back
        // navigation runs exitDeviceFlow, so the scan and GATT link are stopped before finishing.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.select_dev);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDeviceFlow();
            }
        });
    }

    private void initBluetoothAdapter()
    {
        Log.i("aaaa", "initializeBluetoothAdapter");
        // With no adapter, only the denial message is shown and scanning never starts. With
        // Bluetooth off, the enable request uses request code 1, which onActivityResult matches.
        // With Bluetooth on, scanning starts at once.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check if the device supports Bluetooth
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.permission_denial_bluetooth));
        } else if (!bluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled, ask the user
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // On Android 12 and later without BLUETOOTH_CONNECT, the method returns silently,
            // without asking to enable Bluetooth and without scanning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startActivityForResult(enableBtIntent, 1);
        } else {
            startDeviceScan();
        }
    }

    private void returnResult(long deviceId, String did, String aoName, String pwd, String dev_code, String remoteId, int shareId, String cloudState, String bucketName, String isOpen)
    {
        // Packs the device details into result extras. "cloudswitch" carries the record switch and
        // "suitState" the cloud state.
        Bundle bundle = new Bundle();
        bundle.putLong("db_id", deviceId);
        bundle.putString("did", did);
        bundle.putString("dev_name", aoName);
        bundle.putString("dev_pwd", pwd);
        bundle.putString("type", dev_code);
        bundle.putString("remoteid", remoteId);
        bundle.putInt("shareId", shareId);
        bundle.putString("suitState", cloudState);
        bundle.putString("bucketName", bucketName);
        bundle.putString("cloudswitch", isOpen);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // setResult has to come before finish() so the caller receives RESULT_OK with these
        // extras.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void finishWithDelay(long deviceId, String did, String pwd, String aoName, String dev_code, String remoteId, int shareId, String cloudState, String bucketName, String isOpen)
    {
        Log.i("aaaa", "ble--->>>Result");
        // The scan is stopped and the link disconnected before the delay. deviceRegistered is
        // already true on both callers' paths, so the disconnect callback leaves the icons as they
        // are.
        stopDeviceScan();
        disconnectGatt();
        // A negative id marks an already-known device and waits 1500 ms; a database row id waits
        // 1000 ms. For example, -1 gives 1500 and 42 gives 1000.
        mainHandler.postDelayed(() -> returnResult(deviceId, did, aoName, pwd, dev_code, remoteId, shareId, cloudState, bucketName, isOpen), deviceId < 0L ? 1500 : 1000);
    }

    private void sendDeviceMapping()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pkgname", getPackageName());
        String token = CommUtils.getPrefString(this, "gcm_token", "");
        params.put("token", token);
        String os = CommUtils.getPrefString(this, "os", "");
        // The mapping is posted only when both the "gcm_token" and "os" preferences are non-empty;
        // otherwise no request is made. The reply comes back to resultHandler as code 3.
        if (token.length() > 0 && os.length() > 0) {
            Log.i("aaaa", "mapping os:" + os);
            params.put("pkgname", getPackageName());
            params.put("token", token);
            params.put("os", os);
            params.put("did", selectedDevice.getDid());
            params.put("lang", DateUtils.getLanguageCode(this));
            params.put("imei", AppPrefs.getImei(this));
            params.put("devtype", "03");

            Log.i("aaaa", "os:" + os + "--did:" + selectedDevice.getDid());

            Map<String, String> urlPath = new HashMap<String, String>();
            urlPath.put("url", ServerUrls.mappingUrl);// 设备映射
            new HttpPostTask(resultHandler, 3).execute(urlPath, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Wires the views, reads the intent extras and builds the list adapter.
        // initBluetoothAdapter runs last because scan results call deviceAdapter.setDevices.
        setContentView(R.layout.activity_bleadddevice);
        initToolbar();
        scanIconView = (ImageView) findViewById(R.id.ivScan);// 扫描
        scanIconView.setOnClickListener(this);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlayView);
        overlayLayout.setOnClickListener(this);
        cancelView = (TextView) findViewById(R.id.tvCancel);
        cancelView.setOnClickListener(this);
        connectIconView = (ImageView) findViewById(R.id.ivcircleImage1);// 第一步
        configIconView = (ImageView) findViewById(R.id.ivcircleImage2);//第二步
        registerIconView = (ImageView) findViewById(R.id.ivcircleImage3);//第三步
        progressView = (CircleProgressView) findViewById(R.id.progress);
        loadingIconView = (ImageView) findViewById(R.id.ivLoading);
        // Starts the loading drawable only if the layout gave the view an AnimationDrawable.
        Drawable drawable = loadingIconView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
        //list
        deviceList = (ListView) findViewById(R.id.resultProductListView);

        //bundle
        ssid = getIntent().getStringExtra("ssid");
        wifiPassword = getIntent().getStringExtra("pwd");
        deviceAdapter = new DeviceListAdapter(this, scannedDevices)
        {
            @Override
            protected void onDeviceSelected(BluetoochBean deviceItem)
            {
                // selectedDevice must be set before connectDevice, which stores the GATT handle on
                // it. The countdown overlay then starts whether or not the connect call went
                // ahead.
                selectedDevice = deviceItem;
                connectDevice(deviceItem.getDevice());
                startConnectionTimer();
            }

            @Override
            protected void onItemSelected(DeviceItem deviceItem)
            {
            }
        };
        deviceList.setAdapter(deviceAdapter);
        initBluetoothAdapter();
    }

    @Override
    protected void onDestroy()
    {
        // Drops the pending scan start, the countdown ticks and any delayed result, so none of
        // them runs after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (scanCallback != null) {
            stopDeviceScan();
        }
        disconnectGatt();
        super.onDestroy();
    }

    // This handles the result from the dialog asking to enable Bluetooth
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the enable-Bluetooth request in initBluetoothAdapter. Declining
        // finishes the activity.
        if (requestCode == 1) { // REQUEST_ENABLE_BT
            if (resultCode == RESULT_OK) {
                // Bluetooth was enabled by the user, so start scanning.
                startDeviceScan();
            } else {
                // User declined to enable Bluetooth.
                finish();
            }
        }
    }

    private void startDeviceScan()
    {
        Log.i("aaaa", "startDeviceScan");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            scannedDevices = new ArrayList<>();
            // On Android 12 and later without BLUETOOTH_SCAN, the method shows the denial message
            // and no scan callback is created.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                IoCtrl.connect(this, getString(R.string.permission_denial_bluetooth));
                return;
            }
        }
        // Create the callback for scan results
        scanCallback = new ScanCallback()
        {


            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                super.onBatchScanResults(results);

                for (ScanResult result : results) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            // Inside a batch, a missing connect permission abandons the rest of
                            // that batch, not just one result.
                            return;
                        }
                    }
                    String name = result.getDevice().getName();
                    // Only names starting with tortarix and containing an underscore are listed.
                    if (name != null && name.startsWith("tortarix") && name.contains("_")) { // 名成必须发现固定的名字
                        boolean exist = false;
                        for (BluetoochBean dItem : scannedDevices) {
                            if (dItem.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            Log.i("aaaa", "BluetoothDevice name:" + name);
                            BluetoochBean bti = new BluetoochBean(name, result.getDevice());
                            scannedDevices.add(bti);
                            deviceAdapter.setDevices(scannedDevices);
                        }
                    }
                    Log.d("aaaa", "Device found: " + result.getDevice().getName() + ", Address: " + result.getDevice().getAddress());
                }
            }


            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                super.onScanResult(callbackType, result);
                if (result != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(adddevicewithbluetoochActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    String name = result.getDevice().getName();
                    String addr = result.getDevice().getAddress();
                    if (name != null && name.startsWith("tortarix") && name.contains("_")) { // 名成必须发现固定的名字
                        Log.i("aaaa", "BluetoothDevice name:" + name + "--addr:" + addr);
                        boolean exist = false;
                        for (BluetoochBean dItem : scannedDevices) {
                            if (dItem.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            Log.i("aaaa", "BluetoothDevice name:" + name);
                            BluetoochBean bti = new BluetoochBean(name, result.getDevice());
                            scannedDevices.add(bti);
                            deviceAdapter.setDevices(scannedDevices);
                        }
                    }
                }

            }

            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);
                // Handle the failure
                Log.e("aaaa", "Scan failed with error code: " + errorCode);
            }
        };
        // The scan starts 2800 ms later, and only if scanCallback is still set, so a
        // stopDeviceScan in between cancels it. A null filter list means every device is reported
        // and the callbacks do the name filtering.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (scanCallback == null) {
                    return;
                }
                // Start scanning
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build();

                bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);
                Log.i("aaaa", "BluetoothLeScanner startScan called");
            }
        }, 2800);
        // A countdown dialog is shown while the delayed scan start is pending.
        new CountdownProgressDialog(this, getString(R.string.loading_data), false, 3).show();
    }

    /**
     * Posts the encrypted device ID and password to the edit-password endpoint with code 2, for a
     * device that was already in the local list.
     */
    private void registerExistingDevice(HostDevBean hdb)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("utoken", AppPrefs.getPref(this, "token"));
        params.put("did", AesUtils.encryptSecondary(hdb.did));
        params.put("pwd", AesUtils.encryptSecondary(hdb.pw));
        Map<String, String> urlPath = new HashMap<String, String>();
        urlPath.put("url", ServerUrls.editDevPwdUrl);
        new HttpPostTask(resultHandler, 2).execute(urlPath, params);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes the activity first, and exitDeviceFlow then stops the scan
        // and GATT link.
        super.onBackPressed();
        exitDeviceFlow();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.ivScan:
                // Rescan clears the list, stops any running scan and starts again, including the
                // 2800 ms delayed start.
                scannedDevices.clear();
                deviceAdapter.setDevices(scannedDevices);
                if (scanCallback != null) {
                    stopDeviceScan();
                }
                startDeviceScan();
                break;
            case R.id.tvCancel:
                // Cancel hides the overlay. Setting deviceRegistered stops the countdown at its
                // next tick without the timeout message.
                overlayLayout.setVisibility(View.GONE);
                deviceRegistered = true;
                //停止 ble 数据发送
                disconnectGatt();
                break;
        }
    }

    private void stopDeviceScan()
    {
        // On Android 12 and later without BLUETOOTH_SCAN, nothing is stopped and scanCallback
        // keeps its value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        try {
            // The NullPointerException catch covers a null adapter and a null LE scanner, since
            // getBluetoothLeScanner returns null while Bluetooth is off. scanCallback is cleared
            // only after stopScan succeeds.
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            scanCallback = null;
            Log.i("aaaa", "stopDeviceScan");
        } catch (NullPointerException npe) {
            Log.e("aaaa", "stopDeviceScan err:" + npe);
        }
    }

    private void startConnectionTimer()
    {
        // Resets the shared flow state for a fresh attempt. Step one gets a spinner and steps two
        // and three are blanked with a plain colour.
        gattStage = 0;
        elapsedSeconds = 0;
        deviceRegistered = false;

        overlayLayout.setVisibility(View.VISIBLE);

        connectIconView.setImageResource(R.drawable.loading_animation);
        Drawable drawable = connectIconView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
        configIconView.setImageResource(R.color.white);
        registerIconView.setImageResource(R.color.white);
        // Start the repeating timer using Handler
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // This block runs every second
                progressView.setProgress(elapsedSeconds);
                // A tick runs every 1000 ms starting at delay 0. At elapsedSeconds 0 the label
                // reads "90" and at 90 it reads "0"; the tick at 91, or any tick after
                // deviceRegistered is set, stops the timer and calls showTimeout.
                if (elapsedSeconds <= timeoutSeconds && !deviceRegistered) {
                    progressView.setLabelText("" + (timeoutSeconds - elapsedSeconds));
                    // Reschedule the Runnable for the next execution
                    mainHandler.postDelayed(this, 1000);
                } else {
                    // 取消定时器
                    mainHandler.removeCallbacks(this);
                    // This already runs on the main looper, so runOnUiThread calls showTimeout
                    // directly.
                    runOnUiThread(() -> showTimeout());
                }
                elapsedSeconds = elapsedSeconds + 1;
            }

            private void showTimeout()
            {
                // The timeout message appears only when neither a server reply nor a cancel has
                // set deviceRegistered, and only while the activity is still alive.
                if (!deviceRegistered) {
                    // The process timed out. Show an error.
                    if (!isDestroyed()) {
                        IoCtrl.connect(adddevicewithbluetoochActivity.this, getString(R.string.device_add_timeout));
                    }
                    // The connect icon becomes the failure image only if the link never came up
                    // (gattStage 0) and its spinner is still running.
                    if (gattStage == 0) {// 表示在等待数据状态才修改图片
                        if (connectIconView != null && connectIconView.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) connectIconView.getDrawable()).isRunning()) {
                            if (connectIconView.getDrawable() != null) {
                                ((AnimationDrawable) connectIconView.getDrawable()).stop();
                            }
                            connectIconView.setImageResource(R.mipmap.circle_btn_fail_off);// 暂停画面
                        }
                    }
                }
                Log.i("aaaa", "timer ended");

            }
        }, 0);
    }

    /**
     * Only requests the disconnect. The GATT client is closed later, in onConnectionStateChange
     * when STATE_DISCONNECTED arrives. On Android 12 and later without BLUETOOTH_CONNECT, nothing
     * is done.
     */
    public void disconnectGatt()
    {
        if (selectedDevice != null) {
            if (selectedDevice.getGatt() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    selectedDevice.getGatt().disconnect();
                    Log.i("aaaa", "ble disconnect");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    selectedDevice.getGatt().disconnect();
                    Log.i("aaaa", "ble disconnect");
                }

            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
