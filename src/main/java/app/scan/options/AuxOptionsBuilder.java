/*
 * Builder seeded with AuxOptions.DEFAULT_INSTANCE; it declares no setters of its own, leaving all
 * behavior to the zzeb base.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class AuxOptionsBuilder extends zzeb implements zzfn {
   AuxOptionsBuilder(BuilderTag tag) {
      super(AuxOptions.DEFAULT_INSTANCE);
   }
}
