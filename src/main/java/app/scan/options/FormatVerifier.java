/*
 * Singleton value check that accepts an int only when ScanFormat.fromValue gives a nonzero result;
 * ScanOptions lists it in its schema table.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzel;

final class FormatVerifier implements zzel {
   static final zzel INSTANCE = new FormatVerifier();

   private FormatVerifier() {
   }

   @Override
   public final boolean zza(int value) {
      return ScanFormat.fromValue(value) != 0;
   }
}
