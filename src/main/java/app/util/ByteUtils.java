/*
 * Little-endian decoding of ints and shorts from byte arrays.
 */
package app.util;

public abstract class ByteUtils {
   /**
    * Handles lengths 1, 2 and 4 only; any other length, including 0 or 3, returns 0. Masking with
    * 255 stops sign extension, so {0x34, 0x12} gives 0x1234 = 4660.
    */
   public static final int bytesToInt(byte[] bytes) {
      if (bytes.length == 1) {
         return bytes[0] & 255;
      } else if (bytes.length == 2) {
         int low = bytes[0] & 255;
         int high = bytes[1] & 255;
         return low | high << 8;
      } else if (bytes.length == 4) {
         int b0 = bytes[0] & 255;
         int b1 = bytes[1] & 255;
         int b2 = bytes[2] & 255;
         int b3 = bytes[3] & 255;
         return b0 | b1 << 8 | b2 << 16 | b3 << 24;
      } else {
         return 0;
      }
   }

   /**
    * Needs offset + 3 to lie within the array, else ArrayIndexOutOfBoundsException; a top byte of
    * 0x80 or more makes the result negative.
    */
   public static final int readInt(byte[] bytes, int offset) {
      int b0 = bytes[offset + 0] & 255;
      int b1 = bytes[offset + 1] & 255;
      int b2 = bytes[offset + 2] & 255;
      int b3 = bytes[offset + 3] & 255;
      return b0 | b1 << 8 | b2 << 16 | b3 << 24;
   }

   public static final short readShort(byte[] bytes, int offset) {
      int low = bytes[offset + 0] & 255;
      int high = bytes[offset + 1] & 255;
      // The cast keeps 16 signed bits, so bytes {0xFF, 0xFF} give -1.
      return (short)(low | high << 8);
   }
}
