/*
 * Memberless abstract class; subclasses gain only this common type and nothing else.
 */
package com.tortarix.ipcam.android.mains;

public abstract class AbstractMainsItem {
}
