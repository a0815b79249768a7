/*
 * Static helpers shared across the app. They read and write keys in the "comm" SharedPreferences
 * file, URL-encode and URL-decode in UTF-8, and check strings against compiled patterns. They also
 * pick an unused default device name from HostFragment.devices, detect a connected network and
 * make the status bar transparent. Each preference writer builds one editor, applies all its
 * changes and calls commit(), which writes synchronously and blocks the calling thread until done.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;

import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class CommUtils {
   public static boolean debugEnabled;

   /**
    * Null or empty input returns false without running the match; otherwise String.matches must
    * cover the whole string.
    */
   public static boolean matchesPattern(String value) {
      return value != null && !value.isEmpty() ? value.matches("") : false;
   }

   public static boolean matchesPatternSafe(String value) {
      // Any exception, including the NullPointerException that a null value causes in matcher(),
      // becomes false.
      try {
         boolean matches = Pattern.compile("").matcher(value).matches();
         return matches;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Callers must not pass null: isEmptyOrNoMatch returns false for null, so null reaches
    * matcher(), which throws NullPointerException.
    */
   public static boolean isValidFormat(String value) {
      if (isEmptyOrNoMatch(value)) {
         return false;
      } else {
         return Pattern.compile("").matcher(value).matches();
      }
   }

   private static boolean isEmptyOrNoMatch(String value) {
      // Returns false for null; otherwise returns whether the whole value matches.
      return value == null ? false : value.matches("");
   }

   public static String urlDecode(String value) {
      String decoded;
      try {
         // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a malformed
         // escape throws IllegalArgumentException, which this catch does not handle.
         decoded = URLDecoder.decode(value, "utf-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         decoded = "";
      }

      return decoded;
   }

   public static void removePref(Context context, String key) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      editor.remove(key);
      editor.commit();
   }

   /**
    * Same effect as removePref.
    */
   public static void removePrefAlt(Context context, String key) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      editor.remove(key);
      editor.commit();
   }

   /**
    * Removes each non-null listed key plus the four fixed account keys below in one commit. The
    * list must hold only Strings, or the cast throws ClassCastException.
    */
   public static void clearUserPrefs(Context context, ArrayList keys) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      Iterator iterator = keys.iterator();

      while (iterator.hasNext()) {
         String key = (String)iterator.next();
         if (key != null) {
            editor.remove(key);
         }
      }

      editor.remove("token");
      editor.remove("user_phone");
      editor.remove("user_email");
      editor.remove("user_id");
      editor.commit();
   }

   /**
    * Null entries are skipped; a non-String entry throws ClassCastException at the cast.
    */
   public static void removePrefs(Context context, ArrayList keys) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      Iterator iterator = keys.iterator();

      while (iterator.hasNext()) {
         String key = (String)iterator.next();
         if (key != null) {
            editor.remove(key);
         }
      }

      editor.commit();
   }

   public static String urlEncode(String value) {
      String encoded;
      try {
         // URLEncoder maps a space to '+' and non-ASCII characters to %XX UTF-8 escapes, so "a b"
         // becomes "a+b".
         encoded = URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         encoded = "";
      }

      return encoded;
   }

   /**
    * Starts one past the device count and counts up until it finds a name no device has; numbers
    * below 10 get a leading zero. With devices named IPCAM01, IPCAM04 and one unnamed, the first
    * try is IPCAM04, which is taken, so IPCAM05 is returned. Numbers at or below the device count
    * are never tried.
    */
   public static String generateIpcamName() {
      int number = HostFragment.devices.size();

      while(true) {
         ++number;
         String candidate;
         if (number < 10) {
            // urlDecode leaves these strings unchanged, since they contain no '+' or '%'.
            candidate = urlDecode("IPCAM0" + number);
         } else {
            candidate = urlDecode("IPCAM" + number);
         }

         int index = 0;

         while(true) {
            if (index >= HostFragment.devices.size()) {
               return candidate;
            }

            String name = ((HostDevBean)HostFragment.devices.get(index)).name;
            // A device with a null name is passed over. A match breaks the inner loop, so the
            // outer loop tries the next number.
            if (name != null && ((HostDevBean)HostFragment.devices.get(index)).name.equals(candidate)) {
               break;
            }

            ++index;
         }
      }
   }

   /**
    * Returns 0 when the key is absent.
    */
   public static int getPrefInt(Context context, String key) {
      return context.getSharedPreferences("comm", 0).getInt(key, 0);
   }

   public static String getPrefString(Context context, String key, String defValue) {
      // A null context gives an empty string rather than defValue.
      return context == null ? "" : context.getSharedPreferences("comm", 0).getString(key, defValue);
   }

   public static boolean matchesContextPattern(Context context, String value) {
      return Pattern.compile("").matcher(value).matches();
   }

   /**
    * Short-circuits: matchesContextPattern runs only when matchesPatternSafe returns false.
    */
   public static boolean isValidOrMatch(Context context, String value) {
      return matchesPatternSafe(value) || matchesContextPattern(context, value);
   }

   public static boolean isNetworkConnected(Context context) {
      // Returns true as soon as any network reports CONNECTED; a missing service or a null network
      // array gives false.
      ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager != null) {
         NetworkInfo[] infos = manager.getAllNetworkInfo();
         if (infos != null) {
            for(int i = 0; i < infos.length; ++i) {
               if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Same behavior as removePrefs.
    */
   public static void removePrefsBulk(Context context, ArrayList keys) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      Iterator iterator = keys.iterator();

      while (iterator.hasNext()) {
         String key = (String)iterator.next();
         if (key != null) {
            editor.remove(key);
         }
      }

      editor.commit();
   }

   /**
    * Stores each non-null key's value as a String. A null value makes putString act like remove,
    * and a non-String value throws ClassCastException.
    */
   public static void putPrefs(Context context, Map values) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      Iterator iterator = values.keySet().iterator();

      while (iterator.hasNext()) {
         String key = (String)iterator.next();
         if (key != null) {
            editor.putString(key, (String)values.get(key));
         }
      }

      editor.commit();
   }

   public static void setTransparentStatusBar(Activity activity) {
      Window window = activity.getWindow();
      window.clearFlags(67108864);
      window.getDecorView().setSystemUiVisibility(1280);
      window.addFlags(Integer.MIN_VALUE);
      // Color 0 has zero alpha, so the status bar background is drawn fully transparent.
      window.setStatusBarColor(0);
   }

   public static void putPrefInt(Context context, String key, int value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      editor.putInt(key, value);
      editor.commit();
   }

   public static void putPrefString(Context context, String key, String value) {
      SharedPreferences.Editor editor = context.getSharedPreferences("comm", 0).edit();
      editor.putString(key, value);
      editor.commit();
   }
}
