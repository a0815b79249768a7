/*
 * Shows the help manual in a portrait WebView. onCreate sets up the toolbar and WebView, picks a
 * Chinese or English manual page from the device language and the ipcam.manual host setting, then
 * loads it. Links clicked inside the page open in the same WebView.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;

import java.util.Locale;

public class UserManualActivity extends AppCompatActivity{

    private WebView webView;
    private String manualUrl;

    private TextView titleView;

    /**
     * Has to run before loadManual, which uses the webView field assigned here.
     */
    private void initManualViews() {
        final Toolbar editToolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.text_user_help);
        editToolbar.setTitle("");
        setSupportActionBar(editToolbar);
        editToolbar.setNavigationIcon(R.drawable.nx_navbar_back_btn);
        editToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.abc);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);                             //支持缩放
        // The page is always fetched from the network, never from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);//支持内容重新布局

        webView.getSettings().setLoadWithOverviewMode(true);
        // Starts the page at 100 percent scale.
        webView.setInitialScale(100);
        webView.setWebViewClient(new InPageWebViewClient());

    }

    /**
     * Loads every clicked link in this same WebView and returns true to mark the navigation as
     * handled here.
     */
    private class InPageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * Must run before loadManual, because manualUrl stays null until this sets it.
     */
    private void chooseManualUrl() {
        // The manual host is a setting (system property ipcam.manual), so runs and tests point it at this machine.
        String manualHost = System.getProperty("ipcam.manual", "https://manual.example");
        if(isChineseLocale())
            manualUrl = manualHost + "/device/user_help.jsp?lang=cn";
        else
            manualUrl = manualHost + "/device/user_help.jsp?lang=en";
    }

    /**
     * The language code decides the page: both zh_CN and zh_TW have language "zh", so both get
     * lang=cn, and every other language gets lang=en.
     */
    private boolean isChineseLocale() {
        //判断是否为中文环境
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getLanguage().endsWith("zh"))
            return true;
        else
            return false;
    }

    private void loadManual() {
        webView.loadUrl(manualUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_help);

        initManualViews();
        chooseManualUrl();
        loadManual();
    }
}
