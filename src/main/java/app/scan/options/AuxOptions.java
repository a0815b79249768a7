package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class AuxOptions extends zzeh implements zzfn {
   static final AuxOptions DEFAULT_INSTANCE;

   static {
      AuxOptions instance = new AuxOptions();
      DEFAULT_INSTANCE = instance;
      zzeh.zzV(AuxOptions.class, instance);
   }

   private AuxOptions() {
   }

   @Override
   protected final Object zzg(int method, Object arg0, Object arg1) {
      switch (method - 1) {
         case 0:
            return (byte) 1;
         case 2:
            // A message with no fields.
            return zzeh.zzS(DEFAULT_INSTANCE, "\u0000\u0000", null);
         case 3:
            return new AuxOptions();
         case 4:
            return new AuxOptionsBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }
}
