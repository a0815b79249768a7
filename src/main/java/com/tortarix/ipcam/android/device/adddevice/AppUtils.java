/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.tortarix.ipcam.android.device.adddevice;

public abstract class AppUtils {
}
