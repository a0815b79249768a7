/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the camera on the far side of a
 * session. It keeps each device's settings (what a set command stores, the next get returns),
 * checks the login password, answers every io-control command the app sends with the reply type
 * and little-endian layout the app parses, lists the clips on its card (one per hour at hh:10:00
 * for the last 7 days, erased by a format) and draws its video as generated JPEG pictures.
 */
package com.ixrelor.ipcam.lib.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plays the camera side of a session, with one instance per device id; the id is trimmed and
 * upper-cased, and the instance is created on its first get only when the devices setting lists a
 * password for it. Every session for one id therefore shares its settings map, plans, password and
 * clock offset. handle turns each request type into one reply through the session's reply method,
 * and set commands store values under string keys that later get commands read back with defaults.
 * Clip lists are worked out again from the system clock on each call, dropping clips that start
 * before the last format, while setTime shifts only now().
 */
final class StandInCamera {
    static final int WIDTH = 640, HEIGHT = 360, FPS = 10;
    private static final int DAYS = 7, CARD_MB = 30720;
    private static final Map<String, StandInCamera> DEVICES = new HashMap<>();

    final String did;
    final boolean doorbell;
    String password, name;
    private final Map<String, Integer> settings = new HashMap<>();
    private final byte[][] plans = new byte[20][];
    private String ssid = "StandIn-Net";
    private long clockOffset, erasedBefore;
    private int patch = 3;

    /** The stand-in camera with this id, or null when the devices setting has none. */
    static synchronized StandInCamera get(String did) {
        String pw = StandInDevices.password(did);
        if (pw == null) {
            return null;
        }
        StandInCamera cam = DEVICES.get(did.trim().toUpperCase(Locale.ROOT));
        if (cam == null) {
            cam = new StandInCamera(did.trim().toUpperCase(Locale.ROOT), pw);
            DEVICES.put(cam.did, cam);
        }
        return cam;
    }

    private StandInCamera(String did, String pw) {
        this.did = did;
        this.doorbell = did.contains("YSKJA");
        this.password = pw;
        this.name = did;
    }

    private int get(String key, int def) {
        Integer v = settings.get(key);
        return v == null ? def : v;
    }

