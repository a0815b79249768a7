// Stand-in for a set helper of Google's measurement library (shrunk name g_2; the library is not on the class path),
// not the real library. Called by app.heartbeat.HeartBeatSets.
package com.google.android.gms.measurement.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class g_2 {
    private g_2() {
    }

    public static Set a(Object[] elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
