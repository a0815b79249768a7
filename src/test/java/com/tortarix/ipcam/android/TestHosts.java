package com.tortarix.ipcam.android;

import android.content.Context;
import android.os.Looper;
import android.content.Intent;
import app.db.DatabaseHelper;
import com.google.gson.JsonElement;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.settings.HostSetting00Activity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;
import app.util.AppPrefs;
import app.util.CommUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import ipcamstub.server.AccountServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the replacement account server once on a free loopback port and points ServerUrls at it. */
public final class TestHosts {
    private static AccountServer server;
    private static int port;

    private TestHosts() {
    }

    public static synchronized AccountServer server() throws Exception {
        if (server == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new AccountServer(port).start();
        }
        // Each Robolectric sandbox has its own TestHosts and server, but the properties are the JVM's: set them every time.
        System.setProperty("ipcam.server", "http://127.0.0.1:" + port);
        System.setProperty("ipcam.altserver", "http://127.0.0.1:" + port);
        System.setProperty("ipcam.checkversion", "http://127.0.0.1:" + port + "/app/checkversion.html");
        System.setProperty("ipcam.manual", "http://127.0.0.1:" + port);
        System.setProperty("ipcam.lan.broadcast", "127.0.0.1");
        System.setProperty("ipcam.probe", "http://127.0.0.1:" + port + "/");
        objectStore();
        ServerUrls.useProductionHosts();
        return server;
    }

    /** The account that loggedIn(Context) uses. */
    public static final String ACCOUNT = "tester@example.com";
    public static final String PASSWORD = "Passw0rd1";

    /** The body of a GET of url, as a web view would load it. */
    public static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** What ffprobe reads in file, as a player would: "video <frames> <container formats>", e.g. "video 35 mov,mp4,...". */
    public static String probed(java.io.File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
                "format=format_name:stream=codec_type,nb_read_frames", "-of", "default=nw=1:nk=1", file.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim().replace('\n', ' ');
        p.waitFor();
        return out;
    }

