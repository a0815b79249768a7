/*
 * Defines a message type whose single default instance is built and registered through zzeh.zzV
 * when the class loads. zzg answers numbered requests from the zzeh base by handing out that
 * instance, fresh empty copies, builders, or the schema table that matches the fields zzd, zze and
 * zzf.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeo;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class AuxMessage extends zzeh implements zzfn {
   static final AuxMessage DEFAULT_INSTANCE;
   // Message field names are resolved reflectively by the message schema.
   private int zzd;
   private String zze;
   private zzeo zzf;

   static {
      AuxMessage instance = new AuxMessage();
      DEFAULT_INSTANCE = instance;
      zzeh.zzV(AuxMessage.class, instance);
   }

   private AuxMessage() {
      this.zze = "";
      this.zzf = zzP();
   }

   @Override
   protected final Object zzg(int method, Object arg0, Object arg1) {
      // Request numbers shift down by one. 1 returns the constant byte 1, 3 returns the schema, 4
      // a new instance, 5 a builder and 6 the default instance; 2 and any other number give null.
      int index = method - 1;
      if (index != 0) {
         if (index != 2) {
            if (index != 3) {
               if (index != 4) {
                  return index != 5 ? null : DEFAULT_INSTANCE;
               } else {
                  return new AuxMessageBuilder(null);
               }
            } else {
               return new AuxMessage();
            }
         } else {
            Object[] objects = new Object[]{"", "", "", AuxEntry.class};
            return zzeh.zzS(DEFAULT_INSTANCE, "", objects);
         }
      } else {
         return (byte)1;
      }
   }
}
