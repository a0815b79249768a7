// Stand-in for FFmpegKit's configuration, not the real library: named pipes (made with mkfifo in the app's cache
// directory) and the splitting of a command line into arguments.
package com.antonkarpenko.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKitConfig {
    /** The ffmpeg program that sessions run. */
    static String ffmpegPath = "ffmpeg";
    private static final AtomicInteger PIPE_INDEX = new AtomicInteger();

    public static String registerNewFFmpegPipe(Context context) {
        File dir = new File(context.getCacheDir(), "pipes");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File pipe = new File(dir, "fk_pipe_" + PIPE_INDEX.incrementAndGet());
        pipe.delete();
        try {
            Process process = new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).redirectErrorStream(true).start();
            return process.waitFor() == 0 ? pipe.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static void closeFFmpegPipe(String path) {
        new File(path).delete();
    }

    /** Splits on spaces; single or double quotes keep spaces inside one argument. */
    static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) args.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
