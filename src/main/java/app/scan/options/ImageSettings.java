/*
 * Holds one shared instance, made at class load and returned by getDefaultInstance; the
 * constructor is private.
 */
package app.scan.options;

public final class ImageSettings {
   private static final ImageSettings DEFAULT_INSTANCE = new ImageSettings();

   private ImageSettings() {
   }

   public static ImageSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
