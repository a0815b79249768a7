// Stand-in for the ADP ad SDK's error (the ad SDK is not served), not the real SDK.
package com.adp.sdk.dto;

public class AdpError {
    /** The code the stand-in reports for "no ad to show". */
    public static final int NO_AD = 5004;
    private final int code;
    private final String message;

    public AdpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static AdpError noAd() {
        return new AdpError(NO_AD, "no ad");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
