package push;

import android.content.Context;

import com.meizu.cloud.pushsdk.PushManager;

/**
 * Registers the app with Meizu push. The push id comes back to notifications.meizu.PushMsgReceiver.
 */
public class MeizuPushHelper {
    public static void register(Context context, String appId, String appKey) {
        PushManager.register(context, appId, appKey);
    }
}
