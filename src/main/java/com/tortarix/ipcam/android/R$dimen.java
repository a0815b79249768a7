/*
 * Integer IDs for dimension resources as compile-time constants, each starting with 0x7f07 and
 * rising in name order.
 */
package com.tortarix.ipcam.android;

public final class R$dimen {
    
    public static final int buttom_height = 0x7f07007e;
    
    public static final int rippleRadius = 0x7f070500;
    
    public static final int rippleStrokeWidth = 0x7f070501;
    
    private R$dimen() {}
}
