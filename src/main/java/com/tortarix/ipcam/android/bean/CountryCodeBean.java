/*
 * An immutable country entry that can travel in Android parcels: writeToParcel writes the dial
 * code, server code and name in that order, and CREATOR reads them back in the same order into the
 * constructor.
 */
package com.tortarix.ipcam.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** A country: dial code ("86"), server code ("CN") and display name. */
public class CountryCodeBean implements Parcelable {
    private final String countrycode;
    private final String servercode;
    private final String countryname;

    public CountryCodeBean(String countrycode, String servercode, String countryname) {
        this.countrycode = countrycode;
        this.servercode = servercode;
        this.countryname = countryname;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getServercode() {
        return servercode;
    }

    public String getCountryname() {
        return countryname;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countrycode);
        dest.writeString(servercode);
        dest.writeString(countryname);
    }

    public static final Creator<CountryCodeBean> CREATOR = new Creator<CountryCodeBean>() {
        @Override
        public CountryCodeBean createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads follow the write order;
            // reordering either side would swap fields.
            return new CountryCodeBean(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CountryCodeBean[] newArray(int size) {
            return new CountryCodeBean[size];
        }
    };
}
