package app.playback;

/** Told how a recording being played back from the camera goes on. */
public interface PlaybackCallback {
    void onPlaybackEnd();

    void onPlaybackProgress(long position);
}
