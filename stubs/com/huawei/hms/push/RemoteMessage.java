// Stand-in for the Huawei HMS Push SDK's RemoteMessage, not the real SDK.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    /** The message's data payload (a JSON string in the real SDK). */
    public String getData() {
        return data;
    }
}
