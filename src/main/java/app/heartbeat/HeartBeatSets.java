/*
 * Wraps one object in a one-element array and returns the Set that g_2.a builds from it.
 */
package app.heartbeat;

import java.util.Set;

public abstract class HeartBeatSets {
    public static Set singletonSet(Object obj) {
        return com.google.android.gms.measurement.internal.g_2.a(new Object[]{obj});
    }
}
