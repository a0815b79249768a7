// Stand-in for FFmpegKit's session, not the real library: one run of the ffmpeg program.
package com.antonkarpenko.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession {
    private final String[] arguments;
    private volatile ReturnCode returnCode;
    private volatile String logs = "";

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * Runs ffmpeg as a child process, unlike FFmpegKit, which runs it inside the app's process; a
     * failed launch gives code 1 with the exception as logs.
     */
    void run() {
        List<String> command = new ArrayList<>();
        command.add(FFmpegKitConfig.ffmpegPath);
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            returnCode = new ReturnCode(process.waitFor());
            logs = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            returnCode = new ReturnCode(1);
            logs = String.valueOf(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            returnCode = new ReturnCode(ReturnCode.CANCEL);
            logs = String.valueOf(e);
        }
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** ffmpeg's output (stdout and stderr). */
    public String getLogs() {
        return logs;
    }
}
