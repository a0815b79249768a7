/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class ColorSettings {
   private static final ColorSettings DEFAULT_INSTANCE = new ColorSettings();

   private ColorSettings() {
   }

   public static ColorSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
