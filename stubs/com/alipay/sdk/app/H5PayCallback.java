// Stand-in for the Alipay SDK's H5PayCallback, not the real SDK; it hands over the app's payment.PayResult.
package com.alipay.sdk.app;

import payment.PayResult;

public interface H5PayCallback {
    void onPayResult(PayResult result);
}
