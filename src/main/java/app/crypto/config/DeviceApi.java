package app.crypto.config;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Push-mapping removal on the account server. The reply ({"status":"0","mid":...}) goes to the
 * handler with the given what, as with HttpPostTask.
 */
public class DeviceApi {

    public static void deletePushMapping(Context context, String mid, String did, Handler handler, int what) {
        Map<String, String> url = new HashMap<>();
        url.put("url", ServerUrls.delMappingUrl);
        Map<String, String> params = new HashMap<>();
        params.put("mid", mid);
        params.put("did", did);
        params.put("pkgname", context.getPackageName());
        new HttpPostTask(handler, what).execute(url, params);
    }

    public static void deleteMid(Context context, String mid, String did, Handler handler, int what) {
        deletePushMapping(context, mid, did, handler, what);
    }
}
