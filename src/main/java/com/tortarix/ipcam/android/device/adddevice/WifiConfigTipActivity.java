/*
 * Shows a tip screen with a looping frame animation and a button that opens WifiConfigOne.
 * onCreate reads the "_did" and "from_index" extras, and onClick passes both on; the animation
 * runs only between onResume and onPause. An OK result for request code 0 is handed to this
 * screen's caller, even when its data is null, and the screen then closes.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alimm.tanx.core.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;

public class WifiConfigTipActivity extends AppCompatActivity implements OnClickListener{
    private Toolbar toolbar;
    /** 标题控件 */
    private TextView titleView;
    private Button connectButton;
    /** 动画播放 */
    private AnimationDrawable animation;
    private ImageView animationView;
    private TextView statusView;
    /**
     * Null when the launching Intent has no "_did" extra; WifiConfigOne then gets none either.
     */
    private String deviceId;

    /** 请求摄像头权限码 **/
    private final int PERMISSION_REQUEST_CODE = 4;
    /**默认Index*/
    private final int DEFAULT_INDEX = 0;

    /**
     * Stays 0 unless the launching Intent supplies "from_index".
     */
    private int fromIndex = DEFAULT_INDEX;

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // 设置toolbar导航图标
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // 设置toolbar的标题
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        titleView.setText(R.string.st_gprs_connect_title);

        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 打开二维码模块
     *
     */
    private void openScanner() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Resolved by class name inside this app's package; the result comes back with request
        // code 0.
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", "wifi_config_tip");
        startActivityForResult(intent,DEFAULT_INDEX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // openScanner and the WifiConfigOne button both use request code 0, so an OK result from
        // either is forwarded.
        if(requestCode == 0 && resultCode == RESULT_OK){
            setResult(RESULT_OK,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button3:
                Intent intent = new Intent(this, WifiConfigOne.class);
                intent.putExtra("from_index",fromIndex);
                if(deviceId!=null)
                   intent.putExtra("_did",deviceId);
                startActivityForResult(intent,0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_tip);

        // 标题栏
        initToolbar();
        deviceId = getIntent().getStringExtra("_did");

        statusView = (TextView) findViewById(R.id.config_status);
        connectButton = (Button) findViewById(R.id.button3);
        connectButton.setOnClickListener(this);
        // 动画播放
        animationView = (ImageView) findViewById(R.id.imageView3);
        // The layout's drawable must be an AnimationDrawable or this cast throws; a missing
        // drawable gives null, which onResume and onPause check for.
        animation = (AnimationDrawable) animationView.getDrawable();

        fromIndex = getIntent().getIntExtra("from_index",0);
        Log.i("aaaa","from_index"+fromIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps frames from advancing while the screen is hidden; onResume restarts
        // the animation.
        if(animation != null && animation.isRunning()){
            animation.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_CODE){
            // Only code 4 is handled; an empty result array counts as a refusal and goes to
            // IoCtrl.connect.
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openScanner();
            else
                IoCtrl.connect(this,"您拒绝了应用请求摄像头的权限");
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isRunning check skips the start while frames are already advancing.
        if(animation != null && !animation.isRunning()){
            animation.start();
        }
    }
}
