/*
 * Declares an empty abstract class that gives subclasses nothing to inherit.
 */
package com.tortarix.ipcam.android.device.adddevice;

public abstract class DeviceMarkerBaseO {
}
