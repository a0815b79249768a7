/*
 * Read-only account record filled by deserialization: id, username, phone, email, password, ip and
 * token, each returned by its getter as stored.
 */
package com.tortarix.ipcam.android.bean;

/** The account data a login or register reply carries. */
public class UserInfo {
    private String id;
    private String username;
    private String phone;
    private String email;
    private String pwd;
    private String ip;
    private String token;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }

    public String getIp() {
        return ip;
    }

    public String getToken() {
        return token;
    }
}
