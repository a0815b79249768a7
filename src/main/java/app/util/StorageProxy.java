/*
 * Forwards storage calls to one of two backends chosen once by storeType: 0 creates obsStore, and
 * any other value creates cameraStore. Each forwarding method checks storeType and the backend
 * field, and returns null or does nothing when neither path applies. The constructor also rewrites
 * the three static bucket names, so every reader sees the values set by the most recent
 * construction. callback picks up the backend's refresh runnable only in init, and setCallback
 * writes a replacement straight into the backend.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;

public class StorageProxy {
   public static String monthBucket;
   public static String sevenDayBucket;
   private CloudArchiveManager cameraStore;
   public Runnable callback;
   public StorageProxy.StorageListener listener;
   public HuaweiObsUtil obsStore;
   /**
    * Only 0 and 1 lead to forwarding, because the methods below test for exactly these values.
    */
   private int storeType;
   public static String threeDayBucket;

   /** The end tag that closes a playlist, on a line of its own after the playlist's last line. */
   static byte[] endListTag(String playlist) {
      // Example: "a\n" yields the bytes of "#EXT-X-ENDLIST", while "a" yields "\n#EXT-X-ENDLIST";
      // getBytes uses the platform default charset.
      return ((playlist.endsWith("\n") ? "" : "\n") + "#EXT-X-ENDLIST").getBytes();
   }

   public StorageProxy(int storeType) {
      this.storeType = storeType;
      // The bucket names are static, so building a second proxy of the other type changes them for
      // the first one as well.
      if (storeType == 0) {
         this.obsStore = new HuaweiObsUtil();
         threeDayBucket = "tortarix-china-3day-bucket";
         sevenDayBucket = "tortarix-china-seven-bucket";
         monthBucket = "tortarix-china-month-bucket";
      } else {
         this.cameraStore = new CloudArchiveManager();
         threeDayBucket = "democam-store-3day-bucket";
         sevenDayBucket = "democam-store-seven-bucket";
         monthBucket = "democam-store-month-bucket";
      }
   }

   public ArrayList queryList(int year, int month, int day) {
      // When storeType is 0 but obsStore is null, control falls through to the storeType 1 test,
      // which fails, so null is returned; the other forwarding methods follow the same shape.
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            return obs.getCloudListWithYearDay(year, month, day);
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            return archive.getCloudList(year, month, day);
         }
      }

      return null;
   }

   /**
    * Returns the month flag bytes for device did from whichever backend is active, or null.
    */
   public byte[] downloadBytes(String did, int year, int month) {
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            return obs.getCloudMonthFlagByDid(did, year, month);
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            return archive.getMonthRecordFlag(did, year, month);
         }
      }

      return null;
   }

   /**
    * Same pattern as downloadBytes, but without a device id.
    */
   public byte[] readBytes(int year, int month) {
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            return obs.getMonthRecordFlag(year, month);
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            return archive.findMonthRecordFlag(year, month);
         }
      }

      return null;
   }

   /**
    * The backend's refreshTimer is read only after its init or setup runs, so callback holds
    * whatever that call left there.
    */
   public void init(Context context) {
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            obs.init(context);
            this.callback = this.obsStore.refreshTimer;
            return;
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            archive.setup(context);
            this.callback = this.cameraStore.refreshTimer;
         }
      }
   }

   /**
    * The five strings are forwarded in order, unchanged, to the backend's credential setter.
    */
   public void configure(String first, String second, String third, String fourth, String fifth) {
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            obs.updateCredentials(first, second, third, fourth, fifth);
            return;
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            archive.setCredentials(first, second, third, fourth, fifth);
         }
      }
   }

   /**
    * The listener is kept here even when no backend receives it.
    */
   public void setListener(StorageProxy.StorageListener listener) {
      this.listener = listener;
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            obs.setListener(listener);
            return;
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            archive.setListener(listener);
         }
      }
   }

   /**
    * The runnable goes into the backend's refreshTimer field and, in every case, into callback, so
    * the two stay in step whenever a backend exists.
    */
   public void setCallback(Runnable runnable) {
      if (this.storeType == 0 && this.obsStore != null) {
         this.obsStore.refreshTimer = runnable;
      } else if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            archive.refreshTimer = runnable;
         }
      }

      this.callback = runnable;
   }

   /**
    * obsStore answers through createTemporaryUrl and cameraStore through presignM3u8Url.
    */
   public String getUrl(String first, String second) {
      if (this.storeType == 0) {
         HuaweiObsUtil obs = this.obsStore;
         if (obs != null) {
            return obs.createTemporaryUrl(first, second);
         }
      }

      if (this.storeType == 1) {
         CloudArchiveManager archive = this.cameraStore;
         if (archive != null) {
            return archive.presignM3u8Url(first, second);
         }
      }

      return null;
   }

   /**
    * Returns null for storeType 0 with an obsStore; only cameraStore produces a URL here, through
    * presignTsUrl.
    */
   public String getSignedUrl(String first, String second) {
      if (this.storeType == 0 && this.obsStore != null) {
         return null;
      } else {
         if (this.storeType == 1) {
            CloudArchiveManager archive = this.cameraStore;
            if (archive != null) {
               return archive.presignTsUrl(first, second);
            }
         }

         return null;
      }
   }

   /**
    * setListener passes an instance of this to the active backend.
    */
   public interface StorageListener {
      void onBytesReady(byte[] data);

      void onItemReady(String first, String second, String third, String fourth, String fifth, String sixth, boolean flag, int value);
   }
}
