/*
 * Singleton value check that accepts an int only when ScanMode.fromValue gives a nonzero result;
 * ScanOptions lists it in its schema table.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzel;

final class ModeVerifier implements zzel {
   static final zzel INSTANCE = new ModeVerifier();

   private ModeVerifier() {
   }

   @Override
   public final boolean zza(int value) {
      return ScanMode.fromValue(value) != 0;
   }
}
