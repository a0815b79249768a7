/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class LayoutSettings {
   private static final LayoutSettings DEFAULT_INSTANCE = new LayoutSettings();

   private LayoutSettings() {
   }

   public static LayoutSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
