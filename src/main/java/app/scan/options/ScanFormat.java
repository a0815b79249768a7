package app.scan.options;

import com.google.photos.vision.barhopper.zzg;

final class ScanFormat {
   private ScanFormat() {
   }

   // Enum number -> 1-based constant, 0 when unknown; the same lookup as the served ML Kit barcode library's own.
   static int fromValue(int value) {
      return zzg.zza(value);
   }
}
