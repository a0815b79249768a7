package callback;

/**
 * Record download callbacks from the camera SDK to the event list (EventList00Activity).
 */
public interface PlaybackCallback {
    void onCmdResult(int cmd, String result);

    void onDownloading(int process);
}
