package app.scan.options;

import com.google.photos.vision.barhopper.zze;

final class ScanMode {
   private ScanMode() {
   }

   // Enum number -> 1-based constant, 0 when unknown; the same lookup as the served ML Kit barcode library's own.
   static int fromValue(int value) {
      return zze.zza(value);
   }
}
