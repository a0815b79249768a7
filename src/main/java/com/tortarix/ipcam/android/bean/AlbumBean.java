/*
 * Holds one album entry's file name, path, time, thumbnail bitmap, camera name and check state,
 * read and set through plain accessors; did is a public field with no accessors.
 */
package com.tortarix.ipcam.android.bean;

import android.graphics.Bitmap;

/** A photo or video file of the album. isCheckOrVisi: -1 no check box, 1 checked, else unchecked. */
public class AlbumBean {
    public String did;
    private String name;
    private String path;
    private long time;
    private Bitmap bitmap;
    private String camName;
    /**
     * Defaults to 0, which counts as unchecked.
     */
    private int isCheckOrVisi;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    /**
     * Takes a boxed Long that is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setTime(Long time) {
        this.time = time;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getCamName() {
        return camName;
    }

    public void setCamName(String camName) {
        this.camName = camName;
    }

    public int getIsCheckOrVisi() {
        return isCheckOrVisi;
    }

    public void setIsCheckOrVisi(int isCheckOrVisi) {
        this.isCheckOrVisi = isCheckOrVisi;
    }
}
