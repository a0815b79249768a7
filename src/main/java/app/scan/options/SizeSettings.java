/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class SizeSettings {
   private static final SizeSettings DEFAULT_INSTANCE = new SizeSettings();

   private SizeSettings() {
   }

   public static SizeSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
