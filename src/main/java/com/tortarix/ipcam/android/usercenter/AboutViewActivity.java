/*
 * Shows the about screen: the app's version, a row that opens the app's store listing, a developer
 * row revealed by tapping the version text, and an ad switch stored in preferences. Opening a
 * store runs as a chain. openStoreUrl tries an intent pinned to one store package,
 * openMarketFallback then tries any market handler, and openHuaweiMarketFallbackWeb tries an https
 * page before handing a fixed message to IoCtrl.connect. The saved "os" preference picks which
 * store the chain starts from. initToolbar must run in onCreate before any click, because it
 * assigns row_dev, which onClick reads.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.kyleduo.switchbutton.SwitchButton;

import app.util.CommUtils;

public class AboutViewActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout row_market;
    private RelativeLayout row_dev;
    private TextView  versionName;
    private TextView versionName_text;
    private SwitchButton switchButton;
    /**
     * Taps on the version text while the developer row is hidden. It resets to 0 once it reaches 5
     * and the row is shown.
     */
    private int count = 0;
    private void initToolbar() {
        Toolbar back_bar = (Toolbar) findViewById(R.id.toolbar_888);
        TextView mToolbarTitle = (TextView) findViewById(R.id.toolbarTitle_888);
        // row_dev is looked up here rather than in onCreate, and the version-text click handler
        // dereferences it.
        row_dev =findViewById(R.id.row_dev);
        mToolbarTitle.setText(R.string.about);
        back_bar.setTitle("");
        setSupportActionBar(back_bar);
        back_bar.setNavigationIcon(R.mipmap.back);
        back_bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * 返回版本名称
     */
    private String getVersionName() {
        // Reads versionName for this app's own package with no flags. Any exception is swallowed
        // and control falls through to return null, which onCreate appends straight after its
        // prefix.
        try {
            String packName = this.getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The intent is pinned to storePackage only when that is non-null, and it starts only if some
     * activity resolves it. An unresolved intent or any exception moves on to openMarketFallback,
     * so the caller never sees an error.
     */
    private void openStoreUrl(String storePackage, String marketUri) {
        try {
            Uri uri = Uri.parse(marketUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (storePackage != null) { intent.setPackage(storePackage); }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Checking resolution first avoids the ActivityNotFoundException that startActivity
            // throws when no installed app handles the intent.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
            openMarketFallback();
        } catch (Exception e) {
            e.printStackTrace();
            openMarketFallback();
        }
    }

    /**
     * Second step of the chain: the same market details URI with no package set, so any installed
     * handler can take it. If nothing resolves or something throws, the https step runs.
     */
    private void openMarketFallback() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (intent.resolveActivity(getPackageManager()) != null) { startActivity(intent); } else { openHuaweiMarketFallbackWeb(); }
        } catch (Exception e) {
            e.printStackTrace();
            openHuaweiMarketFallbackWeb();
        }
    }

    private void openHonorMarket() {
        // Every store helper differs only in the package it pins, and all of them use this app's
        // own package name as the details id.
        openStoreUrl("com.hihonor.appmarket", "market://details?id=" + getPackageName());
    }

    private void openHuaweiMarket() {
        openStoreUrl("com.huawei.appmarket", "market://details?id=" + getPackageName());
    }

    private void openMeizuMarket() {
        openStoreUrl("com.meizu.mstore", "market://details?id=" + getPackageName());
    }

    private void openOppoMarket() {
        openStoreUrl("com.oppo.market", "market://details?id=" + getPackageName());
    }

    private void openVivoMarket() {
        openStoreUrl("com.bbk.appstore", "market://details?id=" + getPackageName());
    }

    // last fallback: open the Google Play web page
    private void openHuaweiMarketFallbackWeb() {
        // Only FLAG_ACTIVITY_NEW_TASK is added here. If no browser resolves the https URL, or the
        // attempt throws, a fixed string goes to IoCtrl.connect and the chain ends.
        try {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                IoCtrl.connect(this, "\u8bf7\u624b\u52a8\u6253\u5f00\u5e94\u7528\u5546\u5e97\u641c\u7d22\u5e94\u7528");
            }
        } catch (Exception e) {
            e.printStackTrace();
            IoCtrl.connect(this, "\u65e0\u6cd5\u6253\u5f00\u5e94\u7528\u5546\u5e97\uff0c\u8bf7\u624b\u52a8\u641c\u7d22");
        }
    }

    private void openXiaomiMarket() {
        openStoreUrl("com.xiaomi.market", "market://details?id=" + getPackageName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.row_market:
                // The network check comes first, so no store intent is attempted while offline.
                if(!CommUtils.isNetworkConnected(this)){
                    IoCtrl.connect(this,getString(R.string.offline_connection));
                    break;
                }
                // "os" defaults to "0", which only passes a message to IoCtrl.connect, and "1"
                // pins com.android.vending. A value not listed, such as "2", falls through every
                // branch and does nothing.
                String os=CommUtils.getPrefString(this,"os","0");
                if(os.equals("0")){
                    IoCtrl.connect(this,getString(R.string.check_your_phone_if_have_gp));
                }else if(os.equals("1")){
                    openStoreUrl("com.android.vending", "market://details?id=" + getPackageName());
                }else if(os.equals("3")){
                    openMeizuMarket();
                }else if(os.equals("4")){
                    openXiaomiMarket();
                }else if(os.equals("5")){
                    openMeizuMarket();
                }else if(os.equals("6")){
                    openHuaweiMarket();
                }else if(os.equals("7")){
                    openVivoMarket();
                }else if(os.equals("8")){
                    openOppoMarket();
                }else if(os.equals("9")){
                    openHonorMarket();
                }

                break;
            case R.id.versionName_text:
                // Once the row is visible, further taps are ignored. Example: five taps raise
                // count from 1 to 5, and the fifth shows row_dev and puts count back to 0.
                if(row_dev.getVisibility()!=View.VISIBLE){
                    count+=1;
                    if(count>=5){
                        row_dev.setVisibility(View.VISIBLE);
                        count=0;
                    }
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This must come before setContentView, which is why it is the first call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initToolbar();

        row_market = (RelativeLayout) findViewById(R.id.row_market);
        row_market.setOnClickListener(this);

        versionName = (TextView) findViewById(R.id.versionName);
        versionName.setText(getString(R.string.new_version_of)+getVersionName());


        versionName_text = (TextView) findViewById(R.id.versionName_text);
        versionName_text.setOnClickListener(this);

              /* 广告开关 */
        switchButton = findViewById(R.id.adswitch);
        // An iscloseAD of 1 means ads are off, so the switch shows checked for any other stored
        // value. Toggling writes 0 when checked and 1 when unchecked.
        int isCloseAD = CommUtils.getPrefInt(this, "iscloseAD");
        switchButton.setChecked(isCloseAD != 1);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    CommUtils.putPrefInt(AboutViewActivity.this, "iscloseAD", 0);
                } else {
                    CommUtils.putPrefInt(AboutViewActivity.this, "iscloseAD", 1);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
