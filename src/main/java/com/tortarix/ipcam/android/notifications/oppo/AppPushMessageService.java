/*
 * Receives OPPO data-message callbacks and passes each one unchanged to the SDK base class's
 * processing, adding no handling of its own.
 */
package com.tortarix.ipcam.android.notifications.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context, dataMessage);
    }
}
