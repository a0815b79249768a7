package app.crypto.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * String ciphers for values the app encrypts itself: AES/ECB/PKCS5Padding over UTF-8, as
 * Base64 text. Deterministic, so equal inputs give equal outputs. The secondary cipher
 * (passwords, dids) is shared with the account server; the primary one (share QR codes) is
 * used between apps only. Decrypting text that is not such a ciphertext gives "".
 */
public class AesUtils {
    /** Key of the secondary cipher; the account server uses the same key. */
    public static final String SECONDARY_KEY = "bqa0dGB7YuBElROh";
    private static final String PRIMARY_KEY = "pOBYzM2WKZBqQsTz";

    public static String encryptSecondary(String text) {
        return encode(SECONDARY_KEY, text);
    }

    public static String decryptSecondary(String text) {
        return decode(SECONDARY_KEY, text);
    }

    public static String encrypt(String text) {
        return encode(PRIMARY_KEY, text);
    }

    public static String decrypt(String text) {
        return decode(PRIMARY_KEY, text);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private static String encode(String key, String text) {
        if (text == null) {
            return "";
        }
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decode(String key, String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
