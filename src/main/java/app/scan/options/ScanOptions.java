/*
 * Holds a scan configuration message made of nine optional settings objects, two ints read through
 * value mappings, zzdf values, strings and lists, with presence tracked as bits in zzd. Each
 * settings accessor returns its field, or that type's getDefaultInstance() when the field is null,
 * so the hasX() methods are how to tell an unset field from one left at default. zzg serves the
 * zzeh base with the memoized initialization flag, a schema table holding the two verifiers, new
 * instances, builders and the default instance. Items in zzt are replaced through setItem, which
 * ScanOptionsBuilder.setItemAt calls.
 */
package app.scan.options;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzco;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdf;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzen;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeo;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

import java.util.List;

public final class ScanOptions extends zzeh implements zzfn {
   static final ScanOptions DEFAULT_INSTANCE;
   // Message field names are resolved reflectively by the message schema.
   private int zzd;
   private int zze;
   private BaseSettings zzh;
   private int zzi;
   private SizeSettings zzj;
   private TextSettings zzk;
   private zzco zzl;
   private Geometry zzm;
   private ColorSettings zzn;
   private ImageSettings zzo;
   private LayoutSettings zzp;
   private DetectorSettings zzq;
   private ZoneSettings zzr;
   private AuxMessage zzs;
   private double zzy;
   /**
    * Starts at 2, a value distinct from the 0 and 1 that zzg later stores; zzg request 1 returns
    * it unchanged.
    */
   private byte memoizedInit = 2;
   private zzdf zzf;
   private String zzg;
   /**
    * Package-private so that the static setItem can reach it; setItem may put a different list
    * object here, so don't keep a reference to it across writes.
    */
   zzeo zzt;
   private zzen zzu;
   private String zzv;
   private zzeo zzw;
   private boolean zzx;
   private zzdf zzz;

   static {
      ScanOptions instance = new ScanOptions();
      DEFAULT_INSTANCE = instance;
      zzeh.zzV(ScanOptions.class, instance);
   }

   private ScanOptions() {
      // zzf and zzz share the one zzdf.zzb value, and both strings start empty rather than null.
      zzdf empty = zzdf.zzb;
      this.zzf = empty;
      this.zzg = "";
      this.zzt = zzP();
      this.zzu = zzO();
      this.zzv = "";
      this.zzw = zzP();
      // zzx starts true, unlike Java's false default for a boolean field.
      this.zzx = true;
      this.zzz = empty;
   }

   static void setItem(ScanOptions options, int index, OptionItem item) {
      // getClass() on a null item throws NullPointerException here, before the list is touched.
      item.getClass();
      zzeo items = options.zzt;
      // When zzc() reports false, the list is swapped for the result of zzeh.zzQ(items) and stored
      // back in zzt, so the set below writes to that list.
      if (!items.zzc()) {
         options.zzt = zzeh.zzQ(items);
      }

      // List.set replaces an existing element and does not append, so index must be below
      // getItemCount().
      options.zzt.set(index, item);
   }

   /**
    * Maps zzi through ScanFormat.fromValue and turns a 0 result into 1. For example, a zzi that
    * maps to 0 yields 1, while one that maps to 3 yields 3.
    */
   public final int getModeValueOrDefault() {
      int value = ScanFormat.fromValue(this.zzi);
      return value == 0 ? 1 : value;
   }

   public final int getItemCount() {
      return this.zzt.size();
   }

   /**
    * Each settings getter returns the stored object, or that type's getDefaultInstance() when the
    * field is null. The result says nothing about presence, which the matching hasX() reads from
    * zzd.
    */
   public final DetectorSettings getDetectorSettings() {
      DetectorSettings settings = this.zzq;
      if (settings == null) {
         settings = DetectorSettings.getDefaultInstance();
      }

      return settings;
   }

   public final SizeSettings getSizeSettings() {
      SizeSettings settings = this.zzj;
      if (settings == null) {
         settings = SizeSettings.getDefaultInstance();
      }

      return settings;
   }

   public final ZoneSettings getZoneSettings() {
      ZoneSettings settings = this.zzr;
      if (settings == null) {
         settings = ZoneSettings.getDefaultInstance();
      }

      return settings;
   }

