/*
 * Stand-in for the app's account cloud server (accounts, sessions, devices, shares, push
 * mappings, verification codes, the cloud plan mall, rewards and manual pages) and its camera firmware version check (/app/checkversion.html,
 * reached through the setting ipcam.checkversion), which cannot be had here. A small working
 * replacement on the JDK's com.sun.net.httpserver that keeps everything in memory; the paths are the ones
 * app.crypto.config.ServerUrls builds, under a region prefix /cn, /os or /pre (or none).
 * Verification codes are printed to stdout for the person trying the app. It never grants a
 * cloud plan: only a test's own call of setCloudPlan/setOrderState changes one.
 *
 * Start: new AccountServer(port).start(), or
 *   java -cp <classes>:<gson jar> ipcamstub.server.AccountServer 18080
 * and point the app at it with -Dipcam.server=http://127.0.0.1:18080 (the default).
 */
package ipcamstub.server;

import app.crypto.config.AesUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
    static final class Account {
        int id;
        String phone = "", email = "", username, pwd, token;
        long tokenExpires;
        int points;
    }

    static final class Device {
        int id, ownerId;
        String did, pwd, name, type, suitState = "-2", recordSwitch = "0";
        int planDays;
    }

    static final class Share {
        int id, deviceId, friendId, access;
    }

    static final class Mapping {
        int mid;
        String pushToken, pkgname, did, os;
        String ispush = "1";
    }

    static final class VfSession {
        String account, type, code;
        long expires;
    }

    /** How long a login token stays valid; tests may shorten it. */
    public long tokenLifetimeMs = 7L * 24 * 3600 * 1000;
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final long SHARE_QR_LIFETIME_MS = 30 * 60 * 1000;

    private final int port;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private int nextId = 1;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Share> shares = new LinkedHashMap<>();
    private final Map<Integer, Mapping> mappings = new LinkedHashMap<>();
    private final Map<String, VfSession> vfSessions = new HashMap<>();
    /** Accounts whose code was checked: account -> code type ("1" reset, "2"/"4" new phone/email). */
    private final Map<String, String> verified = new HashMap<>();
    private final Map<String, Integer> orders = new HashMap<>();
    /** Latest camera firmware per model (the pkgname of the version check); none listed by default. */
    private final Map<String, String> firmware = new HashMap<>();

    public AccountServer(int port) {
        this.port = port;
        random.nextBytes(signKey);
    }

    public AccountServer start() throws java.io.IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("account server stand-in listening on http://127.0.0.1:" + http.getAddress().getPort());
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080).start();
    }

    /** Test-only: gives (or takes) a device's cloud plan. Nothing over HTTP can do this. */
    public synchronized void setCloudPlan(String did, boolean active) {
        setCloudPlan(did, active ? 7 : 0);
    }

    /** Test-only: gives a device a cloud plan keeping days (3, 7 or 30) of recordings, or takes it (0). */
    public synchronized void setCloudPlan(String did, int days) {
        for (Device d : devices.values()) {
            if (d.did.equals(did)) {
                d.suitState = days > 0 ? "0" : "-2";
                d.planDays = days;
            }
        }
    }

    /** Test-only: sets an order's state (1 paid, 0 pending). Unknown orders read as unpaid. */
    public synchronized void setOrderState(String orderNo, int state) {
        orders.put(orderNo, state);
    }

    /** Test-only: lists version (a.b.c) as the latest firmware of a camera model. */
    public synchronized void setFirmware(String model, String version) {
        firmware.put(model, version);
    }

    /** Test-only: the verification code last sent to an account, as a person reads it in the log. */
    public synchronized String codeSentTo(String account) {
        String code = null;
        for (VfSession s : vfSessions.values()) {
            if (s.account.endsWith(account)) {
                code = s.code;
            }
        }
        return code;
    }

    private static void log(String s) {
        System.out.println("[account-stub] " + s);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws java.io.IOException {
        String reply;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            for (String region : new String[]{"/cn/", "/os/", "/pre/"}) {
                if (path.startsWith(region)) {
                    path = path.substring(region.length() - 1);
                }
            }
            Map<String, String> p = params(ex);
            String sid = ex.getRequestHeaders().getFirst("sid");
            synchronized (this) {
                region = ex.getRequestURI().getPath().substring(0, ex.getRequestURI().getPath().length() - path.length());
                reply = route(path, p, sid, ex.getRemoteAddress().getAddress().getHostAddress());
            }
            if (reply == null) {
                code = 404;
                reply = json("-1", "unknown path", null);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(status|code|state)\":\"?(-?\\d+)").matcher(reply);
            log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code + (m.find() ? " " + m.group(1) + " " + m.group(2) : ""));
        } catch (Exception e) {
            code = 500;
            reply = json("-1", "server error: " + e, null);
            log("error: " + e);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("<!DOCTYPE") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) {
                os.write(out);
            }
        }
    }

    /** Query string plus the body, form-encoded or a JSON object. */
    private Map<String, String> params(HttpExchange ex) throws java.io.IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString(StandardCharsets.UTF_8).trim();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ((type != null && type.contains("json")) || body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey().trim(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? "" : v.toString());
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).trim();
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private String json(String status, String error, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("error", error);
        m.put("data", data);
        return gson.toJson(m);
    }

    private String jsonOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return gson.toJson(m);
    }

    // ---------------------------------------------------------------- helpers

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The account of a live token, or null when the token is unknown, replaced or expired. */
    private Account session(String token) {
        Integer id = tokens.get(token);
        Account a = id == null ? null : accounts.get(id);
        if (a == null || !token.equals(a.token) || System.currentTimeMillis() > a.tokenExpires) {
            return null;
        }
        return a;
    }

    private String login(Account a) {
        if (a.token != null) {
            tokens.remove(a.token);
        }
        a.token = newToken();
        a.tokenExpires = System.currentTimeMillis() + tokenLifetimeMs;
        tokens.put(a.token, a.id);
        return a.token;
    }

    private void logout(Account a) {
        if (a.token != null) {
            tokens.remove(a.token);
        }
        a.token = null;
    }

    /** By email or phone; a phone may carry a dial-code prefix of up to 4 digits. */
    private Account findAccount(String s) {
        if (s.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (s.equalsIgnoreCase(a.email) || s.equals(a.phone)) {
                return a;
            }
        }
        for (Account a : accounts.values()) {
            if (!a.phone.isEmpty() && s.endsWith(a.phone) && s.length() - a.phone.length() <= 4) {
                return a;
            }
        }
        return null;
    }

    /** The code type checked for this account (also when the check was for a dial-prefixed phone). */
    private String verifiedType(String account) {
        for (Map.Entry<String, String> e : verified.entrySet()) {
            String v = e.getKey();
            if (!account.isEmpty() && (v.equalsIgnoreCase(account) || (v.endsWith(account) && v.length() - account.length() <= 4))) {
                return e.getValue();
            }
        }
        return null;
    }

    private void clearVerified(String account) {
        verified.keySet().removeIf(v -> v.equalsIgnoreCase(account) || v.endsWith(account));
    }

    private Cipher secondary(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(AesUtils.SECONDARY_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return c;
    }

    private String enc2(String s) {
        try {
            return Base64.getEncoder().encodeToString(secondary(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private String dec2(String s) {
        try {
            return new String(secondary(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private String shareSign(String masterId, String did, String deviceId, String access, String time) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
        byte[] h = mac.doFinal((masterId + "|" + did + "|" + deviceId + "|" + access + "|" + time).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : h) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hex(String alg, String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private Device ownDevice(Account a, String did) {
        for (Device d : devices.values()) {
            if (d.ownerId == a.id && d.did.equals(did)) {
                return d;
            }
        }
        return null;
    }

    /** The region prefix of the request being answered (/cn, /os, /pre or none). */
    private String region = "";

    /** The bucket of a device's plan as the region's object store names it (/cn: OBS, else OSS). */
    private String bucket(Device d) {
        if (d.suitState.equals("-2")) {
            return "";
        }
        return ("/cn".equals(region) ? "tortarix-china-" : "democam-store-") + (d.planDays == 3 ? "3day" : d.planDays == 30 ? "month" : "seven") + "-bucket";
    }

    private boolean isShared(Device d, Account friend) {
        for (Share s : shares.values()) {
            if (s.deviceId == d.id && s.friendId == friend.id) {
                return true;
            }
        }
        return false;
    }

    private int share(Device d, Account friend, int access) {
        Share s = new Share();
        s.id = nextId++;
        s.deviceId = d.id;
        s.friendId = friend.id;
        s.access = access;
        shares.put(s.id, s);
        return s.id;
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private Device deviceByDid(String did) {
        for (Device d : devices.values()) {
            if (d.did.equals(did)) {
                return d;
            }
        }
        return null;
    }

    private Map<String, String> deviceEntry(Device d, Share s) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(d.id));
        m.put("name", d.name);
        m.put("uid", enc2(d.did));
        m.put("pwd", enc2(d.pwd));
        m.put("type", d.type);
        m.put("isShareDevice", s == null ? "false" : "true");
        m.put("shareDeviceId", String.valueOf(s == null ? 0 : s.id));
        m.put("shareAccess", String.valueOf(s == null ? 0 : s.access));
        m.put("suitState", d.suitState);
        m.put("recordSwitch", d.recordSwitch);
        m.put("masterId", String.valueOf(d.ownerId));
        m.put("bucketName", bucket(d));
        return m;
    }

    private Mapping mapping(String pushToken, String pkgname, String did, String os) {
        for (Mapping m : mappings.values()) {
            if (m.pushToken.equals(pushToken) && m.pkgname.equals(pkgname) && m.did.equals(did)) {
                m.os = os;
                return m;
            }
        }
        Mapping m = new Mapping();
        m.mid = nextId++;
        m.pushToken = pushToken;
        m.pkgname = pkgname;
        m.did = did;
        m.os = os;
        mappings.put(m.mid, m);
        return m;
    }

    // ---------------------------------------------------------------- endpoints

    private String route(String path, Map<String, String> p, String sid, String ip) throws Exception {
        switch (path) {
            case "/":   // the site an internet check probes
                return page("<h1>Account server</h1>");
            case "/device/user_help.jsp":
                return "cn".equals(get(p, "lang")) ? page("<h1>用户手册</h1><p>本账号服务器替身的设备使用说明。</p>")
                        : page("<h1>User manual</h1><p>How to use the device, from this stand-in account server.</p>");
            case "/sevicepolicy.htm":
            case "/sevicepolicy_en.htm":
                return page("<h1>Terms of service</h1><p>Terms of service of this stand-in account server.</p>");
            case "/privacypolicy.htm":
            case "/privacypolicy_en.htm":
                return page("<h1>Privacy policy</h1><p>Privacy policy of this stand-in account server.</p>");
            case "/user/login.html": {
                Account a = findAccount(get(p, "name"));
                if (get(p, "appkey").isEmpty() || get(p, "secret").isEmpty()) {
                    return json("-5", "appkey or secret missing", null);
                }
                if (a == null) {
                    return json("-1", "account not found", null);
                }
                if (!a.pwd.equals(get(p, "pwd"))) {
                    return json("-4", "wrong password", null);
                }
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", a.id);
                user.put("username", URLEncoder.encode(a.username, StandardCharsets.UTF_8));
                user.put("phone", a.phone);
                user.put("email", a.email);
                user.put("pwd", a.pwd);
                user.put("ip", ip);
                user.put("token", login(a));
                return json("0", "", user);
            }
            case "/user/checktoken.html": {
                Account a = session(get(p, "tk"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("name", URLEncoder.encode(a.username, StandardCharsets.UTF_8));
                data.put("ip", ip);
                data.put("id", String.valueOf(a.id));
                data.put("phone", a.phone);
                data.put("email", a.email);
                data.put("pwd", a.pwd);
                return json("0", "", data);
            }
            case "/user/checkaccount.html": {
                String account = get(p, "email_phone");
                if (account.isEmpty()) {
                    return json("-1", "account missing", null);
                }
                return findAccount(account) != null ? json("-4", "account exists", null) : json("-3", "account free", null);
            }
            case "/user/getvfcode.html": {
                String account = get(p, "email_phone");
                String type = get(p, "type");
                if (account.isEmpty() || !type.matches("[0124]")) {
                    return json("-2", "account or type missing", null);
                }
                if (type.equals("0") && findAccount(account) != null) {
                    return json("-4", "account exists", null);
                }
                if (type.equals("1") && findAccount(account) == null) {
                    return json("-2", "account not found", null);
                }
                VfSession s = new VfSession();
                s.account = account;
                s.type = type;
                s.code = String.format("%06d", random.nextInt(1000000));
                s.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
                String newSid = newToken();
                vfSessions.put(newSid, s);
                log("VERIFICATION CODE for " + account + " (type " + type + "): " + s.code);
                return json("0", "", newSid);
            }
            case "/user/checkvfcode.html": {
                VfSession s = sid == null ? null : vfSessions.get(sid);
                if (s == null) {
                    return json("-3", "no code session", null);
                }
                if (System.currentTimeMillis() > s.expires) {
                    return json("-4", "code expired", null);
                }
                if (!s.code.equals(get(p, "vfcode"))) {
                    return json("-2", "wrong code", null);
                }
                verified.put(s.account, s.type);
                return json("0", "", null);
            }
            case "/user/register.html": {
                VfSession s = sid == null ? null : vfSessions.get(sid);
                String name = get(p, "name");
                if (get(p, "appkey").isEmpty() || get(p, "secret").isEmpty()) {
                    return json("-5", "appkey or secret missing", null);
                }
                if (s == null || !s.type.equals("0") || name.isEmpty() || !s.account.endsWith(name)) {
                    return json("-7", "no code session for this account", null);
                }
                if (System.currentTimeMillis() > s.expires) {
                    return json("-2", "code expired", null);
                }
                if (!s.code.equals(get(p, "vfcode"))) {
                    return json("-3", "wrong code", null);
                }
                if (findAccount(name) != null || dec2(get(p, "pwd")).isEmpty()) {
                    return json("-4", findAccount(name) != null ? "account exists" : "password invalid", null);
                }
                Account a = new Account();
                a.id = nextId++;
                a.username = name;
                if (name.contains("@")) {
                    a.email = name;
                } else {
                    a.phone = name;
                }
                a.pwd = get(p, "pwd");
                accounts.put(a.id, a);
                vfSessions.remove(sid);
                return json("0", "", null);
            }
            case "/user/forgetpwd.html": {
                String newp = get(p, "newp");
                String account = get(p, "email_phone");
                if ("1".equals(verifiedType(account))) {
                    Account a = findAccount(account);
                    if (a == null) {
                        return json("-6", "account not found", null);
                    }
                    if (dec2(newp).isEmpty()) {
                        return json("-7", "password invalid", null);
                    }
                    if (newp.equals(a.pwd)) {
                        return json("-8", "same password", null);
                    }
                    a.pwd = newp;
                    logout(a);
                    clearVerified(account);
                    return json("0", "", null);
                }
                if (get(p, "token").isEmpty()) {
                    return json("-4", "code not verified for this account", null);
                }
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                if (!a.pwd.equals(get(p, "oldp"))) {
                    return json("-5", "wrong old password", null);
                }
                if (dec2(newp).isEmpty()) {
                    return json("-7", "password invalid", null);
                }
                if (newp.equals(a.pwd)) {
                    return json("-8", "same password", null);
                }
                a.pwd = newp;
                return json("0", "", login(a));
            }
            case "/user/modphone.html":
            case "/user/modemail.html": {
                Account a = session(get(p, "token"));
                boolean phone = path.equals("/user/modphone.html");
                String value = get(p, phone ? "phone" : "email");
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                if (value.isEmpty() || value.equals(phone ? a.phone : a.email)) {
                    return json("-2", "same as before", null);
                }
                if (!(phone ? "2" : "4").equals(verifiedType(value))) {
                    return json("-5", "code not verified for this account", null);
                }
                if (findAccount(value) != null) {
                    return json("-4", "account used", null);
                }
                if (phone) {
                    a.phone = value;
                } else {
                    a.email = value;
                }
                clearVerified(value);
                return json("0", "", null);
            }
            case "/user/modname.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                if (get(p, "name").isEmpty()) {
                    return json("-1", "name missing", null);
                }
                a.username = get(p, "name");
                return json("0", "", null);
            }
            case "/user/unregister.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                logout(a);
                accounts.remove(a.id);
                devices.values().removeIf(d -> d.ownerId == a.id);
                shares.values().removeIf(s -> s.friendId == a.id || !devices.containsKey(s.deviceId));
                return json("0", "", null);
            }
            case "/user/logout.html": {
                Account a = session(get(p, "token"));
                if (a != null) {
                    logout(a);
                }
                String pushToken = get(p, "pushtoken");
                mappings.values().removeIf(m -> !pushToken.isEmpty() && m.pushToken.equals(pushToken));
                return json("0", "", null);
            }

            case "/device/query.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                List<Map<String, String>> list = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (d.ownerId == a.id) {
                        list.add(deviceEntry(d, null));
                    }
                }
                for (Share s : shares.values()) {
                    if (s.friendId == a.id) {
                        list.add(deviceEntry(devices.get(s.deviceId), s));
                    }
                }
                return json("0", "", list);
            }
            case "/device/add.html": {
                Account a = session(get(p, "utoken"));
                if (a == null) {
                    return json("-7", "token invalid or expired", null);
                }
                String did = dec2(get(p, "did"));
                if (did.isEmpty()) {
                    return json("-3", "did empty", null);
                }
                Device d = deviceByDid(did);
                if (d != null && d.ownerId != a.id) {
                    return json("-5", "device bound to another account", null);
                }
                if (d == null) {
                    d = new Device();
                    d.id = nextId++;
                    d.ownerId = a.id;
                    d.did = did;
                    devices.put(d.id, d);
                }
                d.pwd = dec2(get(p, "pwd"));
                d.name = get(p, "name");
                d.type = get(p, "type");
                Map<String, String> data = new LinkedHashMap<>();
                data.put("deviceId", String.valueOf(d.id));
                data.put("shareId", "0");
                data.put("suitState", d.suitState);
                data.put("bucketName", bucket(d));
                data.put("recordSwitch", d.recordSwitch);
                return json("0", "", data);
            }
            case "/device/editpwd.html":
            case "/device/updatepwd.html":
            case "/device/editname.html": {
                Account a = session(get(p, "utoken"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Device d = ownDevice(a, dec2(get(p, "did")));
                if (d == null) {
                    return json("-1", "device not found", null);
                }
                if (path.equals("/device/editname.html")) {
                    d.name = URLDecoder.decode(get(p, "name"), StandardCharsets.UTF_8);
                } else {
                    d.pwd = dec2(get(p, "pwd"));
                }
                return json("0", "", null);
            }
            case "/device/delete.html":
            case "/device/deldoorbell.html": {
                Account a = session(get(p, "utoken"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                String did = dec2(get(p, "did"));
                if ("true".equals(get(p, "isShareDevice"))) {
                    Share s = get(p, "shareDeviceId").matches("\\d+") ? shares.get(Integer.valueOf(get(p, "shareDeviceId"))) : null;
                    if (s == null || s.friendId != a.id) {
                        return json("-2", "share already removed", null);
                    }
                    shares.remove(s.id);
                    return json("0", "", null);
                }
                Device d = deviceByDid(did);
                if (d == null) {
                    return json("-2", "device already removed", null);
                }
                if (d.ownerId != a.id) {
                    return json("-4", "not the owner", null);
                }
                devices.remove(d.id);
                shares.values().removeIf(s -> s.deviceId == d.id);
                return json("0", "", null);
            }
            case "/device/switchstate.html": {
                Account a = get(p, "userId").matches("\\d+") ? accounts.get(Integer.valueOf(get(p, "userId"))) : null;
                Device d = a == null ? null : ownDevice(a, dec2(get(p, "did")));
                if (d == null) {
                    return jsonOf("code", "-1", "error", "device not found");
                }
                if (d.suitState.equals("-2")) {
                    return jsonOf("code", "-2", "error", "no cloud plan for this device");
                }
                d.recordSwitch = get(p, "state").equals("1") ? "1" : "0";
                return jsonOf("code", "0", "error", "");
            }

            case "/push/mapping.html": {
                if (get(p, "token").isEmpty() || get(p, "did").isEmpty()) {
                    return jsonOf("status", "-1", "error", "push token or did missing");
                }
                Mapping m = mapping(get(p, "token"), get(p, "pkgname"), get(p, "did"), get(p, "os"));
                return jsonOf("status", "0", "mid", String.valueOf(m.mid));
            }
            case "/push/updatepush.html": {
                Mapping m = get(p, "mid").matches("\\d+") ? mappings.get(Integer.valueOf(get(p, "mid"))) : null;
                if (m == null) {
                    return jsonOf("status", "-1", "error", "unknown mapping");
                }
                if (!get(p, "did").isEmpty() && !get(p, "did").equals(m.did)) {
                    return jsonOf("status", "-2", "error", "mapping belongs to another device");
                }
                m.ispush = get(p, "ispush").equals("0") ? "0" : "1";
                return jsonOf("status", "0");
            }
            case "/push/sync.html": {
                String pushToken = get(p, "token");
                if (pushToken.isEmpty()) {
                    return jsonOf("status", "-1", "error", "push token missing", "count", "0");
                }
                List<Map<String, String>> data = new ArrayList<>();
                List<String> dids = new ArrayList<>();
                JsonObject list = JsonParser.parseString(get(p, "dids").isEmpty() ? "{}" : get(p, "dids")).getAsJsonObject();
                if (list.has("data")) {
                    for (JsonElement e : list.getAsJsonArray("data")) {
                        String did = e.getAsJsonObject().get("did").getAsString();
                        Map<String, String> entry = new LinkedHashMap<>();
                        entry.put(did, String.valueOf(mapping(pushToken, get(p, "pkgname"), did, get(p, "os")).mid));
                        data.add(entry);
                        dids.add(did);
                    }
                }
                mappings.values().removeIf(m -> m.pushToken.equals(pushToken) && m.pkgname.equals(get(p, "pkgname")) && !dids.contains(m.did));
                return jsonOf("status", "0", "count", String.valueOf(data.size()), "data", data);
            }
            case "/push/delmapping.html": {
                String mid = get(p, "mid");
                if (!mid.matches("\\d+")) {
                    return jsonOf("status", "-1", "error", "bad mid");
                }
                Mapping m = mappings.get(Integer.valueOf(mid));
                if (m != null && !get(p, "did").isEmpty() && !m.did.equals(get(p, "did"))) {
                    return jsonOf("status", "-2", "error", "mapping belongs to another device");
                }
                mappings.remove(Integer.valueOf(mid));
                return jsonOf("status", "0", "mid", mid);
            }

            case "/cloud/access.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "-3", null);
                }
                Device planned = null;
                for (Device d : devices.values()) {
                    if (d.ownerId == a.id && !d.suitState.equals("-2")) {
                        planned = d;
                    }
                }
                if (planned == null) {
                    return json("-4", "-4", null);
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("nowUseBucketName", bucket(planned));
                data.put("access", newToken());
                data.put("secret", newToken());
                data.put("securitytoken", newToken());
                data.put("expires_at", "3600");
                return json("0", "get ast success", data);
            }
            case "/cloud/orderinfo.html": {
                if (session(get(p, "token")) == null) {
                    return jsonOf("code", -3, "state", "-3");
                }
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("state", orders.getOrDefault(get(p, "orderNo"), 0));
                order.put("price", "0");
                order.put("orderNo", get(p, "orderNo"));
                order.put("retain1", "");
                return jsonOf("code", 0, "state", "0", "data", order);
            }
            case "/app/checkversion.html": {
                String latest = firmware.get(get(p, "pkgname"));
                return latest == null ? jsonOf("status", "-1", "error", "no firmware for this model") : jsonOf("status", "0", "version", latest);
            }
            case "/suit/new_index":
            case "/suit/new_index_en": {
                // the plan mall: WeChat Pay hands the order to the app's bridge, Alipay goes to the cashier URL the app intercepts
                Account a = session(get(p, "token"));
                if (a == null || ownDevice(a, dec2(get(p, "did"))) == null) {
                    return page("<script>webkit.onError(-3)</script>");
                }
                StringBuilder plans = new StringBuilder("<h3>" + html(get(p, "deviceName")) + "</h3>");
                for (int days : new int[]{3, 7, 30}) {
                    plans.append("<p>").append(days).append(" days <button onclick=\"buy(").append(days)
                            .append(",1)\">WeChat Pay</button> <button onclick=\"buy(").append(days).append(",0)\">Alipay</button></p>");
                }
                return page(plans + "<script>function buy(days, wx) { fetch('order?token=" + html(URLEncoder.encode(get(p, "token"), StandardCharsets.UTF_8))
                        + "&did=" + html(URLEncoder.encode(get(p, "did"), StandardCharsets.UTF_8)) + "&suit=' + days).then(r => r.json()).then(o => wx"
                        + " ? webkit.wxPayNative(o.appId, o.partnerId, o.prepayId, o.nonceStr, o.timeStamp, o.package, o.sign, o.orderNo)"
                        + " : location.href = 'https://mapi.alipay.com/gateway.do?out_trade_no=' + o.orderNo); }</script>");
            }
            case "/suit/order": {
                // an unpaid order; nothing here pays it (only a test's setOrderState)
                Account a = session(get(p, "token"));
                if (a == null || ownDevice(a, dec2(get(p, "did"))) == null || !get(p, "suit").matches("3|7|30")) {
                    return jsonOf("code", -1);
                }
                String orderNo = String.format("%018d%02d", Math.floorMod(random.nextLong(), 1000000000000000000L), Integer.parseInt(get(p, "suit")));
                orders.put(orderNo, 0);
                String nonce = newToken(), time = String.valueOf(System.currentTimeMillis() / 1000);
                return jsonOf("code", 0, "appId", "WECHAT_APP_ID_PLACEHOLDER", "partnerId", "1900000000", "prepayId", "wx" + orderNo,
                        "nonceStr", nonce, "timeStamp", time, "package", "Sign=WXPay", "sign", hex("SHA-256", orderNo + nonce + time), "orderNo", orderNo);
            }
            case "/backstage/welfareCenter": {
                // the rewards page for the payload {"uid", "dids": [{"name", "did"}]}; an ad earns points, never a plan
                JsonObject payload;
                try {
                    payload = JsonParser.parseString(dec2(get(p, "payload"))).getAsJsonObject();
                } catch (RuntimeException e) {
                    return page("<p>invalid request</p>");
                }
                Account a = payload.get("uid").getAsString().matches("\\d+") ? accounts.get(payload.get("uid").getAsInt()) : null;
                if (a == null) {
                    return page("<p>invalid request</p>");
                }
                StringBuilder body = new StringBuilder("<p>points: " + a.points + "</p>");
                for (JsonElement e : payload.getAsJsonArray("dids")) {
                    body.append("<p>").append(html(e.getAsJsonObject().get("name").getAsString())).append("</p>");
                }
                return page(body + "<button onclick=\"webkit.showAd(JSON.stringify({wcId: '1'}))\">Watch an ad</button>");
            }
            case "/drp/order/getInfo": {
                String orderNo = dec2(get(p, "orderNo"));
                orderNo = orderNo.startsWith("order_crc-") ? orderNo.substring("order_crc-".length()) : orderNo;
                return jsonOf("state", orders.getOrDefault(orderNo, 0));
            }
            case "/cloud/welfarechange.html": {
                String userId = get(p, "userId");
                Account a = userId.matches("\\d+") ? accounts.get(Integer.valueOf(userId)) : null;
                if (a == null) {
                    return jsonOf("code", 0, "state", "-2", "data", "unknown user");
                }
                long timestamp = Long.parseLong(get(p, "timestamp").isEmpty() ? "0" : get(p, "timestamp"));
                String key = hex("MD5", userId + (timestamp / 3600000L) + "YOUR_API_KEY").substring(0, 16).toUpperCase();
                Map<String, String> signed = new TreeMap<>();
                signed.put("userId", userId);
                signed.put("timestamp", get(p, "timestamp"));
                signed.put("nonce", get(p, "nonce"));
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : signed.entrySet()) {
                    sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
                }
                if (!hex("SHA-256", sb + "&key=" + key).toUpperCase().equals(get(p, "sign"))) {
                    return jsonOf("code", 0, "state", "-1", "data", "bad sign");
                }
                a.points += Integer.parseInt(get(p, "quantity").matches("\\d+") ? get(p, "quantity") : "0");
                return jsonOf("code", 0, "state", "0", "data", String.valueOf(a.points));
            }

            case "/share/sign.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Device d = ownDevice(a, get(p, "did"));
                if (d == null || !String.valueOf(d.id).equals(get(p, "deviceId"))) {
                    return json("-1", "device not found", null);
                }
                if (!get(p, "access").matches("[12]") || !get(p, "time").matches("\\d+")) {
                    return json("-2", "bad access or time", null);
                }
                return json("0", "", shareSign(String.valueOf(a.id), d.did, get(p, "deviceId"), get(p, "access"), get(p, "time")));
            }
            case "/share/qrcode.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                String sign = shareSign(get(p, "masterId"), get(p, "did"), get(p, "deviceId"), get(p, "access"), get(p, "time"));
                if (!sign.equals(get(p, "sign"))) {
                    return json("-4", "bad share code", null);
                }
                if (System.currentTimeMillis() - Long.parseLong(get(p, "time")) > SHARE_QR_LIFETIME_MS) {
                    return json("-5", "share code expired", null);
                }
                Device d = devices.get(Integer.valueOf(get(p, "deviceId")));
                if (d == null || !d.did.equals(get(p, "did")) || !String.valueOf(d.ownerId).equals(get(p, "masterId"))) {
                    return json("-6", "device not found", null);
                }
                if (isShared(d, a)) {
                    return json("-8", "already shared", null);
                }
                if (d.ownerId == a.id) {
                    return json("-8", "own device", null);
                }
                return json("0", "", share(d, a, Integer.parseInt(get(p, "access"))));
            }
            case "/share/device.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Device d = ownDevice(a, get(p, "did"));
                if (d == null || !String.valueOf(d.id).equals(get(p, "deviceId"))) {
                    return json("-1", "device not found", null);
                }
                if (!get(p, "access").matches("[12]")) {
                    return json("-2", "bad access", null);
                }
                Account friend = findAccount(get(p, "toAccount"));
                if (friend == null) {
                    return json("-6", "account not found", null);
                }
                if (friend.id == a.id) {
                    return json("-4", "cannot share with yourself", null);
                }
                if (isShared(d, friend)) {
                    return json("-7", "already shared", null);
                }
                return json("0", "", share(d, friend, Integer.parseInt(get(p, "access"))));
            }
            case "/share/userlist.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Device d = ownDevice(a, get(p, "did"));
                if (d == null) {
                    return json("-1", "device not found", null);
                }
                List<Map<String, Object>> users = new ArrayList<>();
                for (Share s : shares.values()) {
                    Account f = accounts.get(s.friendId);
                    if (s.deviceId == d.id && f != null) {
                        Map<String, Object> u = new LinkedHashMap<>();
                        u.put("id", f.id);
                        u.put("sharedId", s.id);
                        u.put("phone", f.phone);
                        u.put("email", f.email);
                        u.put("access", s.access);
                        users.add(u);
                    }
                }
                return json("0", "", users);
            }
            case "/share/unshare.html":
            case "/share/updateaccess.html": {
                Account a = session(get(p, "token"));
                if (a == null) {
                    return json("-3", "token invalid or expired", null);
                }
                Device d = ownDevice(a, get(p, "did"));
                Share s = get(p, "shareId").matches("\\d+") ? shares.get(Integer.valueOf(get(p, "shareId"))) : null;
                if (d == null || s == null || s.deviceId != d.id || !String.valueOf(s.friendId).equals(get(p, "friendId"))) {
                    return json("-1", "share not found", null);
                }
                if (path.equals("/share/unshare.html")) {
                    shares.remove(s.id);
                } else if (get(p, "access").matches("[12]")) {
                    s.access = Integer.parseInt(get(p, "access"));
                } else {
                    return json("-2", "bad access", null);
                }
                return json("0", "", null);
            }
            default:
                return null;
        }
    }
}
