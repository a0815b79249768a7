/*
 * Holds one shared instance, created when the class loads and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class DetectorSettings {
   private static final DetectorSettings DEFAULT_INSTANCE = new DetectorSettings();

   private DetectorSettings() {
   }

   public static DetectorSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
