/*
 * Shows the privacy policy page from the user host in a WebView, choosing the page by the current
 * language. onCreate sets up the toolbar and WebView, then resolves the URL and loads it, in that
 * order, because loadPolicyPage reads policyUrl. Back first steps through the WebView's history
 * before closing the screen.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;

import java.util.Locale;

import app.crypto.config.ServerUrls;

public class PrivacyPolicyActivity extends AppCompatActivity {

	private WebView webView;
	private TextView titleText;
	private String policyUrl;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation and the window feature are requested before super.onCreate and
		// setContentView, since window features must be set before content is added.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);

		initViews();
		resolvePolicyUrl();
		loadPolicyPage();
	}
	
	private void initViews() {

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); 
		titleText = (TextView)findViewById(R.id.tvTitle);
		titleText.setText(R.string.login_privacy_week1);
		
		toolbar.setTitle("");
        this.setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				PrivacyPolicyActivity.this.finish();
			}
		});


       webView = (WebView) this.findViewById(R.id.webView);
       WebSettings webSettings =  webView.getSettings();  
       webSettings.setJavaScriptEnabled(true); //支持js
       webView.getSettings().setSupportZoom(false);
       webView.getSettings().setBuiltInZoomControls(true);
       webView.getSettings().setUseWideViewPort(true);
       // Caching is off, so each visit fetches the page again.
       webView.getSettings().setCacheMode(  
               WebSettings.LOAD_NO_CACHE);  
       webView.getSettings()  
               .setLayoutAlgorithm(  
                       WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);  
       webView.getSettings().setLoadWithOverviewMode(true);  
       webView.getSettings().setAllowFileAccess(true);  
       webView.getSettings().setDefaultTextEncodingName("utf-8");  
       webView.getSettings().setGeolocationEnabled(true);  
       webView.getSettings().setMinimumFontSize(  
               webView.getSettings().getMinimumFontSize() + 8);// 设置最小字号 
       // Lets an https page load http resources as well.
       webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		
	}

	private void resolvePolicyUrl() {
		if (isChineseLocale()) {
			policyUrl = ServerUrls.userHost + "/privacypolicy.htm";
		} else {
			policyUrl = ServerUrls.userHost + "/privacypolicy_en.htm";
		}
	}

	/**
	 * Uses the configuration locale's language code. "zh" returns true; any other language gets
	 * the English page.
	 */
	private boolean isChineseLocale() {
		Locale locale = getResources().getConfiguration().locale;
		return locale.getLanguage().endsWith("zh");
	}

	private void loadPolicyPage() {
		webView.loadUrl(policyUrl);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// Back steps through pages followed inside the WebView before leaving the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

}
