/*
 * Builds request keys and signatures. generateKey hashes the app id, the hour number of a
 * millisecond timestamp and a secret with MD5, then keeps 16 uppercase hex characters.
 * buildSignature sorts a map's entries by key, joins them as key=value pairs with "&", appends
 * "&key=" plus the secret and returns the uppercase SHA-256 hex. Both log and return null on any
 * exception.
 */
package app.util;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public abstract class SignUtils {


    public static String generateKey(Integer appId, Long timestamp, String key) {
        try {
            // Integer division by 3,600,000 ms makes the key constant within each hour: 7,200,000
            // and 10,799,999 both give 2.
            long hourTimestamp = timestamp / 3600_000L;
            // appId plus a String concatenates text, so app id 5 and hour 2 give "52" before the
            // key is appended.
            return md5(appId + String.valueOf(hourTimestamp) + key).substring(0, 16).toUpperCase();
        } catch (Exception e) {
            Log.e("aaaa", "Generate key error, userId: " + appId);
            Log.e("aaaa", "Generate key error, timestamp:" + timestamp);
            Log.e("aaaa", "Generate key error{}" + e);
        }
        return null;

    }

    //生成签名
    public static String buildSignature(Map<String, ?> mapInfo, String key) {
        try {
            // TreeMap orders keys in natural String order, so {b=2, a=1} with key k signs
            // "a=1&b=2&key=k"; null values print as "null".
            TreeMap<String, Object> sorted = new TreeMap<>(mapInfo);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> kv : sorted.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(kv.getKey());
                sb.append("=");
                sb.append(kv.getValue());
            }
            sb.append("&key=").append(key);
            String str = sb.toString();
            return sha256(str).toUpperCase();
        } catch (Exception e) {
            Log.e("aaaa", "Generate key error{}" + e);
        }
        return null;
    }

    private static String md5(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 255 makes each byte unsigned, and the zero pad keeps two digits per
                // byte (10 becomes "0a"), giving 32 characters.
                String temp = Integer.toHexString(b & 255);
                if (temp.length() == 1) {
                    result.append('0');
                }
                result.append(temp);
            }
            return result.toString();
        } catch (Exception e) {
            Log.e("aaaa", "MD5 error" + e);
        }
        return null;
    }

    // 计算 SHA-256 摘要
    private static String sha256(String data) {
        try {
            // 获取 MessageDigest 对象并指定算法为 SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // 将字符串转换为字节数组并计算 SHA-256 摘要
            byte[] hash = digest.digest(data.getBytes("UTF-8"));

            // 将字节数组转换为十六进制字符串
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Same hex encoding as md5, producing 64 characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');  // 补齐两位
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e("aaaa", "SHA256 error" + e);
            return null;
        }
    }
}
