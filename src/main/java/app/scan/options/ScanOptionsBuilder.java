/*
 * Builder seeded with ScanOptions.DEFAULT_INSTANCE that adds one item setter.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class ScanOptionsBuilder extends zzeb implements zzfn {
   ScanOptionsBuilder(BuilderTag tag) {
      super(ScanOptions.DEFAULT_INSTANCE);
   }

   /**
    * Calls zzm() before reading zza, then replaces the item through ScanOptions.setItem; returns
    * this so calls can be chained.
    */
   public final ScanOptionsBuilder setItemAt(int index, OptionItem item) {
      zzm();
      ScanOptions.setItem((ScanOptions) zza, index, item);
      return this;
   }
}
