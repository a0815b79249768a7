// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android is served, but its H5PayCallback takes
// another result type than the app's code), not the real SDK.
// It takes over Alipay cashier URLs only, and always answers unpaid (status "6001", cancelled). Only a test may set
// testResultStatus (e.g. "9000") to get a paid answer.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import payment.PayResult;

public class PayTask {
    /** Unpaid unless a test sets it. */
    public static volatile String testResultStatus = null;

    public PayTask(Activity activity) {
    }

    /** Returns false for any URL that is not an Alipay cashier URL, which the caller then loads itself. */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        boolean alipay = "alipays".equals(uri.getScheme()) || (host != null && (host.equals("alipay.com") || host.endsWith(".alipay.com")));
        if (!alipay) {
            return false;
        }
        String status = testResultStatus != null ? testResultStatus : "6001";
        new Thread(() -> {
            Map<String, String> raw = new HashMap<>();
            raw.put("resultStatus", status);
            raw.put("result", "9000".equals(status) ? url : "");
            raw.put("memo", "9000".equals(status) ? "" : "user cancelled");
            callback.onPayResult(new PayResult(raw));
        }).start();
        return true;
    }
}
