/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class TextSettings {
   private static final TextSettings DEFAULT_INSTANCE = new TextSettings();

   private TextSettings() {
   }

   public static TextSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
