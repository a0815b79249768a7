/*
 * Stand-in for the byte-order helper of the vendor camera P2P SDK (not the real SDK). It converts
 * between Java numbers and little-endian byte arrays, as IoCtrl and the settings screens call it.
 */
package com.tutk.IOTC;

public class Packet {

    public static short byteArrayToShort_Little(byte[] b, int from) {
        return (short) ((b[from] & 0xff) | (b[from + 1] & 0xff) << 8);
    }

    public static int byteArrayToInt_Little(byte[] b, int from) {
        return (b[from] & 0xff) | (b[from + 1] & 0xff) << 8 | (b[from + 2] & 0xff) << 16 | (b[from + 3] & 0xff) << 24;
    }

    public static byte[] shortToByteArray_Little(short v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static byte[] intToByteArray_Little(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** 8 bytes, low byte first, so the first 4 are the low 32 bits. */
    public static byte[] longToByteArray_Little(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }
}
