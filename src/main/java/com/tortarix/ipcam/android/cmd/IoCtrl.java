/*
 * Connects a camera through one static Player, sends on/off settings as a CMD_Head through the
 * IpCamManager singleton, and builds or parses the fixed-size byte payloads used by such commands.
 * connect closes any existing player before storing a new one, so the static field holds one
 * connection at a time. The encoder classes write little-endian ints, single bytes or strings at
 * fixed offsets into a new array of constant length, leaving unwritten bytes zero. The decoder
 * classes and string helpers read fields back from received arrays at fixed offsets.
 * sendSettingCmd builds its payload with SixByteCommand.
 */
package com.tortarix.ipcam.android.cmd;

import android.content.Context;

import app.ui.Player;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tutk.IOTC.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 命令管理
 */
public abstract class IoCtrl {

    /**
     * 播放器
     */
    public static Player player;

    public static boolean containsInvalidChar(String str) {
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!isValidXmlChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开启或者关闭功能
     */
    public static void sendSettingCmd(String deviceid, int function, int bEnable) {
        // any other function value sends a null command
        CMD_Head cmdParams = null;
        // Each handled case puts the function number in byte 0 and the fixed byte 0x08 in byte 1.
        // For cases 1, 2, 3 and 6, bEnable is cut to its low byte and placed in byte 3. Example:
        // function 2 with bEnable 1 gives 02 08 00 01 00 00 00 00, while bEnable 256 puts 00 in
        // byte 3.
        switch (function) {
            case 0:
                // bEnable is ignored here: byte 3 is always 0, so the same payload 00 08 00 00 00
                // 00 00 00 is sent whatever value is passed.
                cmdParams = new CMD_Head(deviceid, 1005, 4097,
                        SixByteCommand.encode((byte)0x00, (byte)0x08,(byte) 0x00, (byte)0x00, (byte)0x00, (byte)0x00));
                break;
            case 1:
                cmdParams = new CMD_Head(deviceid, 1005, 4097,
                        SixByteCommand.encode((byte)0x01, (byte)0x08,(byte) 0x00, (byte)bEnable, (byte)0x00, (byte)0x00));
                break;
            case 2:
                cmdParams = new CMD_Head(deviceid, 1005, 4097,
                        SixByteCommand.encode((byte)0x02, (byte)0x08,(byte) 0x00, (byte)bEnable, (byte)0x00, (byte)0x00));
                break;
            case 3:
                cmdParams = new CMD_Head(deviceid, 1005, 4097,
                        SixByteCommand.encode((byte)0x03, (byte)0x08,(byte) 0x00, (byte)bEnable, (byte)0x00, (byte)0x00));
                break;
            case 6:
                cmdParams = new CMD_Head(deviceid, 1005, 4097,
                        SixByteCommand.encode((byte)0x06, (byte)0x08,(byte) 0x00, (byte)bEnable, (byte)0x00, (byte)0x00));
                break;
        }
        IpCamManager.getInstance().sendCmd(cmdParams);
    }

    /**
     * Decodes the whole array as UTF-8, then trim() drops leading and trailing chars up to U+0020,
     * which includes NUL padding: {'a','b',0,0} gives "ab". A NUL between other characters stays
     * in the string.
     */
    public static String decodeUtf8Trimmed(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    /**
     * Accepts NUL, tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD. The other control chars below 0x20
     * and the surrogate range 0xD800–0xDFFF are rejected.
     */
    private static boolean isValidXmlChar(char c) {
        return (c == 0x0) || (c == 0x9) || (c == 0xA) || (c == 0xD)
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }


    /**
     * Maps each byte to a char by a plain cast, not through a charset, so only ASCII comes through
     * unchanged: a negative byte such as 0xC3 sign-extends to char 0xFFC3. Stops before the first
     * 0 byte, returns the whole array when there is none, and does not trim.
     */
    public static String bytesToStringUntilNul(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) break;
            sb.append((char) data[i]);
        }
        return sb.toString();
    }

