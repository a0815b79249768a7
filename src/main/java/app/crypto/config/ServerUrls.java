/*
 * Builds every account-server address from one base taken from the ipcam.server system property.
 * The results are kept in public static fields that other classes read directly. The static block
 * fills them for the production region when the class loads. Each use*Hosts method rewrites every
 * field at once with another region prefix. Code that already read a field keeps the old string;
 * only later reads see the switch.
 */
package app.crypto.config;

/**
 * Account server addresses. Every host comes from one setting, the system property
 * {@code ipcam.server} (default {@code http://127.0.0.1:18080}); the three switchers pick a
 * region as a path prefix on that server: production "/cn", test (overseas) "/os", pre-product
 * "/pre".
 */
public class ServerUrls {
    /**
     * userHost, authHost and authHostPort always hold the same value, the base plus the region
     * prefix.
     */
    public static String userHost;
    public static String authHost;
    public static String authHostPort;

    public static String loginUrl;
    public static String checkTokenUrl;
    public static String checkAccountUrl;
    public static String getVfCodeUrl;
    public static String checkVfCodeUrl;
    public static String registerUrl;
    public static String forgetPwdUrl;
    public static String modPhoneUrl;
    public static String modEmailUrl;
    public static String modNameUrl;
    public static String unregisterUrl;
    public static String logoutUrl;

    public static String queryDevicesUrl;
    public static String addDeviceUrl;
    public static String editDevPwdUrl;
    public static String updatePasswordUrl;
    public static String deleteDeviceUrl;
    public static String delDeviceUrl;
    public static String editDevNameUrl;
    public static String switchStateUrl;

    public static String mappingUrl;
    public static String updatePushUrl;
    public static String syncUrl;
    public static String delMappingUrl;
    public static String accessUrl;

    public static String shareSignUrl;
    public static String shareQrcodeUrl;
    public static String deviceShareUrl;
    public static String shareUserListUrl;
    public static String unshareUrl;
    public static String updateAccessUrl;

    public static String orderInfoUrl;
    public static String welfareChangeUrl;

    static {
        // Runs once when the class loads, so no address field is null before first use, and
        // production is the region until a switch.
        useProductionHosts();
    }

    public static void useProductionHosts() {
        setHosts("/cn");
    }

    public static void useTestHosts() {
        setHosts("/os");
    }

    public static void usePreProductHosts() {
        setHosts("/pre");
    }

    private static void setHosts(String region) {
        // The property is read again on every switch, so a value set later takes effect at the
        // next use*Hosts call.
        String server = System.getProperty("ipcam.server", "http://127.0.0.1:18080");
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        userHost = server + region;
        authHost = userHost;
        authHostPort = userHost;

        loginUrl = userHost + "/user/login.html";
        checkTokenUrl = userHost + "/user/checktoken.html";
        checkAccountUrl = userHost + "/user/checkaccount.html";
        getVfCodeUrl = userHost + "/user/getvfcode.html";
        checkVfCodeUrl = userHost + "/user/checkvfcode.html";
        registerUrl = userHost + "/user/register.html";
        forgetPwdUrl = userHost + "/user/forgetpwd.html";
        modPhoneUrl = userHost + "/user/modphone.html";
        modEmailUrl = userHost + "/user/modemail.html";
        modNameUrl = userHost + "/user/modname.html";
        unregisterUrl = userHost + "/user/unregister.html";
        logoutUrl = userHost + "/user/logout.html";

        queryDevicesUrl = userHost + "/device/query.html";
        addDeviceUrl = userHost + "/device/add.html";
        editDevPwdUrl = userHost + "/device/editpwd.html";
        updatePasswordUrl = userHost + "/device/updatepwd.html";
        deleteDeviceUrl = userHost + "/device/delete.html";
        delDeviceUrl = userHost + "/device/deldoorbell.html";
        editDevNameUrl = userHost + "/device/editname.html";
        switchStateUrl = userHost + "/device/switchstate.html";

        mappingUrl = userHost + "/push/mapping.html";
        updatePushUrl = userHost + "/push/updatepush.html";
        syncUrl = userHost + "/push/sync.html";
        delMappingUrl = userHost + "/push/delmapping.html";
        accessUrl = userHost + "/cloud/access.html";

        shareSignUrl = userHost + "/share/sign.html";
        shareQrcodeUrl = userHost + "/share/qrcode.html";
        deviceShareUrl = userHost + "/share/device.html";
        shareUserListUrl = userHost + "/share/userlist.html";
        unshareUrl = userHost + "/share/unshare.html";
        updateAccessUrl = userHost + "/share/updateaccess.html";

        orderInfoUrl = userHost + "/cloud/orderinfo.html";
        welfareChangeUrl = userHost + "/cloud/welfarechange.html";
    }
}
