// Stand-in for BGAQRCode's BGAQRCodeUtil (cn.bingoogolapple:bga-qrcode-core is not served), not the real library.
// The caller uses the shrunk name g = dp2px.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.TypedValue;

public class BGAQRCodeUtil {
    public static int g(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
