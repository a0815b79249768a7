/*
 * Value type pairing a user agent with its used dates; create returns the HeartBeatResultImpl
 * form.
 */
package app.heartbeat;

import java.util.List;

public abstract class HeartBeatResult {
    public abstract List usedDates();

    public static HeartBeatResult create(String str, List list) {
        return new HeartBeatResultImpl(str, list);
    }

    public abstract String userAgent();
}
