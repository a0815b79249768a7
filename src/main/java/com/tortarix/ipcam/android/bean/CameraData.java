package com.tortarix.ipcam.android.bean;

/** The identity and link state of a camera; HostDevBean adds the rest. */
public class CameraData {
    public int id;
    public String did;
    public String name;
    public String pw;
    public int online;
}