    /** Idles the main looper every 10 ms until the condition holds (at most 10 s); returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** POSTs form fields (and optional headers) to url, as HttpPostTask does; returns the reply as JSON. */
    public static JsonObject post(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            in.transferTo(body);
        }
        return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
    }

    /** Registers name/pwd on the account server through its HTTP endpoints, unless it exists already. */
    public static void registeredAccount(String name, String pwd) throws Exception {
        server();
        Map<String, String> p = new HashMap<>();
        p.put("email_phone", name);
        p.put("type", "0");
        p.put("lang", "en");
        JsonObject code = post(ServerUrls.getVfCodeUrl, p, null);
        if ("-4".equals(code.get("status").getAsString())) {
            return;
        }
        Map<String, String> sid = new HashMap<>();
        sid.put("sid", code.get("data").getAsString());
        Map<String, String> r = new HashMap<>();
        r.put("appkey", "com.tortarix.ipcam.android");
        r.put("secret", "YOUR_APP_SECRET");
        r.put("name", name);
        r.put("pwd", AesUtils.encryptSecondary(pwd));
        r.put("vfcode", server.codeSentTo(name));
        JsonObject reply = post(ServerUrls.registerUrl, r, sid);
        if (!"0".equals(reply.get("status").getAsString())) {
            throw new IllegalStateException("register " + name + ": " + reply);
        }
    }

    /** loggedIn(context, ACCOUNT, PASSWORD). */
    public static String loggedIn(Context context) throws Exception {
        return loggedIn(context, ACCOUNT, PASSWORD);
    }

    /**
     * Registers (if needed) and logs name/pwd in on the account server, then keeps the session as
     * LoginActivity's login reply does for the phone's country (prefs token, user_*, country,
     * isOversea, the AppPrefs user fields and the region hosts). Returns the token.
     */
    public static String loggedIn(Context context, String name, String pwd) throws Exception {
        registeredAccount(name, pwd);
        Map<String, String> p = new HashMap<>();
        p.put("appkey", context.getPackageName());
        p.put("secret", "YOUR_APP_SECRET");
        p.put("name", name);
        p.put("pwd", AesUtils.encryptSecondary(pwd));
        JsonObject reply = post(ServerUrls.loginUrl, p, null);
        if (!"0".equals(reply.get("status").getAsString())) {
            throw new IllegalStateException("login " + name + ": " + reply);
        }
        JsonObject user = reply.getAsJsonObject("data");
        AppPrefs.lastRequestTag = user.get("id").getAsString();
        AppPrefs.userPhone = user.get("phone").getAsString();
        AppPrefs.userEmail = user.get("email").getAsString();
        AppPrefs.userPwd = user.get("pwd").getAsString();
        AppPrefs.userIp = user.get("ip").getAsString();
        AppPrefs.userName = CommUtils.urlDecode(user.get("username").getAsString());
        Map<String, String> prefs = new HashMap<>();
        prefs.put("user_phone", AppPrefs.userPhone);
        prefs.put("user_email", AppPrefs.userEmail);
        prefs.put("user_id", AppPrefs.lastRequestTag);
        prefs.put("token", user.get("token").getAsString());
        prefs.put("user_name", name);
        prefs.put("user_pwd", "");
        CommUtils.putPrefs(context, prefs);
        AppPrefs.tokenValid = true;
        AppPrefs.autoLogin = true;
        String code = AppPrefs.getCountryCode(context);
        for (int i = 0; i < AppPrefs.countryCodes.length; i++) {
            if (AppPrefs.countryCodes[i].contains(code)) {
                String[] c = AppPrefs.countryCodes[i].split("-");
                AppPrefs.saveCountry(context, new CountryCodeBean(c[0], c[1], AppPrefs.countryNames[i]));
                CommUtils.putPrefInt(context, "isOversea", "CN".equals(c[1]) ? 0 : 1);
                if ("CN".equals(c[1])) {
                    ServerUrls.useProductionHosts();
                } else {
                    ServerUrls.useTestHosts();
                }
                break;
            }
        }
        return user.get("token").getAsString();
    }

    /** Binds a stand-in camera to the account of token on the account server (the server's add-device call). */
    public static void boundDevice(String token, String did, String pwd, String name) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("utoken", token);
        p.put("did", AesUtils.encryptSecondary(did));
        p.put("pwd", AesUtils.encryptSecondary(pwd));
        p.put("name", name);
        p.put("type", "03");
        p.put("brand", "1");
        JsonObject reply = post(ServerUrls.addDeviceUrl, p, null);
        if (!"0".equals(reply.get("status").getAsString())) {
            throw new IllegalStateException("add " + did + ": " + reply);
        }
    }

    /** Starts a test as a new process would: no device list, no open database, the camera SDK not started. */
    public static void newProcess() {
        HostFragment.devices.clear();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        IpCamManager.getInstance().unInitsdk();
    }

    /**
     * Points the stand-in camera SDK's devices setting (system property ipcam.devices) at these cameras only,
     * password 888888, so that what a test changes on a camera stays its own. Clear the property after the test.
     */
    public static void ownCameras(String... dids) throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile("cameras", ".properties");
        StringBuilder lines = new StringBuilder();
        for (String did : dids) {
            lines.append("did.").append(did).append("=888888\n");
        }
        java.nio.file.Files.writeString(file.toPath(), lines);
        System.setProperty("ipcam.devices", file.getPath());
    }

    /**
     * A stand-in camera as the device list keeps one of the account of token: bound on the account server
     * (boundDevice), its entry of the server's list read into a HostDevBean as HostFragment reads it, stored in
     * the database and listed in HostFragment.devices, then connected and logged in (online 2) by
     * HostSetting00Activity, which logs in a device that connects while it is open.
     */
    public static HostDevBean onlineDevice(Context context, String token, String did, String pwd, String name) throws Exception {
        boundDevice(token, did, pwd, name);
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        HostDevBean dev = null;
        for (JsonElement e : post(ServerUrls.queryDevicesUrl, p, null).getAsJsonArray("data")) {
            JsonObject m = e.getAsJsonObject();
            if (did.equals(AesUtils.decryptSecondary(m.get("uid").getAsString()))) {
                dev = new HostDevBean(0, m.get("name").getAsString(), did, AesUtils.decryptSecondary(m.get("pwd").getAsString()), m.get("type").getAsString());
                dev.remoteId = m.get("id").getAsString();
                dev.isShareDevice = m.get("isShareDevice").getAsBoolean();
                dev.shareDeviceId = m.get("shareDeviceId").getAsInt();
                dev.access = m.get("shareAccess").getAsInt();
                dev.cloudstatus = m.get("suitState").getAsString();
                dev.cloudswitch = m.get("recordSwitch").getAsInt();
                dev.shareMasterId = m.get("masterId").getAsInt();
                dev.bucketName = m.get("bucketName").getAsString();
            }
        }
        int userId = Integer.parseInt(AppPrefs.lastRequestTag);
        dev.id = -1;
        for (Object row : DatabaseHelper.getInstance(context).getDevices(userId)) {
            if (did.equals(((HostDevBean) row).did)) {
                dev.id = ((HostDevBean) row).id;
                DatabaseHelper.getInstance(context).updateDevicePassword(dev.pw, dev.id);
            }
        }
        AppPrefs.lastRequestTag = String.valueOf(userId); // getDevices takes it from the rows it reads
        if (dev.id < 0) {
            dev.id = (int) DatabaseHelper.getInstance(context).insertDevice(dev.dev_type, dev.name, dev.pw, did, userId);
        }
        CommUtils.putPrefInt(context, did + "_switch", 1);
        dev.authid = dev.isShareDevice ? 0 : userId;
        HostFragment.devices.removeIf(d -> d.did.equals(did));
        HostFragment.devices.add(dev);
        ActivityController<HostSetting00Activity> hub = Robolectric.buildActivity(HostSetting00Activity.class,
                new Intent(context, HostSetting00Activity.class).putExtra("_did", did)).create();
        IpCamManager.getInstance().connect(did, dev.pw);
        HostDevBean bound = dev;
        boolean online = waitFor(() -> bound.online == 2);
        hub.destroy();
        if (!online) {
            throw new IllegalStateException(did + " did not log in with " + dev.pw);
        }
        return dev;
    }

    private static java.io.File storeRoot;
    private static int storePort;

    /**
     * Starts the object store stand-in (ipcamstub.store.ObjectStore) once on a free loopback port over a temporary
     * folder holding the six plan buckets, and points the app's OBS and OSS endpoints and segment URLs at it.
     * Returns the folder.
     */
    public static synchronized java.io.File objectStore() throws Exception {
        if (storeRoot == null) {
            java.io.File root = java.nio.file.Files.createTempDirectory("object-store").toFile();
            for (String region : new String[]{"tortarix-china-", "democam-store-"}) {
                for (String plan : new String[]{"3day", "seven", "month"}) {
                    new java.io.File(root, region + plan + "-bucket").mkdirs();
                }
            }
            try (ServerSocket socket = new ServerSocket(0)) {
                storePort = socket.getLocalPort();
            }
            new ipcamstub.store.ObjectStore(root, storePort).start();
            storeRoot = root;
        }
        System.setProperty("ipcam.obs.endpoint", "http://127.0.0.1:" + storePort);
        System.setProperty("ipcam.oss.endpoint", "http://127.0.0.1:" + storePort);
        System.setProperty("ipcam.obs.bucketurl", "http://127.0.0.1:" + storePort + "/%s");
        return storeRoot;
    }

    /**
     * Uploads half a day (hour 0 or 12) of a camera's cloud recording into bucket as the camera does:
     * <did>/<user id>/<yyyyMM>/<dd>/<hh>/<hh>0000.m3u8, a playlist still being written (no end tag), and one
     * 10 s MPEG-TS segment per name; a name is the record type (hex digit) and its start time hhmmss.
     */
    public static void cloudRecording(String bucket, String did, java.time.LocalDate day, int hour, String... segments) throws Exception {
        java.io.File dir = new java.io.File(objectStore(), String.format("%s/%s/%s/%d%02d/%02d/%02d", bucket, did, AppPrefs.lastRequestTag,
                day.getYear(), day.getMonthValue(), day.getDayOfMonth(), hour));
        dir.mkdirs();
        java.io.File clip = new java.io.File(storeRoot, "clip.ts");
        if (!clip.exists()) {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=2", "-t", "10",
                    "-c:v", "mpeg2video", "-f", "mpegts", clip.getPath()).inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg could not make a segment");
            }
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (String name : segments) {
            java.nio.file.Files.copy(clip.toPath(), new java.io.File(dir, name + ".ts").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            m3u8.append("#EXTINF:10.000,\n").append(name).append(".ts\n");
        }
        java.nio.file.Files.writeString(new java.io.File(dir, String.format("%02d0000.m3u8", hour)).toPath(), m3u8);
    }
}
