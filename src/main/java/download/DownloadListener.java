package download;

/**
 * Record download callbacks from the camera SDK to the doorbell event list
 * (DoorbellEventListActivity).
 */
public interface DownloadListener {
    void onDownloadComplete(int index, String path);

    void onDownloading(int process);
}
