package app.util;

/** Per-day flag bytes as text. */
public class BcdUtils {
    /** One character per byte: '1' where the byte is set, '0' where it is 0. */
    public static String toBitString(byte[] flags) {
        StringBuilder sb = new StringBuilder(flags.length);
        for (byte b : flags) {
            sb.append(b != 0 ? '1' : '0');
        }
        return sb.toString();
    }
}