    /**
     * Decodes up to the first NUL byte; without a NUL byte the whole array is decoded.
     */
    public static String decodeUtf8UntilNul(byte[] data) {
        // len becomes 0 when the NUL is at index 0, so that case returns an empty string.
        int len = data.length;
        // Scans for the first 0 byte. For example, {0x41, 0x20, 0x00, 0x42} sets len to 2, decodes
        // "A " and trim() returns "A", so bytes after the NUL are never decoded.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                len = i;
                break;
            }
        }
        return new String(data, 0, len, StandardCharsets.UTF_8).trim();
    }

    /**
     * 连接
     */
    public static void connect(Context context, String deviceCode) {
        //先关闭之前的连接
        if (player != null) {
            // Closing comes first because assigning the new Player below drops this class's only
            // reference to the old one.
            player.close();
        }

        //创建连接
        player = new Player();
        player.open(context, null, deviceCode);
    }

    /**
     * Reads a fixed 36-byte record: bytes 0–31 go into data, then tag, mode, level and extra take
     * one byte each at 32–35.
     */
    public static class Header36Fields {
        public byte[] data = new byte[32];
        public byte tag;
        public byte mode;
        public byte level;
        public byte extra;

        /**
         * data must hold at least 36 bytes or the copy or indexing throws; bytes past 35 are
         * ignored. this.data is a separate array, so later changes to the argument do not reach
         * it.
         */
        public Header36Fields(byte[] data) {
            System.arraycopy(data, 0, this.data, 0, this.data.length);
            tag = data[32];
            mode = data[33];
            level = data[34];
            extra = data[35];
        }

        /**
         * Equals the 32 + 4 bytes the constructor consumes.
         */
        public static int getSize() {
            return 36;
        }
    }

    /**
     * Writes a, b and c at offsets 0, 4 and 8, and bytes 12–19 stay zero. Example: encode(1, 2, 3)
     * gives 01 00 00 00 02 00 00 00 03 00 00 00 followed by eight zeros.
     */
    public abstract static class IntBuffer20 {
        public static final byte[] encode(int a, int b, int c) {
            ByteBuffer buf = ByteBuffer.allocate(20);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.putInt(b);
            buf.putInt(c);
            // Rewinding is needed because get copies from the current position. With the limit
            // untouched, remaining() becomes the full 20, so the padding is returned too; without
            // the rewind only the last 8 zero bytes would be copied.
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Byte a goes at 0, b starts at offset 1 and c follows right after b, so c's offset depends on
     * b's length; unused tail bytes stay zero. If b and c together exceed 131 bytes, put throws
     * BufferOverflowException.
     */
    public abstract static class Buffer132 {
        public static byte[] encode(byte a, byte[] b, byte[] c) {
            ByteBuffer buf = ByteBuffer.allocate(132);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(a);
            buf.put(b);
            buf.put(c);
            buf.position(0);
            byte[] e = new byte[buf.remaining()];
            buf.get(e);
            return e;
        }
    }

    /**
     * Puts a in bytes 0–3 little-endian and leaves 4–7 zero. IntBuffer8, IntBuffer8C, IntBuffer8D,
     * IntBuffer8F and IntBuffer8G build the same layout.
     */
    public static abstract class IntBuffer8E {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] e = new byte[buf.remaining()];
            buf.get(e);
            return e;
        }

    }

    /**
     * 视频格式
     */
    public enum ENUM_VIDEO_CODECID {
        CODECID_UNKN(0), // unknown Codecid

        CODECID_V_H264(0x01), // H264
        CODECID_V_H265(0x02); // H265

        private int value = 0;

        private ENUM_VIDEO_CODECID(int value) {
            this.value = value;
        }

        /**
         * Returns the code fixed at construction: 0, 1 or 2.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Mutable holder whose fields are all public. Each constructor fills a different subset and
     * leaves the rest at their initial values: empty strings for user and password, null for name,
     * deviceId and dateTime, false for enabled and zero otherwise.
     */
    public static class CommandState {
        public String user = "";
        public DateTimeStruct dateTime;
        public String password = "";
        public int quality;
        public int bitrate;
        public int frameRate;
        public boolean enabled = false;
        public byte[] head = new byte[8];
        public byte type;
        public byte flag;
        public byte[] lengthBytes = new byte[2];
        public int duration;
        public String name = null;
        public int channel = 0;
        public int index = 0;
        public int sequence = 0;
        public int playOffset = 0;
        public int count = 0;
        public long timestamp;
        public String deviceId;
        public int codec;

        public CommandState() {
        }

        /**
         * type is cut to its low byte. offset is stored in sequence and count in duration, so the
         * playOffset and count fields stay 0.
         */
        public CommandState(int index, int type, int offset, int count, int channel) {
            this.type = (byte) type;
            this.index = index;
            this.duration = count;
            this.channel = channel;
            this.sequence = offset;
        }

        /**
         * Parses a 12-byte header: head from bytes 0–7, type at 8, flag at 9, and duration from
         * bytes 10–11 through Packet.byteArrayToShort_Little. raw needs at least 12 bytes or the
         * copies throw.
         */
        public CommandState(byte[] raw) {
            System.arraycopy(raw, 0, head, 0, head.length);
            type = raw[8];
            flag = raw[9];
            System.arraycopy(raw, 10, lengthBytes, 0, lengthBytes.length);
            duration = Packet.byteArrayToShort_Little(lengthBytes, 0);
        }

        /**
         * Equals the 12 bytes the byte[] constructor reads.
         */
        public static int getLength() {
            return 12;
        }

    }

    /**
     * 8-byte date-time record: year as a short at 0–1, then month, day, weekday, hour, minute and
     * second at one byte each in 2–7.
     */
    public static class DateTimeStruct {

        public short year;
        public byte month;
        public byte day;
        public byte weekday;
        public byte hour;
        public byte minute;
        public byte second;
        private byte[] raw = new byte[8];

        /**
         * Keeps a copy of the first 8 bytes in raw besides parsing the fields, and data shorter
         * than 8 bytes throws. The fields are never written back into raw, so later changes to
         * them leave getRaw unchanged.
         */
        public DateTimeStruct(byte[] data) {
            System.arraycopy(data, 0, this.raw, 0, this.raw.length);
            this.year = Packet.byteArrayToShort_Little(data, 0);
            this.month = data[2];
            this.day = data[3];
            this.weekday = data[4];
            this.hour = data[5];
            this.minute = data[6];
            this.second = data[7];
        }

        /**
         * Uses the same layout the constructor reads. year is cut to a short and every other value
         * to its low byte, e.g. hour 13 becomes 0x0D and a month of 300 becomes 0x2C. Returns a
         * new array on each call.
         */
        public static byte[] encode(int year, int month, int day, int weekday, int hour, int minute, int second) {
            byte[] data = new byte[8];
            System.arraycopy(Packet.shortToByteArray_Little((short) year), 0, data, 0, 2);
            data[2] = (byte) month;
            data[3] = (byte) day;
            data[4] = (byte) weekday;
            data[5] = (byte) hour;
            data[6] = (byte) minute;
            data[7] = (byte) second;
            return data;
        }

        /**
         * Reads the stored fields as GMT. Months are stored 1-based but Calendar months are
         * 0-based, hence the -1: a stored month of 1 sets Calendar month 0.
         */
        public long toMillis() {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            cal.set(year, this.month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        }


        /**
         * Returns the internal array itself, not a copy, so a caller's writes to it change this
         * object's raw bytes.
         */
        public byte[] getRaw() {
            return this.raw;
        }
    }

    /**
     * 视频码流类型
     */
    public enum ENUM_STREAM_TYPE {
        SIO_TYPE_VIDEO(0), // video stream
        SIO_TYPE_AUDIO(1), // audio stream
        SIO_TYPE_ALL(2); // all type stream

        private int value = 0;

        private ENUM_STREAM_TYPE(int value) {
            this.value = value;
        }

        /**
         * Returns 0, 1 or 2, as fixed for each constant.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * 视频码流画质
     */
    public enum ENUM_STREAM_RESOLUTION {
        STREAM_FIRST(1), // first stream
        STREAM_SECOND(2), // second stream
        STREAM_LOW(3); // low stream

        private int value = 0;

        private ENUM_STREAM_RESOLUTION(int value) {
            this.value = value;
        }

        /**
         * Returns 1, 2 or 3; unlike ENUM_STREAM_TYPE, these codes start at 1.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Reads an 8-byte header. cmdType, subType and param1–param3 come from bytes 0–4, and bytes
     * 5–7 go into payload, which has package access only. Input shorter than 8 bytes throws.
     */
    public static class CmdHeaderFields {
        public byte cmdType;
        public byte subType;
        public byte param1;
        public byte param2;
        public byte param3;
        byte[] payload = new byte[3];

        public CmdHeaderFields(byte[] data) {
            cmdType = data[0];
            subType = data[1];
            param1 = data[2];
            param2 = data[3];
            param3 = data[4];
            System.arraycopy(data, 5, payload, 0, payload.length);
        }

        /**
         * Equals the 8 bytes the constructor reads, the same length SixByteCommand produces.
         */
        public static int getSize() {
            return 8;
        }

    }

    /**
     * 视频清晰度
     */
    public enum ENUM_STREAM_QUALITY {
        STREAM_HIGH(1),
        STREAM_MIN(2),
        STREAM_LOW(3);

        private int value = 0;

        private ENUM_STREAM_QUALITY(int value) {
            this.value = value;
        }

        /**
         * Returns 1, 2 or 3, as fixed for each constant.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * a goes in bytes 0–3, and bytes 4–15 stay zero.
     */
    public abstract static class IntBuffer16 {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * a goes at 0–3 and b is copied from offset 4. b may hold up to 12 bytes: more throws
     * BufferOverflowException, fewer leave the tail zero.
     */
    public abstract static class IntBytesBuffer16 {
        public static byte[] encode(int a, byte[] b) {
            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.put(b);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Same 8-byte layout as IntBuffer8E: a at 0–3, with 4–7 zero.
     */
    public abstract static class IntBuffer8G {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * a's four bytes from Packet.intToByteArray_Little go at 0–3, b at 4, and bytes 5–7 stay zero;
     * IntByteBytes8 builds the same layout.
     */
    public abstract static class IntByteBytes8B {
        public static byte[] encode(int a, byte b) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            data[4] = b;
            return data;
        }
    }

    /**
     * The first four bytes of Packet.intToByteArray_Little(a) go at 0–3, and bytes 4–7 stay zero.
     */
    public abstract static class IntBytes8C {
        public static byte[] encode(int a) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }


    /**
     * i1 goes in bytes 0–3 and i2 in 4–7, as converted by Packet.intToByteArray_Little, so every
     * byte of the array is written.
     */
    public abstract static class TwoIntBytes8 {
        public static byte[] encode(int i1, int i2) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(i1), p2 = Packet.intToByteArray_Little(i2);
            System.arraycopy(p1, 0, data, 0, 4);
            System.arraycopy(p2, 0, data, 4, 4);
            return data;
        }
    }

    /**
     * Identical layout to TwoIntBytes8.
     */
    public abstract static class TwoIntBytes8C {
        public static byte[] encode(int i1, int i2) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(i1), p2 = Packet.intToByteArray_Little(i2);
            System.arraycopy(p1, 0, data, 0, 4);
            System.arraycopy(p2, 0, data, 4, 4);
            return data;
        }
    }

    /**
     * Identical layout to TwoIntBytes8 and TwoIntBytes8C.
     */
    public abstract static class TwoIntBytes8B {
        public static byte[] encode(int i1, int i2) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(i1), p2 = Packet.intToByteArray_Little(i2);
            System.arraycopy(p1, 0, data, 0, 4);
            System.arraycopy(p2, 0, data, 4, 4);
            return data;
        }
    }

    /**
     * Same output as IntBuffer8E.
     */
    public abstract static class IntBuffer8F {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Same layout as IntByteBytes8B.
     */
    public abstract static class IntByteBytes8 {
        public static byte[] encode(int a, byte b) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            data[4] = b;
            return data;
        }
    }

    public static abstract class IntBuffer8 {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Returns exactly the four little-endian bytes of a with no padding, e.g. 0x01020304 gives 04
     * 03 02 01.
     */
    public abstract static class IntBuffer4B {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Same output as IntBuffer4B.
     */
    public abstract static class IntBuffer4C {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Writes the fixed value 100 first, then d, a, b and c at offsets 4, 8, 12 and 16, so the
     * arguments are not stored in parameter order; bytes 20–23 stay zero. Example: encode(1, 2, 3,
     * 4) gives the ints 100, 4, 1, 2, 3 followed by a zero int.
     */
    public abstract static class FiveIntBuffer24 {
        public static byte[] encode(int a, int b, int c, int d) {
            ByteBuffer buf = ByteBuffer.allocate(24);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(100);
            buf.putInt(d);
            buf.putInt(a);
            buf.putInt(b);
            buf.putInt(c);
            buf.position(0);
            byte[] e = new byte[buf.remaining()];
            buf.get(e);
            return e;
        }
    }

    /**
     * Writes two shorts at 0 and 2, int c at 4, d's UTF-8 bytes from 8 and e's from 72; the rest
     * stays zero. A d of up to 64 bytes fits in 8–71, and a longer d has its tail overwritten by
     * e. More than 128 bytes of d, or more than 64 of e, throws BufferOverflowException. Lengths
     * count UTF-8 bytes, so 'é' takes 2.
     */
    public abstract static class NameBytes136 {
        public static byte[] encode(short a, short b, int c, String d, String e) {
            ByteBuffer buf = ByteBuffer.allocate(136);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putShort(a);
            buf.putShort(b);
            buf.putInt(c);
            buf.put(d.getBytes(StandardCharsets.UTF_8));
            // The position is absolute: it skips forward over d's zero padding when d is short,
            // and moves back into d when d was longer than 64 bytes.
            buf.position(72);
            buf.put(e.getBytes(StandardCharsets.UTF_8));
            buf.position(0);
            byte[] f = new byte[buf.remaining()];
            buf.get(f);
            return f;
        }
    }

    /**
     * i1 goes at 0–3, i2 at 4–7 and b at 8, and bytes 9–11 stay zero.
     */
    public abstract static class TwoIntByteBytes12 {
        public static byte[] encode(int i1, int i2, byte b) {
            byte[] data = new byte[12];
            byte[] p1 = Packet.intToByteArray_Little(i1), p2 = Packet.intToByteArray_Little(i2);
            System.arraycopy(p1, 0, data, 0, 4);
            System.arraycopy(p2, 0, data, 4, 4);
            data[8] = b;
            return data;
        }
    }

    /**
     * Copies a into a zeroed 52-byte array from offset 0. An a longer than 52 bytes throws
     * BufferOverflowException, and a shorter one leaves the rest zero.
     */
    public abstract static class Buffer52 {
        public static byte[] encode(byte[] a) {
            ByteBuffer buf = ByteBuffer.allocate(52);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(a);
            buf.position(0);
            byte[] b = new byte[buf.remaining()];
            buf.get(b);
            return b;
        }
    }

    /**
     * Encodes with the platform default charset, since getBytes() takes no argument, placing a at
     * 0 and b at 32. An a longer than 32 bytes runs into b's slot and is overwritten there. A b
     * longer than 32 bytes, or an a longer than 64, makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public abstract static class StringPair64 {
        public static byte[] encode(String a, String b) {
            byte[] i1 = a.getBytes(), i2 = b.getBytes();
            byte[] data = new byte[64];
            System.arraycopy(i1, 0, data, 0, i1.length);
            System.arraycopy(i2, 0, data, 32, i2.length);
            return data;
        }
    }

    /**
     * a goes from 0, b from 32, c at 64 and d at 65, and bytes 66–75 stay zero. An a longer than
     * 32 bytes is partly overwritten by b, a b longer than 32 bytes loses bytes 64–65 to c and d,
     * and a b longer than 44 bytes throws.
     */
    public abstract static class ComposeBytes76 {
        public static byte[] encode(byte[] a, byte[] b, byte c, byte d) {
            byte[] data = new byte[76];
            System.arraycopy(a, 0, data, 0, a.length);
            System.arraycopy(b, 0, data, 32, b.length);
            data[64] = c;
            data[65] = d;
            return data;
        }
    }

    /**
     * Bytes 0–3 stay zero, a goes at 4–7 and 8–11 stay zero. OffsetIntBuffer12B, 12C and 12D
     * produce the same layout.
     */
    public static abstract class OffsetIntBuffer12 {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(12);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Jumping the position skips the first int without writing it, so the leading four
            // bytes keep the buffer's initial zeros.
            buf.position(4);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Same layout as OffsetIntBuffer12.
     */
    public static abstract class OffsetIntBuffer12B {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(12);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(4);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * encode places a at 0–3, b at 4–7 and c at 20; bytes 8–19 and 21–23 stay zero. Example:
     * encode(1, 2, 5) has 05 at index 20.
     */
    public abstract static class IntBuffer24 {
        public static byte[] encode(int a, int b, byte c) {
            ByteBuffer buf = ByteBuffer.allocate(24);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.putInt(b);
            buf.position(20);
            buf.put(c);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }

        /**
         * Writes a, b and c at 0, 4 and 8, then d from 12 and e at 20. A d of 8 bytes fills 12–19
         * exactly: a ninth byte is overwritten by e, and more than 12 bytes throws
         * BufferOverflowException. Bytes between d's end and 20 stay zero.
         */
        public static byte[] encodeWithBytes(int a, int b, int c, byte[] d, byte e) {
            ByteBuffer buf = ByteBuffer.allocate(24);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.putInt(b);
            buf.putInt(c);
            buf.put(d);
            buf.position(20);
            buf.put(e);
            buf.position(0);
            byte[] f = new byte[buf.remaining()];
            buf.get(f);
            return f;
        }
    }

    /**
     * Writes a at 0–3, the start time as an 8-byte DateTimeStruct at 4–11, the end time at 12–19,
     * w at 20 and h at 21, and bytes 22–23 stay zero. s and e are epoch milliseconds split in the
     * default zone of Calendar.getInstance(). DateTimeStruct.toMillis reads the fields as GMT, so
     * converting back gives the same instant only when that default zone is GMT.
     */
    public abstract static class TimeBytes24 {
        public static byte[] encode(int a, long s, long e, byte w, byte h) {
            Calendar sTime = Calendar.getInstance();
            Calendar eTime = Calendar.getInstance();
            sTime.setTimeInMillis(s);
            eTime.setTimeInMillis(e);
            byte[] data = new byte[24];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            // Month is shifted to 1-based to match toMillis, and weekday is Calendar.DAY_OF_WEEK
            // (1 for Sunday to 7 for Saturday). Seconds are written as 0, so the stored time is
            // cut to the minute.
            byte[] start = DateTimeStruct.encode(
                    sTime.get(Calendar.YEAR),
                    sTime.get(Calendar.MONTH) + 1,
                    sTime.get(Calendar.DAY_OF_MONTH),
                    sTime.get(Calendar.DAY_OF_WEEK),
                    sTime.get(Calendar.HOUR_OF_DAY),
                    sTime.get(Calendar.MINUTE), 0);
            System.arraycopy(start, 0, data, 4, 8);
            byte[] end = DateTimeStruct.encode(
                    eTime.get(Calendar.YEAR),
                    eTime.get(Calendar.MONTH) + 1,
                    eTime.get(Calendar.DAY_OF_MONTH),
                    eTime.get(Calendar.DAY_OF_WEEK),
                    eTime.get(Calendar.HOUR_OF_DAY),
                    eTime.get(Calendar.MINUTE), 0);
            System.arraycopy(end, 0, data, 12, 8);
            data[20] = w;
            data[21] = h;
            return data;
        }
    }

    /**
     * Always returns the same shared array.
     */
    public abstract static class SharedBuffer4 {

        /**
         * Starts as four zero bytes and is separate from the arrays of SharedBuffer4B and
         * SharedBuffer4C. The field has package access, so code in the same package can also
         * replace it.
         */
        static byte[] buffer = new byte[4];

        public static byte[] getBuffer() {
            return buffer;
        }

    }

    /**
     * Like SharedBuffer4 but with its own array, so writes through this buffer do not show up in
     * SharedBuffer4 or SharedBuffer4C.
     */
    public abstract static class SharedBuffer4B {

        static byte[] buffer = new byte[4];

        public static byte[] getBuffer() {
            return buffer;
        }

    }

    /**
     * Holds its own shared 4-byte array, returned on every getBuffer call.
     */
    public abstract static class SharedBuffer4C {

        static byte[] buffer = new byte[4];

        public static byte[] getBuffer() {
            return buffer;
        }

    }

    /**
     * Copies the first four bytes of Packet.intToByteArray_Little(a) into a new array; IntBytes4C,
     * IntPacket4 and IntPacketBytes4 do the same.
     */
    public abstract static class IntBytes4 {
        public static byte[] encode(int a) {
            byte[] data = new byte[4];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    public abstract static class IntBytes4C {
        public static byte[] encode(int a) {
            byte[] data = new byte[4];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    public abstract static class IntPacket4 {
        public static byte[] encode(int a) {
            byte[] data = new byte[4];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    public abstract static class IntPacketBytes4 {
        public static byte[] encode(int a) {
            byte[] data = new byte[4];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    /**
     * a's four bytes go at 0–3 and 4–7 stay zero, in a new array on each call; IntBytes8B matches.
     */
    public abstract static class IntBytes8 {
        public static byte[] encode(int a) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    public abstract static class IntBytes8B {
        public static byte[] encode(int a) {
            byte[] data = new byte[8];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    /**
     * Returns a new array of four zero bytes on each call, so a caller may modify it without
     * affecting other callers.
     */
    public abstract static class ZeroBytes4 {
        public static byte[] encode() {
            return new byte[4];
        }
    }

    /**
     * Fills a new 4-byte array from Packet.intToByteArray_Little(0).
     */
    public abstract static class ZeroIntBytes4 {
        public static byte[] encode() {
            byte[] data = new byte[4];
            byte[] p1 = Packet.intToByteArray_Little(0);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    /**
     * a's four bytes are followed by 32 zero bytes.
     */
    public abstract static class IntPadded36 {
        public static byte[] encode(int a) {
            byte[] data = new byte[36];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            return data;
        }
    }

    /**
     * a goes at 0–3 and b at 4–7, e.g. encode(1, -1) gives 01 00 00 00 FF FF FF FF.
     */
    public abstract static class TwoIntBuffer8 {
        public static byte[] encode(int a, int b) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.putInt(b);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    public static abstract class IntBuffer8D {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] e = new byte[buf.remaining()];
            buf.get(e);
            return e;
        }
    }

    /**
     * Returns the four little-endian bytes of a with no padding, the same as IntBuffer4B.
     */
    public abstract static class IntBuffer4 {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * Same layout as OffsetIntBuffer12.
     */
    public abstract static class OffsetIntBuffer12C {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(12);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(4);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    public abstract static class OffsetIntBuffer12D {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(12);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(4);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    public static abstract class IntBuffer8C {
        public static byte[] encode(int a) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(a);
            buf.position(0);
            byte[] d = new byte[buf.remaining()];
            buf.get(d);
            return d;
        }
    }

    /**
     * a, b and c go at 0, 4 and 8, and bytes 12–267 stay zero. Only the first four bytes of
     * Packet.longToByteArray_Little(e) are copied, to 268–271, and f goes at 272–275.
     */
    public abstract static class PacketHeader276 {
        public static byte[] encode(int a, int b, int c, byte[] d, long e, int f) {
            byte[] data = new byte[276];
            byte[] p1 = Packet.intToByteArray_Little(a);
            System.arraycopy(p1, 0, data, 0, 4);
            byte[] p2 = Packet.intToByteArray_Little(b);
            System.arraycopy(p2, 0, data, 4, 4);
            byte[] p3 = Packet.intToByteArray_Little(c);
            System.arraycopy(p3, 0, data, 8, 4);
            byte[] p4 = Packet.longToByteArray_Little(e);
            System.arraycopy(p4, 0, data, 268, 4);
            byte[] p5 = Packet.intToByteArray_Little(f);
            System.arraycopy(p5, 0, data, 272, 4);
            return data;
        }
    }

    /**
     * Five single bytes go at 0–4 and bytes 5–7 stay zero; the byte-order setting has no effect on
     * single-byte puts. FiveByteBuffer8B is identical.
     */
    public abstract static class FiveByteBuffer8 {
        public static byte[] encode(byte a, byte b, byte c, byte d, byte e) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(a);
            buf.put(b);
            buf.put(c);
            buf.put(d);
            buf.put(e);
            buf.position(0);
            byte[] f = new byte[buf.remaining()];
            buf.get(f);
            return f;
        }
    }

    public abstract static class FiveByteBuffer8B {
        public static byte[] encode(byte a, byte b, byte c, byte d, byte e) {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(a);
            buf.put(b);
            buf.put(c);
            buf.put(d);
            buf.put(e);
            buf.position(0);
            byte[] f = new byte[buf.remaining()];
            buf.get(f);
            return f;
        }
    }

    /**
     * Copies exactly the first 24 bytes of a, and bytes past 24 are dropped. An a shorter than 24
     * bytes throws IndexOutOfBoundsException.
     */
    public abstract static class Truncate24 {
        public static byte[] encode(byte[] a) {
            byte[] data = new byte[24];
            System.arraycopy(a, 0, data, 0, 24);
            return data;
        }
    }

    /**
     * a, b and c go at 0, 4 and 8, and bytes 12–15 stay zero.
     */
    public abstract static class IntBuffer16C {
        public static final byte[] encode(int a, int b, int c) {
            ByteBuffer ackBuf = ByteBuffer.allocate(16);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.putInt(b);
            ackBuf.putInt(c);
            ackBuf.position(0);
            byte[] d = new byte[ackBuf.remaining()];
            ackBuf.get(d);
            return d;
        }
    }

    /**
     * Returns the four little-endian bytes of a; IntBuffer4E, 4F and 4G return the same.
     */
    public abstract static class IntBuffer4D {
        public static final byte[] encode(int a) {
            ByteBuffer ackBuf = ByteBuffer.allocate(4);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.position(0);
            byte[] d = new byte[ackBuf.remaining()];
            ackBuf.get(d);
            return d;
        }
    }

    public abstract static class IntBuffer4E {
        public static final byte[] encode(int a) {
            ByteBuffer ackBuf = ByteBuffer.allocate(4);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.position(0);
            byte[] b = new byte[ackBuf.remaining()];
            ackBuf.get(b);
            return b;
        }
    }

    public abstract static class IntBuffer4F {
        public static final byte[] encode(int a) {
            ByteBuffer ackBuf = ByteBuffer.allocate(4);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.position(0);
            byte[] b = new byte[ackBuf.remaining()];
            ackBuf.get(b);
            return b;
        }
    }

    public abstract static class IntBuffer4G {
        public static final byte[] encode(int a) {
            ByteBuffer ackBuf = ByteBuffer.allocate(4);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.position(0);
            byte[] b = new byte[ackBuf.remaining()];
            ackBuf.get(b);
            return b;
        }
    }

    public abstract static class Buffer72 {
        /**
         * Writes bytes from 0, b at 64, b1 at 65 and int i at 68–71, and bytes 66–67 stay zero. A
         * bytes array of up to 64 fits before b. A longer one is overwritten at 64–65 and 68–71,
         * and more than 72 throws BufferOverflowException.
         */
        public static final byte[] encode(byte[] bytes, byte b, byte b1, int i) {
            ByteBuffer ackBuf = ByteBuffer.allocate(72);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.put(bytes);
            ackBuf.position(64);
            ackBuf.put(b);
            ackBuf.put(b1);
            ackBuf.position(68);
            ackBuf.putInt(i);
            ackBuf.position(0);
            byte[] ackData = new byte[ackBuf.remaining()];
            ackBuf.get(ackData);
            return ackData;
        }

        /**
         * Same as encode but writes only b, at 65, so byte 64 keeps what bytes put there, or zero
         * when bytes has 64 or fewer entries.
         */
        public static final byte[] encodeAt65(byte[] bytes, byte b, int i) {
            ByteBuffer ackBuf = ByteBuffer.allocate(72);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.put(bytes);
            ackBuf.position(65);
            ackBuf.put(b);
            ackBuf.position(68);
            ackBuf.putInt(i);
            ackBuf.position(0);
            byte[] ackData = new byte[ackBuf.remaining()];
            ackBuf.get(ackData);
            return ackData;
        }
    }

    /**
     * Four ints go at 0, 4, 8 and 12, filling all 16 bytes.
     */
    public abstract static class IntBuffer16B {
        public static byte[] encode(int a, int b, int c, int d) {
            ByteBuffer ackBuf = ByteBuffer.allocate(16);
            ackBuf.order(ByteOrder.LITTLE_ENDIAN);
            ackBuf.putInt(a);
            ackBuf.putInt(b);
            ackBuf.putInt(c);
            ackBuf.putInt(d);
            ackBuf.position(0);
            byte[] e = new byte[ackBuf.remaining()];
            ackBuf.get(e);
            return e;
        }
    }

    public abstract static class SixByteCommand {

        /**
         * Six bytes go at 0–5 and bytes 6–7 stay zero. sendSettingCmd builds its payloads here,
         * and the 8-byte length matches CmdHeaderFields.getSize().
         */
        public static byte[] encode(byte a, byte b, byte c, byte d, byte e,byte f) {
            byte[] data = new byte[8];
            data[0] = a;
            data[1] = b;
            data[2] = c;
            data[3] = d;
            data[4] = e;
            data[5] = f;
            return data;
        }

    }

}
