// Stand-in for FFmpegKit's session-complete callback, not the real library.
package com.antonkarpenko.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
