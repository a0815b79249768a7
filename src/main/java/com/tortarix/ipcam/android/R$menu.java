/*
 * Int ids for ten menu resources, used when inflating a menu; the values run consecutively from
 * 2131689472 to 2131689481.
 */
package com.tortarix.ipcam.android;

public final class R$menu {
    public static final int menu_add_host = 2131689472;
    public static final int menu_album = 2131689473;
    public static final int menu_apconnect = 2131689474;
    public static final int menu_bigimage = 2131689475;
    public static final int menu_cloudnotify_fragment = 2131689476;
    public static final int menu_eventlist00 = 2131689477;
    public static final int menu_host_fragment = 2131689478;
    public static final int menu_live_setting = 2131689479;
    public static final int menu_share = 2131689480;
    public static final int menu_timezone_setting = 2131689481;

    /**
     * Only static ids live here, so the constructor is private.
     */
    private R$menu() {
    }
}