    private static ByteBuffer buf(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] ints(int... values) {
        ByteBuffer b = buf(Math.max(8, values.length * 4));
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    static int i32(byte[] q, int off) {
        return q.length >= off + 4 ? buf(4).put(q, off, 4).getInt(0) : 0;
    }

    /** Text of a fixed field, up to its first NUL. */
    static String text(byte[] q, int off, int len) {
        int end = off;
        while (end < Math.min(q.length, off + len) && q[end] != 0) {
            end++;
        }
        return off < end ? new String(q, off, end - off, StandardCharsets.UTF_8) : "";
    }

    private static byte[] field(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
    }

    /** Login reply: [0] 0 accepted / 1 wrong password, [8..11] capability bits. */
    byte[] login(byte[] q) {
        byte[] r = new byte[12];
        r[0] = (byte) (password.equals(text(q, 0, 64)) ? 0 : 1);
        String caps = StandInDevices.caps(did);
        String[] hex = (caps != null ? caps : doorbell ? "F5,B7,17,01" : "F5,B7,16,01").split(",");
        for (int i = 0; i < 4 && i < hex.length; i++) {
            r[8 + i] = (byte) Integer.parseInt(hex[i].trim(), 16);
        }
        return r;
    }

    /** Answers one command of a logged-in session through s.reply. */
    void handle(Base_P2P_Api s, int type, byte[] q) {
        byte[] ok = new byte[8];
        switch (type) {
            case 1: s.live = true; s.liveStart = System.currentTimeMillis(); s.reply(2, ints(0, WIDTH, HEIGHT, FPS)); break;
            case 3: s.live = false; s.reply(19, ok); break;
            case 4: case 5: case 7: s.reply(type, ok); break;
            case 6: s.reply(6, new byte[4]); break;
            case 784: settings.put("recmode", i32(q, 4)); settings.put("recplan", q.length > 8 ? (int) q[8] : 0); s.reply(785, ok); break;
            case 786: s.reply(787, buf(12).putInt(0).putInt(get("recmode", 1)).putShort((short) get("recsec", 60)).array()); break;
            case 792: s.reply(793, dayList(time(q, 4), time(q, 12) + 59999)); break;
            case 794: s.playControl(q); break;
            case 804: settings.put("motion", i32(q, 0)); settings.put("sens", i32(q, 4)); s.reply(805, ok); break;
            case 806: s.reply(807, ints(get("motion", 1) & 1, get("sens", 50))); break;
            case 816: s.reply(817, info()); break;
            case 818: boolean same = password.equals(text(q, 0, 32)); if (same) password = text(q, 32, 32); s.reply(819, ints(same ? 0 : -1, 0)); break;
            case 832: s.reply(833, wifiList()); break;
            case 834: ssid = text(q, 0, 32); s.reply(835, ok); break;
            case 880: settings.put("videomode", q.length > 4 ? (int) q[4] : 0); s.reply(881, ok); break;
            case 882: s.reply(883, buf(8).putInt(0).put((byte) get("videomode", 0)).array()); break;
            case 896: format(); s.reply(897, ok); break;
            case 1090: s.reply(1091, ok); break;
            case 1105: s.reply(1106, field(name, name.getBytes(StandardCharsets.UTF_8).length + 1)); break;
            case 1107: name = text(q, 0, 24); s.reply(1108, field(name, name.getBytes(StandardCharsets.UTF_8).length + 1)); break;
            case 1137: s.reply(1138, timeInfo()); break;
            case 1139: setTime(q); s.reply(1140, ok); break;
            case 1287: s.reply(1288, monthFlags(i32(q, 4), i32(q, 8))); break;
            case 4097: byte[] ptz = Arrays.copyOf(q, Math.max(8, q.length)); ptz[6] = 0; s.reply(4097, ptz); break;
            case 33032: s.reply(33033, ints(0, get("img0", 0), get("img1", 0), get("img2", 0), get("img3", 0))); break;
            case 33034: for (int i = 0; i < 4; i++) if (i32(q, 4 + 4 * i) != 100) settings.put("img" + i, i32(q, 4 + 4 * i)); s.reply(33035, ok); break;
            case 33044: if (i32(q, 0) == 1) format(); else reset(); s.reply(33045, ok); break;
            case 33046: patch++; s.reply(33047, ok); break;
            case 33048: s.reply(33049, ints(get("mic", 50), get("speaker", 50))); break;
            case 33050: settings.put("mic", i32(q, 0)); settings.put("speaker", i32(q, 4)); s.reply(33051, ok); break;
            case 33068: s.reply(33069, ints(s.prepareDownload(record(time(q, 4))))); break;
            case 33070: s.stopDownload(); s.reply(33071, ok); break;
            case 33116: s.reply(33117, ints(get("led", 1))); break;
            case 33124: s.reply(33125, ints(get("ir", 1))); break;
            case 33126: settings.put("ir", i32(q, 0)); s.reply(33127, ok); break;
            case 33128: s.reply(33129, buf(8).putInt(0).put((byte) 2).array()); break;
            case 33138: s.reply(33139, planList()); break;
            case 33140: case 33142: setPlan(q, type == 33140); s.reply(type + 1, ok); break;
            case 33144: break; // cloud status notice: the device only takes note
            case 33146: s.reply(33147, ints(get("track", 0))); break;
            case 33148: settings.put("track", i32(q, 0)); s.reply(33149, ok); break;
            case 33280: s.reply(33281, ints(0, get("human", 1))); break;
            case 33282: settings.put("human", i32(q, 4)); s.reply(33283, ok); break;
            case 33286: settings.put("sound", i32(q, 0)); s.reply(33287, ok); break;
            case 33288: s.reply(33289, ints(0, get("flip", 0))); break;
            case 33290: settings.put("flip", i32(q, 4)); s.reply(33291, ok); break;
            case 33294: settings.put("alarmsec", i32(q, 4)); s.reply(33295, ok); break;
            case 33300: settings.put("backlight", i32(q, 0)); s.reply(33301, ok); break;
            case 33302: s.reply(33303, ints(85)); break;
            case 33306: settings.put("recsec", i32(q, 0)); s.reply(33307, ok); break;
            case 33310: s.reply(33311, fileList()); break;
            case 33312: s.doorbellPlayControl(q); break;
            case 33314: s.reply(33315, buf(8).put((byte) 80).array()); break;
            default: Log.w("IpCamStandIn", did + " has no answer to command " + type);
        }
    }

    private void reset() {
        settings.clear();
        Arrays.fill(plans, null);
        password = StandInDevices.password(did);
        name = did;
        clockOffset = 0;
    }

    private void format() {
        erasedBefore = System.currentTimeMillis();
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private byte[] info() {
        int usedMb = 8 * records(0, Long.MAX_VALUE).size();
        if (doorbell) {
            return String.format(Locale.ROOT, "<PIR>%d</PIR><AUDIOVOL>%d</AUDIOVOL><f>%.2f</f><t>%.2f</t><TIME_ZONE>%d</TIME_ZONE>"
                            + "<LOCALIP>127.0.0.1</LOCALIP><VERSION>1.0.%d</VERSION><WIFIVERSION>1.0.0</WIFIVERSION><DEVLED>%d</DEVLED>"
                            + "<VIDEOFLIP>%d</VIDEOFLIP><HUMAN_DETECTION>%d</HUMAN_DETECTION>", get("motion", 1) & 1, get("speaker", 50),
                    (CARD_MB - usedMb) / 1024f, CARD_MB / 1024f, get("tz", 8), patch, get("led", 1), get("flip", 0), get("human", 1))
                    .getBytes(StandardCharsets.UTF_8);
        }
        return buf(64).put(field("STANDIN-IPC", 16)).put(field("STAND-IN", 16)).putInt(0).putInt(1).putInt(CARD_MB)
                .putInt(CARD_MB - usedMb).putShort((short) 1).putShort((short) 0).putShort((short) patch).array();
    }

    private byte[] wifiList() {
        List<String> names = new ArrayList<>(Arrays.asList("StandIn-Net", "Neighbour-2G", "Guest-5G"));
        if (!names.contains(ssid)) {
            names.add(0, ssid);
        }
        ByteBuffer b = buf(4 + 36 * names.size()).putInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            b.put(field(names.get(i), 32)).put((byte) 4).put((byte) 0).put((byte) (90 - 20 * i)).put((byte) (names.get(i).equals(ssid) ? 1 : 0));
        }
        return b.array();
    }

    private byte[] timeInfo() {
        int tz = get("tz", 8), min = get("tzmin", 0);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d:%02d", tz, min)));
        ByteBuffer b = buf(276).putInt(276).putInt(0).putInt(tz).put(f.format(new Date(now())).getBytes(StandardCharsets.UTF_8));
        b.position(268);
        return b.putInt((int) (now() / 1000L)).putInt(min).array();
    }

    private void setTime(byte[] q) {
        settings.put("tz", i32(q, 8));
        settings.put("tzmin", i32(q, 272));
        long epoch = i32(q, 268) & 0xffffffffL;
        if (epoch > 0) {
            clockOffset = epoch * 1000L - System.currentTimeMillis();
        }
    }

    private byte[] planList() {
        ByteBuffer b = buf(168);
        int n = 0;
        for (byte[] p : plans) {
            n += p == null ? 0 : 1;
        }
        b.putInt(n);
        for (byte[] p : plans) {
            b.put(p == null ? new byte[8] : p);
        }
        return b.array();
    }

    private void setPlan(byte[] q, boolean add) {
        int idx = q.length > 0 ? q[0] : 0;
        if (idx >= 1 && idx <= plans.length) {
            plans[idx - 1] = add ? Arrays.copyOf(q, 8) : null;
        }
    }

    /** DateTime8 at off (LE16 year, month, day, weekday, hour, minute, second) as local epoch ms. */
    static long time(byte[] q, int off) {
        if (q.length < off + 8) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((q[off] & 0xff) | (q[off + 1] & 0xff) << 8, q[off + 2] - 1, q[off + 3], q[off + 5], q[off + 6], q[off + 7]);
        return c.getTimeInMillis();
    }

    private static byte[] dateTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return buf(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH))
                .put((byte) c.get(Calendar.DAY_OF_WEEK)).put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
                .put((byte) c.get(Calendar.SECOND)).array();
    }

    /** Clips starting within [from, to]: {start ms, duration s, event type 1-5}. */
    List<long[]> records(long from, long to) {
        List<long[]> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 10);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1 - DAYS);
        for (int i = 0; i < DAYS * 24; i++, c.add(Calendar.HOUR_OF_DAY, 1)) {
            long start = c.getTimeInMillis();
            int hour = c.get(Calendar.HOUR_OF_DAY), seconds = 30 + 15 * (hour % 4);
            if (start >= from && start <= to && start >= erasedBefore && start + seconds * 1000L <= now) {
                out.add(new long[]{start, seconds, hour % 5 + 1});
            }
        }
        return out;
    }

    long[] record(long start) {
        List<long[]> r = records(start, start);
        return r.isEmpty() ? null : r.get(0);
    }

    private byte[] dayList(long from, long to) {
        List<long[]> rs = records(from, to);
        ByteBuffer b = buf(16 + 12 * rs.size()).putInt(0).putInt(rs.size()).putInt(rs.size()).put((byte) 0).put((byte) 1);
        b.position(16);
        for (long[] r : rs) {
            b.put(dateTime(r[0])).put((byte) r[2]).put((byte) 0).putShort((short) r[1]);
        }
        return b.array();
    }

    private byte[] monthFlags(int year, int month) {
        ByteBuffer b = buf(4 + 31).putInt(0);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        for (int day = 1; day <= c.getActualMaximum(Calendar.DAY_OF_MONTH); day++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            b.put((byte) (records(c.getTimeInMillis(), c.getTimeInMillis() + 86399999L).isEmpty() ? 0 : 1));
        }
        return b.array();
    }

    /** Doorbell file list: status 0, then lines "<epoch s>_<seconds>_<PIR|BELL>.mp4" from byte 4. */
    private byte[] fileList() {
        StringBuilder sb = new StringBuilder();
        for (long[] r : records(0, Long.MAX_VALUE)) {
            sb.append(r[0] / 1000L).append('_').append(r[1]).append('_').append(r[2] == 1 ? "PIR" : "BELL").append(".mp4\n");
        }
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        return buf(4 + text.length + 1).putInt(0).put(text).array();
    }

    /** A clip's file as the stand-in stores it: an MP4 video of one picture per second of the clip, null when it can't be made. */
    byte[] clip(long[] r) {
        File file = null;
        try {
            file = File.createTempFile("clip", ".mp4");
            try (OutputStream out = Base_P2P_Api.mp4(file.getPath(), 1)) {
                for (int s = 0; s < r[1]; s++) {
                    out.write(picture("RECORD", r[0] + s * 1000L));
                }
            }
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.w("IpCamStandIn", "clip of " + did + " not made: " + e);
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** One generated video picture: the device id, a label and the clock, with a moving seconds bar. */
    byte[] picture(String label, long ms) {
        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(20, 60 + (did.hashCode() & 0x7f), 110));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(HEIGHT / 10f);
        int sec = (int) (ms / 1000L % 60);
        c.drawRect(sec * WIDTH / 60f, HEIGHT * 11 / 12f, (sec + 1) * WIDTH / 60f, HEIGHT, p);
        c.drawText(did + "  " + label, WIDTH / 20f, HEIGHT / 4f, p);
        c.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms)), WIDTH / 20f, HEIGHT / 2f, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
        bmp.recycle();
        return out.toByteArray();
    }
}
