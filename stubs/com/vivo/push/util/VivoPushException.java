// Stand-in for the vivo push SDK's checked exception, not the real SDK.
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
