/*
 * Int ids for four raw resources, opened through these constants; the values skip 2131886082 and
 * 2131886084, so they are not consecutive.
 */
package com.tortarix.ipcam.android;

public final class R$raw {
    public static final int alarmsound = 2131886080;
    public static final int doorbell = 2131886081;
    public static final int happy = 2131886083;
    public static final int relax = 2131886085;

    private R$raw() {
    }
}
