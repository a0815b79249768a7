/*
 * Turns a Wi-Fi hotspot on or off from an SSID, a password and one of three security choices.
 * Three checkboxes work as one exclusive group that sets securityIndex: 0 for open, 1 for WPA, 2
 * for WPA2. The toggle button validates the fields when switching on, flips hotspotEnabled and
 * calls enableHotspot. enableHotspot builds a WifiConfiguration for that index and applies it
 * through setWifiApEnabled, reached by reflection. The button text then follows hotspotEnabled,
 * which is reverted when the call returns false.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.lang.reflect.Method;

public class OpenWifiActivity extends AppCompatActivity implements View.OnClickListener {
    WifiSecurityType securityType;
    /**
     * Holds 0, 1 or 2 as passed to enableHotspot, and -1 until a checkbox is tapped. It records
     * the last box tapped, even if that tap unchecked it.
     */
    private int securityIndex=-1;
    private Button toggleButton;
    private WifiManager wifiManager;
    private EditText ssidInput;
    private EditText passwordInput;
    private CheckBox noPassCheckBox;
    private CheckBox wpaCheckBox;
    private CheckBox wpa2CheckBox;
    /**
     * Tracks only what this screen last requested; it starts false without reading the system, so
     * a hotspot already on when the screen opens is shown as off.
     */
    private boolean hotspotEnabled=false;

    private void initViews() {
        Toolbar toolbar= (Toolbar) this.findViewById(R.id.toolbar);
        TextView titleText= (TextView) this.findViewById(R.id.title_text);
        titleText.setText("打开wifi热点");
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        ssidInput=(EditText)findViewById(R.id.et_ssid);
        passwordInput=(EditText)findViewById(R.id.et_pass);
        noPassCheckBox=(CheckBox)findViewById(R.id.cb_nopass);
        wpaCheckBox=(CheckBox)findViewById(R.id.cb_wpa);
        wpa2CheckBox=(CheckBox)findViewById(R.id.cb_wpa2);
        toggleButton = (Button) findViewById(R.id.bt_toggle);
        toggleButton.setOnClickListener(this);
        noPassCheckBox.setOnClickListener(this);
        wpaCheckBox.setOnClickListener(this);
        wpa2CheckBox.setOnClickListener(this);

    }
    public enum WifiSecurityType{
        WIFICIPHER_NOPASS,
        WIFICIPHER_WPA,
        WIFICIPHER_WPA2
    }
    /**
     * Returns the boolean from setWifiApEnabled, or false on any exception, including when the
     * method cannot be found. Wi-Fi is not switched back on when disabling.
     */
    private boolean enableHotspot(boolean enabled,String ssid,String pwd,int type) {

        //开热点就要把WIFI关闭
        if(enabled)
        wifiManager.setWifiEnabled(false);
        WifiConfiguration apConfig = new WifiConfiguration();
        //指定WifiConfiguration类的配置
        apConfig.SSID = new String(ssid);

        /*
         * public int networkId 这个字段定义了这个配置在当前的配置列表中的下标. 所有的改变和活动将会通过它指定的项来进行操作.
         * 例如: updateNetwork(WifiConfiguration), removeNetwork(int),
         * enableNetwork(int, boolean)等. 需要指出的是, 当一个配置被保存之后, 这个域将会被自动赋值.
         * 另外需要注意的是, 这是一个运行时的临时变量. 当一个WifiConfiguration对象在两种状态间移动时
         * (applications<-->supplicant, 或者从WifiManager电脑之间)，它不会维持和保存在磁盘永久保存的值和配置间的对应。
         * 它的值有可能会变化, 而使用者需要注意，对于同一个配置项，不再让它继续指向老的networkId,
         * 在这种情况下是大多数函数存储和返回相同值的地方，需要自动执行.
         */
        apConfig.networkId = 1;
        // All five bitsets are cleared so that only the bits for the chosen type end up set; a
        // type outside 0 to 2 leaves all of them empty.
        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedGroupCiphers.clear();
        apConfig.allowedKeyManagement.clear();
        apConfig.allowedPairwiseCiphers.clear();
        apConfig.allowedProtocols.clear();
        if(type==0)//无密码
        {
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.wepKeys[0] = "";
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            apConfig.wepTxKeyIndex = 0;
        }
        else if(type==1)//wpa
        {
            // 設置熱點密碼
            if(pwd != null && pwd.length() >= 8)
            {
                apConfig.preSharedKey = pwd;
            }
            // 設置AP不允許被隱藏
            apConfig.hiddenSSID = false;
            // 開啟開放權限
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            // 如果連接密碼的安全性採用TKIP或CCMP
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }
        else if(type==2)//wpa2
        {
            if(pwd != null && pwd.length() >= 8)
            {
                apConfig.preSharedKey = pwd;
            }
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // WPA2_PSK 的下标
            apConfig.allowedKeyManagement.set(4);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        // setWifiApEnabled is not part of WifiManager's public API, so it is looked up by name and
        // invoked with reflection.
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            return  (boolean) method.invoke(wifiManager, apConfig, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three boxes are kept exclusive by hand: each tap unchecks the other two.
            case R.id.cb_nopass:
                securityIndex=0;
                securityType=WifiSecurityType.WIFICIPHER_NOPASS;
                wpaCheckBox.setChecked(false);
                wpa2CheckBox.setChecked(false);
                break;
            case R.id.cb_wpa:
                securityIndex=1;
                securityType=WifiSecurityType.WIFICIPHER_WPA;
                noPassCheckBox.setChecked(false);
                wpa2CheckBox.setChecked(false);
                break;
            case R.id.cb_wpa2:
                securityIndex=2;
                securityType=WifiSecurityType.WIFICIPHER_WPA2;
                noPassCheckBox.setChecked(false);
                wpaCheckBox.setChecked(false);
                break;
            case R.id.bt_toggle:
                // Both fields are read even when switching off, and they are then passed along
                // unvalidated.
                String ssid=ssidInput.getText().toString();
                String pass=passwordInput.getText().toString();
                // Switching off needs no valid fields; an open hotspot (no password) needs no password.
                if(!hotspotEnabled)
                {
                    if(TextUtils.isEmpty(ssid))
                    {
                        IoCtrl.connect(this,"wifi名字为空");
                        return;
                    }
                    if(securityIndex==-1)
                    {
                        IoCtrl.connect(this,"请选择加密方式");
                        return;
                    }
                    if(securityIndex!=0 && TextUtils.isEmpty(pass))
                    {
                        IoCtrl.connect(this,"wifi密码为空");
                        return;
                    }
                    if(securityIndex!=0 && pass.length()<8)
                    {
                        IoCtrl.connect(this,"wifi密码至少8位");
                        return;
                    }
                }
                // The state is flipped before the call, so the first press requests on and the
                // next press requests off. A failed call flips it back, so the button text shows
                // the state the hotspot is in.
                hotspotEnabled=!hotspotEnabled;
                if(!enableHotspot(hotspotEnabled,ssid,pass,securityIndex))
                    hotspotEnabled=!hotspotEnabled;
                // onClick already runs on the UI thread, where runOnUiThread runs the Runnable at
                // once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(hotspotEnabled)
                            toggleButton.setText("关闭热点");
                        else
                            toggleButton.setText("打开热点");
                    }
                });

                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot);
        // The WifiManager is taken from the application context, so it holds no reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initViews();
    }
}
