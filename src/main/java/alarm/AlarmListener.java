package alarm;

/**
 * Alarm events that the camera SDK reports for a device (HostFragment).
 */
public interface AlarmListener {
    void onAlarm(String did, int type, int value, byte[] data);
}
