/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the setting that says which stand-in
 * cameras exist and their factory passwords. Read from the properties file named by the system
 * property "ipcam.devices", else the classpath resource "ipcam-devices.properties", else the default
 * file next to this class. Keys: did.<DID>=<password>, optional caps.<DID>=<4 hex bytes> for login
 * reply bytes 8..11 (e.g. F5,B7,16,01). Plain Java, so the LAN responder can run outside Android.
 */
package com.ixrelor.ipcam.lib.control;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class StandInDevices {
    private static Map<String, String> entries;
    private static String loadedFrom;

    private static synchronized Map<String, String> entries() {
        String path = System.getProperty("ipcam.devices");
        if (entries == null || !String.valueOf(path).equals(loadedFrom)) {
            Properties p = new Properties();
            try (InputStream in = path != null ? new FileInputStream(path) : resource()) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                System.err.println("ipcam stand-in: cannot read devices from " + path + ": " + e);
            }
            entries = new LinkedHashMap<>();
            for (String key : p.stringPropertyNames()) {
                entries.put(key.toUpperCase(Locale.ROOT), p.getProperty(key).trim());
            }
            loadedFrom = String.valueOf(path);
        }
        return entries;
    }

    private static InputStream resource() {
        InputStream in = StandInDevices.class.getClassLoader().getResourceAsStream("ipcam-devices.properties");
        return in != null ? in : StandInDevices.class.getResourceAsStream("ipcam-devices.properties");
    }

    /** Factory password of a stand-in camera, or null when no such device exists. */
    static String password(String did) {
        return did == null ? null : entries().get("DID." + did.trim().toUpperCase(Locale.ROOT));
    }

    static String caps(String did) {
        return entries().get("CAPS." + did.trim().toUpperCase(Locale.ROOT));
    }

    static Iterable<String> dids() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String key : entries().keySet()) {
            if (key.startsWith("DID.")) {
                out.add(key.substring(4));
            }
        }
        return out;
    }
}
