package com.tortarix.ipcam.android.bean;

/** Reply envelope of the cloud purchase and reward calls: {"code":0,"state":"0","data":...}. */
public class GsonResultBeanForPc<T> {
    private int code;
    private String state;
    private T data;

    public int getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    public T getData() {
        return data;
    }
}
