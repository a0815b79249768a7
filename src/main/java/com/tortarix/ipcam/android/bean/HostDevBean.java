/*
 * Extends the camera identity with account-server fields, a storage helper, and flags and values
 * the camera reports, almost all as public mutable fields. The constructor fills only id, name,
 * did, password and type; everything else starts at Java defaults except remoteId and cloudstatus.
 */
package com.tortarix.ipcam.android.bean;

import app.util.StorageProxy;

/** A camera of the device list: local record, account-server fields and what the camera reports. */
public class HostDevBean extends CameraData {
    public String dev_type;
    public String platForm;
    /**
     * Starts as "-1" instead of null until a value is assigned.
     */
    public String remoteId = "-1";
    /**
     * Starts as "-2" instead of null until a value is assigned.
     */
    public String cloudstatus = "-2";
    public int cloudswitch;
    public String bucketName;
    public StorageProxy obsManager;
    public boolean isShareDevice;
    public int shareDeviceId;
    public int shareMasterId;
    public int access;
    public int authid;
    public int ch;
    public String path;
    public String filename;
    public int phonestroetime;
    /**
     * Every boolean here starts false, so a capability counts as absent until it is set.
     */
    public boolean isapmode, iswrongpwd, isNeedSyncTime, isresetflag, isrulerviewflag, iscloudrecordflag;
    public boolean issupportplanflag, issupportprivacymodeflag, issupportptzflag, issupportledstatusmodeflag;
    public boolean issupportpeopletrackflag, issupportvideoeffectflag, issupportmanualalarmflag, issupportpresetflag;
    public boolean issupport4G, issupportsounddetectflag, issupportflipmirrorflag, issupporth265cloudvideoflag;
    public boolean issupportrecordtimesetflag, issupportPowerStatus, issupporthumandetectflag, issupportMicflag;
    public boolean issupportDoubleLight, issupportspeedplayback, issupportmonthflag;
    public int pir_level, speaker_volume, timezone, power;
    public float free_size, total_size;
    public String dev_ip, sys_ver, wifi_ver;

    /**
     * Sets the inherited CameraData fields directly; online stays 0.
     */
    public HostDevBean(int id, String name, String did, String pw, String devType) {
        this.id = id;
        this.name = name;
        this.did = did;
        this.pw = pw;
        this.dev_type = devType;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }

    public String getRemoteId() {
        return remoteId;
    }
}
