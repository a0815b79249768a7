/*
 * Generic reply wrapper filled by deserialization; it has only getters, so status, error and the
 * typed data payload are read-only to callers.
 */
package com.tortarix.ipcam.android.bean;

/** Reply envelope of the account server: {"status":"0","error":"...","data":...}. */
public class GsonResultBean<T> {
    private String status;
    private String error;
    private T data;

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public T getData() {
        return data;
    }
}
