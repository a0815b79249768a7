/*
 * Collects the Wi-Fi name and password a camera should join, then hands them to the next pairing
 * step. onStart and onResume check the fine-location permission and refill the SSID field from the
 * phone's current connection. The next button validates the SSID, stores the credential and runs
 * an HTTP HEAD probe; proceedWithAdd then opens either the Bluetooth pairing screen (from_index 1)
 * or the QR code screen with the credentials packed into a token. Permission denials are counted
 * in preferences under "locationPermission" and "nearbyDevicePermission", and those counts decide
 * which dialog or tip appears next. Child screens started with request codes 2 and 3 return
 * RESULT_OK, which is passed back to this activity's caller before it finishes.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.ui.TipDialog;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;
import app.util.PermissionUtils;

public class WifiConfigOne extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView modeTextView;
    private TextView wifiSettingsView;
    private TextView locationSettingsView;
    private TextView bandTextView;

    private EditText passwordEdit;
    private EditText ssidEdit;
    private Button nextButton;
    private LinearLayout locationTipLayout;
    /**
     * Read from the "from_index" extra in onCreate. The value 1 selects the Bluetooth path in
     * proceedWithAdd and the smart-config hint text; any other value, including the default 0,
     * selects the QR code path.
     */
    private int fromIndex;
    /**
     * Read from the "_did" extra in onCreate and forwarded to ScanQRCodeActivity on the QR path.
     */
    private String did;


    /**
     * Starts as true and is overwritten by getCurrentSsid when a connection is present; it drives
     * the band label shown in bandTextView.
     */
    private boolean is24GHz=true;


    /**
     * The id that message 1 on uiHandler puts into the AddHostActivity bundle.
     */
    private  String deviceId;

    private CountdownProgressDialog waitingDialog;

    private CountdownProgressDialog progressDialog = null;
    /**
     * Runs on the main looper, so message handling can touch views and start activities. Message 0
     * passes the 5 GHz not-supported text to IoCtrl.connect; message 1 opens AddHostActivity with
     * request code 2, whose RESULT_OK onActivityResult forwards to the caller.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any waiting dialog is closed before each message is handled, whatever its code.
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            switch (msg.what) {
                case 0:
                    IoCtrl.connect(WifiConfigOne.this,getString(R.string.not_support_5_GHZ_ap));
                    break;
                case 1:
                    Intent intent = new Intent(WifiConfigOne.this, AddHostActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", deviceId);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Requests fine location with code 200 only when it is still missing; the result then arrives
     * in onRequestPermissionsResult, which fills the SSID or counts the denial.
     */
    private void onLocationRationaleConfirm(TipDialog tipDialog, View view) {
        List<String> permissionsRequired = new ArrayList<>();
        addMissingPermission(permissionsRequired, Manifest.permission.ACCESS_FINE_LOCATION);

        if (!permissionsRequired.isEmpty()) {
            ActivityCompat.requestPermissions(WifiConfigOne.this, permissionsRequired.toArray(new String[permissionsRequired.size()]), 200);
        }


        tipDialog.dismiss();
    }
    /**
     * Returns true and appends the permission only when it is not granted, so the list ends up
     * holding just the permissions that still need a request.
     */
    private boolean addMissingPermission(List<String> permissionList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
            return true;
        }
        return false;
    }
    private void onLocationRationaleCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.wifi_config_location_nodes));
        tipDialog.dismiss();
    }
    private void showLocationTip() {
        locationTipLayout.setVisibility(View.VISIBLE);
    }

    private void onWifiSettingsConfirm(TipDialog tipDialog, View view) {
        PermissionUtils.openLocationSettings(this);
        tipDialog.dismiss();
    }

    private void onWifiSettingsCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.tip_location_open));
        tipDialog.dismiss();
    }

    private void onWifiLinkConfirm(TipDialog tipDialog, View view) {
        PermissionUtils.openLocationSettings(this);
        tipDialog.dismiss();
    }

    private void onWifiLinkCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.tip_location_open));
        tipDialog.dismiss();
    }
    private void onAppSettingsConfirm(TipDialog tipDialog, View view) {
        PermissionUtils.openPermissionSettings(this);
        tipDialog.dismiss();
    }
    /**
     * Request code 100 routes the answer to the Bluetooth branch of onRequestPermissionsResult,
     * which opens Bluetooth pairing once the permission is granted.
     */
    private void onLegacyLocationConfirm(TipDialog tipDialog, View view) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        tipDialog.dismiss();
    }

    private void onLegacyLocationCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.wifi_config_location_nodes));
        tipDialog.dismiss();
    }
    /**
     * Both nearby-device permissions go in one request, but onRequestPermissionsResult looks only
     * at grantResults[0], the result for BLUETOOTH_SCAN.
     */
    private void onNearbyPermissionConfirm(TipDialog tipDialog, View view) {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
        }, 100);
        tipDialog.dismiss();
    }

    private void onNearbyDeniedCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.nearby_permission_denied_tip));
        tipDialog.dismiss();
    }
    private void onNearbyRationaleCancel(TipDialog tipDialog, View view) {
        IoCtrl.connect(this, getString(R.string.nearby_permission_denied_tip));
        tipDialog.dismiss();
    }

    private void onToolbarNavigate(View view) {
        closeActivity();
    }
    private void showNoWifiToast() {
        IoCtrl.connect(this, getString(R.string.not_wifi_tip));
    }
    private void closeActivity() {
        finish();
    }

    /**
     * Returns true when either the live connection or a scan result with the same SSID lies
     * strictly between 2400 and 2500 MHz. For example, 2412 gives true at once, while 5180 falls
     * through to the scan check.
     */
    public boolean isSsidOn24GHz(WifiManager wifiManager, WifiInfo wifiInfo, String ssid) {
        if (wifiInfo != null) {
            int frequency = wifiInfo.getFrequency();
            if (frequency > 2400 && frequency < 2500) {
                return true;
            }
        }

        // Scan results need fine location. Without that permission the method cannot check and
        // returns true, so the band is reported as 2.4 GHz.
        if (ContextCompat.checkSelfPermission(WifiConfigOne.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // startScan does not wait for the scan to finish, so getScanResults returns whatever
            // results the system has at that moment.
            wifiManager.startScan();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult result : scanResults) {
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    int frequency = result.frequency;
                    if (frequency > 2400 && frequency < 2500) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }
    /**
     * Codes 2 (AddHostActivity) and 3 (Bluetooth or QR pairing) pass a RESULT_OK and its data back
     * to this screen's caller and close it. Code 1 does nothing, and the Wi-Fi settings screen
     * started with 200 is not handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }else  if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
            }
        }else if (requestCode==3) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any view other than the next button is either the location-notice link, which opens this
        // app's permission settings, or the Wi-Fi settings link.
        if (id != R.id.btn_next_step) {
            if (id == R.id.tv_open_location_at_android10) {
                PermissionUtils.openPermissionSettings(this);
            } else if (id == R.id.tv_connect_wifi_settings) {
                // The Wi-Fi settings screen opens only while location services are on; otherwise a
                // dialog offers to open the location settings.
                if (!PermissionUtils.isLocationEnabled(this)) {
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(this,
                            getText(R.string.tip).toString(),
                            getString(R.string.tip_location_open),
                            getText(R.string.cancel).toString(),
                            getText(R.string.go_setting).toString(),
                            v -> onWifiLinkCancel(tipDialog, v),
                            v -> onWifiLinkConfirm(tipDialog, v));
                } else {
                    Intent onWifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(onWifiIntent, 200);
                }
            }
        } else {

            // True only when the location rationale dialog was just shown; the flow stops there
            // and resumes on the next tap after the user answers.
            if (checkLocationPermission()) {
                return;
            }
            if (!PermissionUtils.isLocationEnabled(this)) {
                TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(this,
                        getText(R.string.tip).toString(),
                        getString(R.string.tip_location_open),
                        getText(R.string.cancel).toString(),
                        getText(R.string.go_setting).toString(),
                        v -> onWifiSettingsCancel(tipDialog, v),
                        v -> onWifiSettingsConfirm(tipDialog, v));
                return;

            }
            // An empty SSID means no connection was read, so the user is sent to the Wi-Fi
            // settings instead. The SSID is refilled in onResume on return.
            if (ssidEdit.length() == 0) {
                Intent onWifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(onWifiIntent, 200);
            } else if (ssidEdit.length() > 32) {
                IoCtrl.connect(this, getString(R.string.wifi_name_length_tip));
            } else if (ssidEdit.getText().toString().contains("allcam-")) {
                IoCtrl.connect(this, getString(R.string.can_not_donot_select_this_an_wifi_ap));
            } else {
                // A password is saved only when it is not empty, keyed by the SSID, so onResume
                // can refill it later for the same network.
                if (!(passwordEdit.length() <= 0)) {
                    AppPrefs.saveWifiCredential(this, ssidEdit.getText().toString(), passwordEdit.getText().toString());
                }

                // Shown before the probe starts and dismissed in notifyResult when the probe
                // reports back.
                progressDialog = new CountdownProgressDialog(this, getString(R.string.connect_wifi), true, 10);
                progressDialog.show();
                // checkInternetAccess already delivers its callback on the UI thread; onResult
                // posts notifyResult to the UI thread once more before it runs.
                checkInternetAccess(new ResultCallback() {
                    private void notifyResult(boolean result) {
                        if (progressDialog!=null){
                            progressDialog.dismiss();
                        }
                        if (!result ){
                            showNoWifiToast();
                        }
                        // proceedWithAdd runs whether the probe succeeded or failed; a failed
                        // probe only adds the no-Wi-Fi message first.
                        proceedWithAdd();
                    }

                    @Override
                    public void onResult(boolean result) {
                        runOnUiThread(() -> notifyResult(result));
                    }
                });


            }
        }
    }
    /**
     * Passes the raw SSID and password as extras and uses request code 3, so a RESULT_OK from the
     * pairing screen closes this activity as well.
     */
    private void openBluetoothConfig() {
        Intent onScanIntent = new Intent(this, adddevicewithbluetoochActivity.class);
        onScanIntent.putExtra("ssid", ssidEdit.getText().toString());
        onScanIntent.putExtra("pwd", passwordEdit.getText().toString());
        startActivityForResult(onScanIntent, 3);
    }

    /**
     * On Android 12 and later both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; earlier
     * versions require only fine location.
     */
    private boolean hasBluetoothPermissions() {
        int scanPermission = -1;
        int connectPermission = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            scanPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            return connectPermission == PackageManager.PERMISSION_GRANTED &&
                    scanPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            connectPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            return connectPermission == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * From_index 1 goes to Bluetooth pairing once its permissions are in place; any other value
     * builds the QR token and opens ScanQRCodeActivity.
     */
    private void proceedWithAdd() {
        if (fromIndex == 1) {
            if (!hasBluetoothPermissions()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Counter below 1: nothing has been denied yet, so the system permission
                    // request is offered. Counter 1 or more: a denial was recorded, so the confirm
                    // button opens the app settings instead.
                    if (CommUtils.getPrefInt(this, "nearbyDevicePermission") < 1) {
                        TipDialog tipDialog = new TipDialog();
                        tipDialog.showMessage(this,
                                getText(R.string.tip).toString(),
                                getString(R.string.request_permission_tip),
                                getText(R.string.cancel).toString(),
                                getText(R.string.open).toString(),
                                v -> onNearbyDeniedCancel(tipDialog, v),
                                v -> onNearbyPermissionConfirm(tipDialog, v));
                    }else {
                        TipDialog tipDialog = new TipDialog();
                        tipDialog.showMessage(this,
                                getText(R.string.tip).toString(),
                                getString(R.string.request_permission_tip),
                                getText(R.string.cancel).toString(),
                                getText(R.string.ble_setting_text).toString(),
                                v -> onNearbyRationaleCancel(tipDialog, v),
                                v -> onAppSettingsConfirm(tipDialog, v));
                    }

                } else {
                    TipDialog tipDialog = new TipDialog();
                    tipDialog.showMessage(this,
                            getText(R.string.tip).toString(),
                            getString(R.string.tip_permission_location),
                            getText(R.string.cancel).toString(),
                            getText(R.string.open).toString(),
                            v -> onLegacyLocationCancel(tipDialog, v),
                            v -> onLegacyLocationConfirm(tipDialog, v));
                }
            } else {
                // Having the permissions clears the nearby denial counter, so a later denial
                // starts counting from zero again.
                CommUtils.putPrefInt(this, "nearbyDevicePermission", 0);
                openBluetoothConfig();
            }
        } else {
            Log.i("aaaa","devid checksum:"+"");
            // Token format is "S" + SSID + newline + password. For example, SSID "Home" and
            // password "abc" give "SHome\nabc". A newline inside either value would make the split
            // point ambiguous.
            String tokenStr = "S" + ssidEdit.getText().toString() + "\n" + passwordEdit.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putString("SSID_PWD", tokenStr);
            bundle.putString("_did",did);
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 3);

        }
    }

    /**
     * Returns true only when it shows the rationale dialog, which tells onClick to stop. With
     * permission granted, or after more than one recorded denial, it returns false and the flow
     * goes on.
     */
    private boolean checkLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            int deniedCount = CommUtils.getPrefInt(this, "locationPermission");

            // A count of 2 or more means the user has refused twice, so instead of a dialog the
            // notice layout links to the app's permission settings.
            if (deniedCount > 1) {
                locationTipLayout.setVisibility(View.VISIBLE);
                return false;
            } else {
                locationTipLayout.setVisibility(View.GONE);

                TipDialog tipDialog = new TipDialog();
                tipDialog.showMessage(this,
                        getText(R.string.tip).toString(),
                        getString(R.string.tip_permission_location),
                        getText(R.string.cancel).toString(),
                        getText(R.string.open).toString(),
                        v -> onLocationRationaleCancel(tipDialog, v),
                        v -> onLocationRationaleConfirm(tipDialog, v));
                return true;
            }
        } else {
            locationTipLayout.setVisibility(View.GONE);
        }
        return false;
    }
    /**
     * Must run after setContentView because it looks up the toolbar views in the inflated layout.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        titleView = (TextView) findViewById(R.id.tv_toolbar_subtitle);
        titleView.setText(R.string.txt_add_device);
        toolbar.setNavigationOnClickListener(this::onToolbarNavigate);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initToolbar();
        // Read before the hint text is chosen below, since that choice depends on it.
        fromIndex = getIntent().getIntExtra("from_index", 0);
        wifiSettingsView = findViewById(R.id.tv_connect_wifi_settings);
        wifiSettingsView.setOnClickListener(this);
        passwordEdit = findViewById(R.id.et_wifi_password);
        ssidEdit = findViewById(R.id.et_wifi_name);
        nextButton = findViewById(R.id.btn_next_step);
        nextButton.setOnClickListener(this);
        modeTextView = findViewById(R.id.tv_wifi_config_hint);
        locationTipLayout = findViewById(R.id.layout_location_notice);
        locationSettingsView = findViewById(R.id.tv_open_location_at_android10);
        locationSettingsView.setOnClickListener(this);
        bandTextView=findViewById(R.id.tv_wif_6g);

        if (fromIndex == 1) {
            modeTextView.setText(getString(R.string.wifi_smartconfig));
        } else {
            modeTextView.setText(getString(R.string.soundconfig));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            did = extras.getString("_did");
        }

    }
    /**
     * Called once with the probe result: true when the HEAD request returned a 2xx status, false
     * on any failure or other status.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
    /**
     * Sends one asynchronous HEAD request with 10-second connect, read and write timeouts and no
     * retry. Both outcomes report back on the UI thread.
     */
    private void checkInternetAccess(final ResultCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        String urlStr="https://www.apple.com";
        String language = DateUtils.getLanguageCode(this);
        // A language code of "ch" switches the probe to the alternative host.
        if ("ch".equals(language)) {
            urlStr="https://www.baidu.com";
        }
        // The system property "ipcam.probe", when set, replaces whichever URL was chosen above.
        urlStr = System.getProperty("ipcam.probe", urlStr);
        Request request = new Request.Builder()
                .url(urlStr)
                .head()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(() -> callback.onResult(false));
            }

            @Override
            public void onResponse(Call call, Response response) {

                // Only 2xx statuses count as internet access; closing the response releases the
                // connection before the result is posted.
                boolean hasInternet = response.isSuccessful();
                response.close();
                runOnUiThread(() -> callback.onResult(hasInternet));
            }
        });
    }
    /**
     * Tries up to three sources in turn: WifiInfo.getSSID, then the Wi-Fi NetworkInfo extra info
     * when that name is null or "<unknown ssid>", then the saved network whose id matches the
     * current one. It strips surrounding quotes, so "\"Home\"" becomes "Home", and updates the
     * band label.
     */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiName = null;
        wifiManager.startScan();
        if (wifiInfo != null) {
            wifiName = wifiInfo.getSSID();
            if (wifiName == null) {
                ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo myNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiName = myNetworkInfo.getExtraInfo();
            } else {
                if (wifiName.equals("<unknown ssid>")) {
                    ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo myNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiName = myNetworkInfo.getExtraInfo();
                }
            }

            // This fallback returns straight from inside the permission check. That path skips the
            // band update and, when no saved network matches, returns null rather than "".
            if (wifiName == null || wifiName.isEmpty()) {
                int networkId = wifiInfo.getNetworkId();

                if (ContextCompat.checkSelfPermission(WifiConfigOne.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null && !configuredNetworks.isEmpty()) {

                        for (WifiConfiguration i : configuredNetworks) {
                            if (i.networkId == networkId) {
                                wifiName = i.SSID;
                                break;
                            }
                        }
                    }
                    // The name taken from the saved networks is returned without its surrounding quotes
                    if (wifiName != null && wifiName.startsWith("\"")) {
                        wifiName = wifiName.substring(1, wifiName.length());
                    }
                    if (wifiName != null && wifiName.endsWith("\"")) {
                        wifiName = wifiName.substring(0, wifiName.length() - 1);
                    }
                    return wifiName;
                }
            }

            // Android reports SSIDs wrapped in double quotes; they are removed so the name matches
            // scan results and the saved-password key.
            if (wifiName != null && wifiName.startsWith("\"")) {
                wifiName = wifiName.substring(1, wifiName.length());
            }
            if (wifiName != null && wifiName.endsWith("\"")) {
                wifiName = wifiName.substring(0, wifiName.length() - 1);
            }
            // The band check runs on the unquoted name, because ScanResult.SSID carries no quotes.
            is24GHz=isSsidOn24GHz(wifiManager,wifiInfo,wifiName);
            if (is24GHz) {
                bandTextView.setText("2.4GHZ");
            } else {
                bandTextView.setText("5GHZ");
            }
        }
        // Keeps callers from receiving null when no connection was found, except on the early
        // return above.
        if (wifiName == null) {
            wifiName = "";
        }
        Log.i("aaaa", "wifissid："  + wifiName);
        return wifiName;
    }
    /**
     * Cancels and then commits any pending autofill session as the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager autofill = getSystemService(AutofillManager.class);
            if (autofill != null) {
                autofill.cancel();
                autofill.commit();
            }
        }
    }
    /**
     * Back finishes the activity, and the event is still handed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                closeActivity();
                break;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as when the request is interrupted, is ignored.
        if (grantResults.length == 0) {
            return;
        }
        Log.i("aaaa", "permissions:" + permissions +"grantResults:" + grantResults[0]);
        if (requestCode == 100) {
            // Only the first result is checked; for the nearby request that is BLUETOOTH_SCAN.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBluetoothConfig();
            }else{
                // A denial is counted only once: from 0 to 1 with a message. Later denials leave
                // the counter at 1, and from then on proceedWithAdd offers the app settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int deniedCount = CommUtils.getPrefInt(this, "nearbyDevicePermission");
                    if (deniedCount < 1) {
                        CommUtils.putPrefInt(this, "nearbyDevicePermission", deniedCount + 1);
                        IoCtrl.connect(this, getString(R.string.nearby_permission_denied_tip));
                    }
                }
            }
        }else {
            if (requestCode == 200) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CommUtils.putPrefInt(this, "locationPermission", 0);
                    // Granting location resets the denial counter and rereads the SSID, which
                    // needs that permission.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ssidEdit.setText(getCurrentSsid());
                        }
                    });
                } else  {
                    int deniedCount = CommUtils.getPrefInt(this, "locationPermission");
                    deniedCount += 1;
                    // Counting runs 0→1 with no tip, then 1→2, which shows the notice layout.
                    // checkLocationPermission also shows that notice for any count above 1.
                    if (deniedCount == 2) {
                        uiHandler.post(() -> showLocationTip());
                    }
                    CommUtils.putPrefInt(this, "locationPermission", deniedCount);
                    Log.i("aaaa","拒绝获取手机wifi信息");
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ssidEdit.setText(getCurrentSsid());
        // Loads the password saved for the SSID just read; only a non-empty value replaces what is
        // in the field.
        String savePwd = AppPrefs.loadWifiPassword(this,ssidEdit.getText().toString());
        if (!savePwd.isEmpty()){
            passwordEdit.setText(savePwd);
        }

    }

    /**
     * Runs on every start, so the rationale dialog reappears while permission is missing and fewer
     * than two denials are recorded.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkLocationPermission();
    }
}