   public final TextSettings getTextSettings() {
      TextSettings settings = this.zzk;
      if (settings == null) {
         settings = TextSettings.getDefaultInstance();
      }

      return settings;
   }

   public final LayoutSettings getLayoutSettings() {
      LayoutSettings settings = this.zzp;
      if (settings == null) {
         settings = LayoutSettings.getDefaultInstance();
      }

      return settings;
   }

   public final Geometry getGeometry() {
      Geometry geometry = this.zzm;
      if (geometry == null) {
         geometry = Geometry.getDefaultInstance();
      }

      return geometry;
   }

   public final ImageSettings getImageSettings() {
      ImageSettings settings = this.zzo;
      if (settings == null) {
         settings = ImageSettings.getDefaultInstance();
      }

      return settings;
   }

   public final ColorSettings getColorSettings() {
      ColorSettings settings = this.zzn;
      if (settings == null) {
         settings = ColorSettings.getDefaultInstance();
      }

      return settings;
   }

   public final zzdf getRawFormat() {
      return this.zzf;
   }

   public final String getRawName() {
      return this.zzg;
   }

   public final List getItemList() {
      return this.zzt;
   }

   /**
    * Presence bits in zzd: 0x20 size, 0x40 text, 0x80 nested message, 0x100 geometry, 0x200 color,
    * 0x400 image, 0x800 layout, 0x1000 detector and 0x2000 zone. For example, zzd = 0x1020 reports
    * detector and size settings as set.
    */
   public final boolean hasDetectorSettings() {
      return (this.zzd & 0x1000) != 0;
   }

   public final boolean hasSizeSettings() {
      return (this.zzd & 0x20) != 0;
   }

   public final boolean hasZoneSettings() {
      return (this.zzd & 0x2000) != 0;
   }

   public final boolean hasTextSettings() {
      return (this.zzd & 0x40) != 0;
   }

   public final boolean hasLayoutSettings() {
      return (this.zzd & 0x800) != 0;
   }

   public final boolean hasNestedMessage() {
      return (this.zzd & 0x80) != 0;
   }

   public final boolean hasGeometry() {
      return (this.zzd & 0x100) != 0;
   }

   public final boolean hasImageSettings() {
      return (this.zzd & 0x400) != 0;
   }

   public final boolean hasColorSettings() {
      return (this.zzd & 0x200) != 0;
   }

   /**
    * Same 0-to-1 fallback as getModeValueOrDefault, but applied to zze through ScanMode.fromValue.
    */
   public final int getScanModeOrDefault() {
      int value = ScanMode.fromValue(this.zze);
      return value == 0 ? 1 : value;
   }

   /**
    * Falls back to zzco.zzb() when zzl is null; hasNestedMessage() checks bit 0x80 for presence.
    */
   public final zzco getNestedMessage() {
      zzco message = this.zzl;
      if (message == null) {
         message = zzco.zzb();
      }

      return message;
   }

   @Override
   protected final Object zzg(int method, Object arg0, Object arg1) {
      // Requests shift down by one. 1 returns memoizedInit, 3 the schema, 4 a new empty instance,
      // 5 a builder and 6 the default instance. Any other number stores 1 in memoizedInit when
      // arg0 is non-null, 0 when it is null, and returns null.
      int index = method - 1;
      if (index != 0) {
         if (index != 2) {
            if (index != 3) {
               if (index != 4) {
                  if (index != 5) {
                     this.memoizedInit = arg0 == null ? (byte) 0 : (byte) 1;
                     return null;
                  } else {
                     return DEFAULT_INSTANCE;
                  }
               } else {
                  return new ScanOptionsBuilder(null);
               }
            } else {
               return new ScanOptions();
            }
         } else {
            // Among the string entries of this table, ModeVerifier sits at zero-based position 2,
            // FormatVerifier at 6, and OptionItem.class at 14 and 17.
            Object[] objects = new Object[]{"", "", ModeVerifier.INSTANCE, "", "", "", FormatVerifier.INSTANCE, "", "", "", "", "", "",
               "", OptionItem.class, "", "", OptionItem.class, "", "", "", "", "", "", "", "",
               ""};
            return zzeh.zzS(DEFAULT_INSTANCE, "", objects);
         }
      } else {
         return this.memoizedInit;
      }
   }
}
