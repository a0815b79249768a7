/*
 * Builder seeded with AuxMessage.DEFAULT_INSTANCE; it declares no setters of its own, leaving all
 * behavior to the zzeb base.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class AuxMessageBuilder extends zzeb implements zzfn {
   AuxMessageBuilder(BuilderTag tag) {
      super(AuxMessage.DEFAULT_INSTANCE);
   }
}
