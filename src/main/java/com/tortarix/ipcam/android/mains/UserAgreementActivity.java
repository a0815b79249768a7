/*
 * Shows the service agreement page in a WebView under a toolbar whose back arrow closes the
 * screen. onCreate builds the toolbar and WebView settings, then picks the Chinese or English page
 * under ServerUrls.userHost from the locale and loads it. That order must hold, since webView and
 * url are both null until their steps run.
 */
package com.tortarix.ipcam.android.mains;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;

import java.util.Locale;

import app.crypto.config.ServerUrls;

public class UserAgreementActivity extends AppCompatActivity {
    private TextView titleView;
    private String url;
    private CustomWebView webView;

    /**
     * 关闭当前页面
     */
    private void closeActivity() {
        this.finish();
    }

    /**
     * 初始化界面 和控件
     */
    private void initToolbarAndWeb() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.agreement_01);
        // The toolbar's own title is blanked so only the toolbar_title view shows the agreement
        // heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
        webView = findViewById(R.id.wb_service);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Bypasses the cache so each opening fetches the current page text.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8"); //设置字符编码
        webView.getSettings().setGeolocationEnabled(true);
        // Raises the minimum font size by 8 over whatever the WebView reports as its current
        // minimum.
        webView.getSettings().setMinimumFontSize(webView.getSettings().getMinimumFontSize() + 8);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /**
     * 确定加载url
     */
    private void resolveUrl() {
        if (this.isChineseLocale()) {
            this.url = ServerUrls.userHost + "/sevicepolicy.htm";
        } else {
            this.url = ServerUrls.userHost + "/sevicepolicy_en.htm";
        }
    }

    /**
     * 是否中文版本
     */
    private boolean isChineseLocale() {
        final Configuration configuration = this.getResources().getConfiguration();
        final Locale locale = configuration.locale;
        final String lang = locale.getLanguage();
        // getLanguage returns the bare code, so "zh" matches for both zh_CN and zh_TW; every other
        // language gets the English page.
        if (lang.endsWith("zh")) {
            return true;
        }
        return false;
    }

    /**
     * 加载html
     */
    private void loadPage() {
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default, after which closeActivity calls
        // finish as well.
        super.onBackPressed();
        this.closeActivity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The window feature is requested before setContentView, which the framework requires.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.layout_user_agreement_activity1);
        this.initToolbarAndWeb();
        this.resolveUrl();
        this.loadPage();

    }
}
