// Stand-in for FFmpegKit (com.antonkarpenko:ffmpeg-kit is not served, and its native libraries would not load on
// the JVM), not the real library. It runs the ffmpeg program on the PATH (Debian's /usr/bin/ffmpeg) with the same
// arguments and reports its return code and output through the session.
package com.antonkarpenko.ffmpegkit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

    /** Blocks until ffmpeg exits. */
    public static FFmpegSession execute(String command) {
        return run(FFmpegKitConfig.parseArguments(command));
    }

    /** Runs ffmpeg on a worker thread and calls back on that thread when it has exited. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        ASYNC.execute(() -> {
            session.run();
            if (callback != null) {
                callback.apply(session);
            }
        });
        return session;
    }

    private static FFmpegSession run(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments);
        session.run();
        return session;
    }
}
