package com.tortarix.ipcam.android.bean;

/** One choice of a selection list: its text, a smaller second line and whether it is checked. */
public class SelectDetailBean {
    private String des;
    private String des_small;
    private boolean isCheck;

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getDes_small() {
        return des_small;
    }

    public void setDes_small(String des_small) {
        this.des_small = des_small;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
