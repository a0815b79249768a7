/*
 * A dialog that shows a download-confirmation page in a WebView and reports the user's choice
 * through ADPDownloadConfirmCallBack. The constructor records the orientation once and builds the
 * views. show() recreates the WebView if onStop destroyed it, then loads the url, and
 * ConfirmWebViewClient switches between the progress bar, the loaded content and a reload button
 * using the loadFailed flag. Confirming calls onConfirm, while the close button, a touch outside
 * or any cancel() call fires onCancel. onStart sizes the window as a bottom sheet in portrait or
 * as a right-hand panel in landscape.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tortarix.ipcam.android.R;
import com.adp.sdk.listener.ADPDownloadConfirmCallBack;

public class DownloadConfirmDialog extends Dialog implements View.OnClickListener {

    private final Context context;

    /**
     * Captured at construction, so rotating afterwards does not change the background or the
     * window layout chosen from it.
     */
    private final int orientation;

    private ADPDownloadConfirmCallBack callback;

    private ImageView closeButton;
    private WebView webView;
    private ViewGroup contentView;
    private ProgressBar progressBar;
    private Button reloadButton;
    private Button confirmButton;
    private String url;
    /**
     * Set by onReceivedError and cleared on each new load, so a later onPageFinished for the
     * failed load leaves the reload button showing.
     */
    private boolean loadFailed = false;

    public DownloadConfirmDialog(Context activity, String url, ADPDownloadConfirmCallBack callback) {
        super(activity, R.style.DownloadConfirmDialogFullScreen);
        this.context = activity;
        this.callback = callback;
        this.url = url;
        this.orientation = activity.getResources().getConfiguration().orientation;
        // requestWindowFeature has to run before setContentView, which initViews calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.download_confirm_dialog);
        View rootView = findViewById(R.id.download_confirm_root);
        // Orientations other than portrait or landscape keep the layout's own background.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView.setBackgroundResource(R.drawable.adp_download_confirm_background_portrait);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setBackgroundResource(R.drawable.adp_download_confirm_background_landscape);
        }
        closeButton = findViewById(R.id.download_confirm_close);
        closeButton.setOnClickListener(this);
        reloadButton = findViewById(R.id.download_confirm_reload_button);
        reloadButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.download_confirm_confirm);
        confirmButton.setOnClickListener(this);
        progressBar = findViewById(R.id.download_confirm_progress_bar);
        contentView = findViewById(R.id.download_confirm_content);
        initWebView();
    }

    private void initWebView() {
        // The WebView is created in code and added to this holder, so onStop can remove and
        // destroy it and show() can add a fresh one.
        ViewGroup viewGroup = (FrameLayout) findViewById(R.id.download_confirm_holder);
        webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new ConfirmWebViewClient());
        viewGroup.addView(webView);
    }

    private void loadUrl(String url) {
        // An empty or null url shows a disabled failure message in place of the content, since
        // there is nothing to retry.
        if (TextUtils.isEmpty(url)) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
            reloadButton.setText("抱歉，应用信息获取失败");
            reloadButton.setEnabled(false);
        } else {
            // Cleared before loading, so an error from an earlier attempt does not hide a page
            // that now loads.
            loadFailed = false;
            Log.d("ConfirmDialogWebView", "download confirm load url:" + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void cancel() {
        // cancel() fires onCancel after the dialog closes. The close button calls onCancel itself
        // and then uses dismiss(), which does not pass through here, so the callback fires once
        // per close.
        super.cancel();
        if (this.callback != null) {
            this.callback.onCancel();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            if (this.callback != null) {
                this.callback.onCancel();
            }
            this.dismiss();
        } else if (view == confirmButton) {
            if (this.callback != null) {
                this.callback.onConfirm();
            }
            this.dismiss();
        } else if (view == reloadButton) {
            //重新加载
            loadUrl(url);
        }
    }

    @Override
    protected void onStart() {
        // Portrait uses full width and a height of 60% of the screen width, pinned to the bottom;
        // a 1080-pixel-wide screen gives 648. Landscape uses half the screen height as width and
        // full height, pinned right.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Clearing the decor padding lets the window reach the screen edges.
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = (int) (screenWidth * 0.6);
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.windowAnimations = R.style.DownloadConfirmDialogAnimationUp;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = (int) (screenHeight * 0.5);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.windowAnimations = R.style.DownloadConfirmDialogAnimationRight;
        }
        // Dims whatever lies behind the dialog by half.
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        // Once the window is shown, its animation style is cleared, so the styled animation
        // applies to the entrance; any error from this is ignored.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface paramDialogInterface) {
                try {
                    getWindow().setWindowAnimations(0);
                } catch (Throwable ignored) {

                }

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The WebView is stopped, detached and destroyed each time the dialog stops, then nulled
        // so show() knows to build a new one.
        if (webView != null) {
            webView.stopLoading();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void show() {
        // Needed when the dialog is shown again after onStop destroyed the previous WebView.
        if (webView == null) {
            initWebView();
        }
        super.show();
        try {
            // Loading happens after super.show(), once the window is up; any exception from it is
            // swallowed.
            loadUrl(url);
        } catch (Exception ignored) {
        }
    }

    class ConfirmWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a load with no reported error reveals the content.
            if (!loadFailed) {
                progressBar.setVisibility(View.GONE);
                reloadButton.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("ConfirmDialogWebView", "doConfirmWithInfo onReceivedError:" + error + " " + request);
            // Marks the load as failed and offers an enabled reload button with a retry label.
            loadFailed = true;
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
            reloadButton.setText("重新加载");
            reloadButton.setEnabled(true);
        }
    }

}
