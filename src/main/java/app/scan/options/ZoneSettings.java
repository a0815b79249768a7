/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class ZoneSettings {
   private static final ZoneSettings DEFAULT_INSTANCE = new ZoneSettings();

   private ZoneSettings() {
   }

   public static ZoneSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
