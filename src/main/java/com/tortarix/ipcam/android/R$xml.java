/*
 * Int ids for four XML resource files, which code reaches through these constants rather than by
 * file path.
 */
package com.tortarix.ipcam.android;

public final class R$xml {
    public static final int authenticator = 2132148228;
    public static final int network_security_config = 2132148235;
    public static final int provider_paths = 2132148237;
    public static final int sync_adapter = 2132148240;

    private R$xml() {
    }
}
