package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.LoginActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

/**
 * The signed-in user's session, the app's preferences (kept in CommUtils' store "comm"), the
 * album folders and the country table. Several names of one operation call the one method that
 * does it.
 */
public class AppPrefs {
    public static final String HMS_APP_ID = "YOUR_HMS_APP_ID";
    public static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
    public static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";
    public static final String meizuAppId = "YOUR_MEIZU_APP_ID";
    public static final String meizuAppKey = "YOUR_MEIZU_APP_KEY";

    /** The signed-in user: id (lastRequestTag), name, ip, phone, email and encrypted password. */
    public static String lastRequestTag = "", userName = "", userIp = "", userPhone = "", userEmail = "", userPwd = "";
    public static String sid = "", currentDeviceId = "";
    public static boolean tokenValid, autoLogin, loginRequired, rememberPassword, isGettingToken;
    /** Cloud-storage credentials from the access call, valid until expireTime (epoch seconds). */
    public static String accessKey = "", secretKey = "", securityToken = "";
    public static String storageKey = "", storageSecret = "", storageRegion = "";
    public static long expireTime;
    public static boolean debugMode, fallbackEnabled, resumeEnabled, recordInProgress, snapshotDeleted;
    public static boolean selectingPhoto, selectingVideo, albumSelected, videoSaved, videoRecorded, videoDownloaded;
    public static final int[] soundResIds = {R.raw.alarmsound, R.raw.doorbell, R.raw.happy, R.raw.relax};

    /** "dial code-server code-Chinese name", and the English names at the same index. */
    public static final String[] countryCodes = {"86-CN-中国", "852-HK-中国香港", "853-MO-中国澳门", "886-TW-中国台湾",
            "61-AU-澳大利亚", "55-BR-巴西", "1-CA-加拿大", "33-FR-法国", "49-DE-德国", "91-IN-印度", "62-ID-印度尼西亚",
            "39-IT-意大利", "81-JP-日本", "82-KR-韩国", "60-MY-马来西亚", "52-MX-墨西哥", "1-US-美国", "31-NL-荷兰",
            "64-NZ-新西兰", "63-PH-菲律宾", "48-PL-波兰", "351-PT-葡萄牙", "7-RU-俄罗斯", "966-SA-沙特阿拉伯",
            "65-SG-新加坡", "27-ZA-南非", "34-ES-西班牙", "46-SE-瑞典", "41-CH-瑞士", "66-TH-泰国", "90-TR-土耳其",
            "971-AE-阿联酋", "44-GB-英国", "84-VN-越南"};
    public static final String[] countryNames = {"China", "Hong Kong (China)", "Macao (China)", "Taiwan (China)",
            "Australia", "Brazil", "Canada", "France", "Germany", "India", "Indonesia",
            "Italy", "Japan", "South Korea", "Malaysia", "Mexico", "United States", "Netherlands",
            "New Zealand", "Philippines", "Poland", "Portugal", "Russia", "Saudi Arabia",
            "Singapore", "South Africa", "Spain", "Sweden", "Switzerland", "Thailand", "Turkey",
            "United Arab Emirates", "United Kingdom", "Vietnam"};
    public static final String[] countryEntries = countryCodes, englishCountryNames = countryNames;

    private static int notificationId;

    // Preferences: one reader and one writer per type, the other names join them.
    public static String getPref(Context c, String key) {
        return CommUtils.getPrefString(c, key, "");
    }


    public static void putString(Context c, String key, String value) {
        CommUtils.putPrefString(c, key, value);
    }


    public static int getInt(Context c, String key) {
        return CommUtils.getPrefInt(c, key);
    }


    public static void putInt(Context c, String key, int value) {
        CommUtils.putPrefInt(c, key, value);
    }


    public static boolean getPrefBoolean(Context c, String key, boolean defValue) {
        return c.getSharedPreferences("comm", 0).getBoolean(key, defValue);
    }

    public static void putPrefBoolean(Context c, String key, boolean value) {
        c.getSharedPreferences("comm", 0).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context c, String key) {
        CommUtils.removePref(c, key);
    }

    public static void saveWifiCredential(Context c, String ssid, String password) {
        putString(c, "wifi_" + ssid, password);
    }

    public static String loadWifiPassword(Context c, String ssid) {
        return getPref(c, "wifi_" + ssid);
    }

    /** Reloads the cached user from the preferences; unless force, only when none is loaded. */
    public static void init(Context c, boolean force) {
        if (force || lastRequestTag.isEmpty()) {
            lastRequestTag = getPref(c, "user_id");
            userName = getPref(c, "user_name");
            userPhone = getPref(c, "user_phone");
            userEmail = getPref(c, "user_email");
            userPwd = getPref(c, "user_pwd");
        }
    }

