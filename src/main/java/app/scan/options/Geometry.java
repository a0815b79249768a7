/*
 * One shared instance, made at class load, is returned by getDefaultInstance; the constructor is
 * private.
 */
package app.scan.options;

public final class Geometry {
   private static final Geometry DEFAULT_INSTANCE = new Geometry();

   private Geometry() {
   }

   public static Geometry getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
