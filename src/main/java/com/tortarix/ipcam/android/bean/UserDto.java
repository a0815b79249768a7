/*
 * A shared user's ids, phone, email and access level; all are read-only except access, which
 * setAccess can change after loading.
 */
package com.tortarix.ipcam.android.bean;

/** A user a device is shared with; access 1 full, 2 read-only. */
public class UserDto {
    private int id;
    private int sharedId;
    private String phone;
    private String email;
    private int access;

    public int getId() {
        return id;
    }

    public int getSharedId() {
        return sharedId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }
}