    public static void saveOrientation(Context c) {
        putInt(c, "orientation", c.getResources().getConfiguration().orientation);
    }

    // Session: the logout request (ends the session and deletes this phone's push mappings), then the local logout.
    public static void requestLogout(Context c, Handler handler, int what) {
        Map<String, String> url = new HashMap<>();
        url.put("url", ServerUrls.logoutUrl);
        Map<String, String> params = new HashMap<>();
        params.put("token", getPref(c, "token"));
        params.put("pushtoken", getPref(c, "gcm_token"));
        params.put("pkgname", c.getPackageName());
        params.put("imei", getImei(c));
        new HttpPostTask(handler, what).execute(url, params);
    }


    /** Forgets the session and the push-mapping ids, then opens the login screen. */
    public static void finishLogout(Context c) {
        ArrayList<String> keys = new ArrayList<>();
        for (Object device : HostFragment.devices) {
            keys.add(((HostDevBean) device).did + "_m");
        }
        CommUtils.clearUserPrefs(c, keys);
        lastRequestTag = userName = userIp = userPhone = userEmail = userPwd = "";
        tokenValid = false;
        c.startActivity(new Intent(c, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    public static String getImei(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // Country: the one saved with the last login or register, and the phone's own.
    public static void saveCountry(Context c, CountryCodeBean country) {
        putString(c, "country_code", country.getCountrycode());
        putString(c, "country_server", country.getServercode());
        putString(c, "country_name", country.getCountryname());
    }

    /** null when none was saved. */
    public static CountryCodeBean getSavedCountry(Context c) {
        String server = getPref(c, "country_server");
        return server.isEmpty() ? null : new CountryCodeBean(getPref(c, "country_code"), server, getPref(c, "country_name"));
    }

    /** The phone's country as an upper-case server code ("US"): the SIM's, else the locale's. */
    public static String getCountryCode(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        return (iso == null || iso.isEmpty() ? Locale.getDefault().getCountry() : iso).toUpperCase(Locale.ROOT);
    }


    // Album folders: <root>/<did>/image/ (photos and the cover snapshot.png), /video/, /preset/.
    /** The app's album root, or null when external storage is unavailable. */
    public static String getStoragePath(Context c) {
        File dir = c.getExternalFilesDir(null);
        return dir == null ? null : dir.getPath();
    }

    /** The folder of the former shared-storage album, scanned for older files. */
    public static String getPhoneRootPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/ipcam/";
    }

    /** root + sub, created if missing, ending in "/"; null when it cannot be had. */
    public static String getDirPath(Context c, String sub) {
        String root = getStoragePath(c);
        if (root == null) {
            return null;
        }
        File dir = new File(root + sub);
        return dir.mkdirs() || dir.isDirectory() ? dir.getPath() + "/" : null;   // mkdirs first: another thread may make it meanwhile
    }

    public static String getSnapshotDir(Context c, String did) {
        return getDirPath(c, "/" + did + "/image/");
    }


    public static String getRecordDir(Context c, String did) {
        return getDirPath(c, "/" + did + "/video/");
    }


    public static String getPresetPath(Context c, String did) {
        return getDirPath(c, "/" + did + "/preset/");
    }

    public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
        if (bitmap == null || dir == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    /** A video file's thumbnail, or null. */
    public static Bitmap loadBitmap(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        file.delete();
    }

    // Views.
    /** Puts the drawable in the place of the view's current compound drawable (start if none). */
    public static void setTextViewDrawable(Context c, TextView view, int drawableRes) {
        Drawable icon = c.getDrawable(drawableRes);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        Drawable[] d = view.getCompoundDrawablesRelative();
        int side = d[1] != null ? 1 : d[2] != null ? 2 : d[3] != null ? 3 : 0;
        d[side] = icon;
        view.setCompoundDrawablesRelative(d[0], d[1], d[2], d[3]);
    }


    public static void setTextColorRes(Context c, TextView view, int colorRes) {
        view.setTextColor(c.getColor(colorRes));
    }

    public static boolean hasNavigationBar(Context c) {
        Resources res = c.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    public static void hideNavigationBar(Context c) {
        WindowUtil.hideSystemBars(((Activity) c).getWindow());
    }

    /** The video frame size handed to the camera SDK: the screen's, "<width>x<height>" pixels. */
    public static String getFrameSize(Context c) {
        return ScreenUtils.getScreenWidth(c) + "x" + ScreenUtils.getScreenHeight(c);
    }


    public static synchronized int nextNotificationId() {
        return ++notificationId;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }
}
