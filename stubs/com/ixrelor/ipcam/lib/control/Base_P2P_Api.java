/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the session with one device. Each
 * session has its own background thread "ipcam-<did>" that reports connection states, lets the
 * stand-in camera answer commands (only "login" before a successful login), and every 100 ms
 * delivers live or playback video frames to the view, playback progress and download chunks.
 * Every callback of the session fires on that thread.
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;
import android.util.Log;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Base_P2P_Api {
    private static final String TAG = "IpCamStandIn";

    public String base_did;
    public int model;
    volatile OpenGLCameraListener view;
    Context context;
    int videoWidth, videoHeight;

    final ScheduledExecutorService worker;
    private StandInCamera cam;
    private int generation;
    private String password;
    volatile boolean connected;
    boolean loggedIn;
    boolean live, readLive, readPlayback;
    long liveStart;
    private OpenGLCameraListener announcedTo;
    private long[] clip;
    private int clipCommand, speed = 1, frames, bytes, ticks;
    private long position;
    private boolean paused;
    private byte[] clipFile, picture;
    private int downloaded;
    private String downloadPath;
    private OutputStream downloadOut, recordOut;
    private long pictureSecond = -1;
    private String pictureLabel;

    Base_P2P_Api(String did) {
        base_did = did;
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ipcam-" + did);
            t.setDaemon(true);
            return t;
        });
        worker.scheduleAtFixedRate(this::tick, 100, 1000 / StandInCamera.FPS, TimeUnit.MILLISECONDS);
    }

    public void setFrameChangeInterface(OpenGLCameraListener listener) {
        view = listener;
    }

    public void setVideoWidthAndHeight(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Runs r on the session thread; a session already removed does nothing. */
    void post(Runnable r) {
        if (!worker.isShutdown()) {
            worker.execute(r);
        }
    }

    private static IpCamManager manager() {
        return IpCamManager.getInstance();
    }

    /**
     * Connecting reports 1, then 2 once the device answers, or 0 when no such device is online. A
     * null password keeps the one of the last connect.
     */
    void connect(String pw) {
        post(() -> {
            int g = ++generation;
            password = pw != null ? pw : password;
            cam = StandInCamera.get(base_did);
            if (connected) {
                state(2);
                return;
            }
            state(1);
            worker.schedule(() -> {
                if (g == generation) {
                    connected = cam != null;
                    loggedIn = false;
                    state(connected ? 2 : 0);
                }
            }, cam != null ? 100 : 500, TimeUnit.MILLISECONDS);
        });
    }

    /** Ends the session without a state report; a connect still under way is dropped. */
    void disconnect() {
        post(() -> {
            generation++;
            connected = loggedIn = live = readLive = readPlayback = false;
            clip = null;
            stopDownload();
            record(false, null);
        });
    }

    /** Drops a connect still under way, leaving open sessions alone. */
    void breakConnecting() {
        post(() -> {
            if (!connected) {
                generation++;
            }
        });
    }

    void send(CMD_Head cmd) {
        post(() -> worker.schedule(() -> {
            if (!connected) {
                return;
            }
            IpCamInterFace l = manager().listener;
            if (l != null) {
                l.onCmdOut(new P2p_Action_Response(base_did, 2, new Ret_Cmd(cmd.type, cmd.data)));
            }
            if (cmd.type == 16) {
                byte[] r = cam.login(cmd.data);
                loggedIn = r[0] == 0;
                reply(16, r);
            } else if (loggedIn) {
                cam.handle(this, cmd.type, cmd.data);
            } else {
                Log.w(TAG, base_did + " ignores command " + cmd.type + " before login");
            }
        }, 20, TimeUnit.MILLISECONDS));
    }

    void state(int state) {
        IpCamInterFace l = manager().listener;
        if (l != null) {
            l.onConnect(new P2p_Action_Response(base_did, state, null));
        }
    }

    void reply(int type, byte[] data) {
        IpCamInterFace l = manager().listener;
        if (l != null) {
            l.onCmdIn(new P2p_Action_Response(base_did, 2, new Ret_Cmd(type, data)));
        }
    }

    void readLive(boolean on) {
        post(() -> {
            readLive = on;
            announcedTo = null;
        });
    }

    void readPlayback(boolean on) {
        post(() -> {
            readPlayback = on;
            announcedTo = null;
        });
    }

    /** Command 794: op 16 start (offset s, record time, speed), 1 stop, 0 pause/resume, 2 speed, 6 seek. */
    void playControl(byte[] q) {
        int op = StandInCamera.i32(q, 4), param = StandInCamera.i32(q, 8);
        if (op == 16) {
            long[] r = cam.record(StandInCamera.time(q, 12));
            if (r == null) {
                reply(795, StandInCamera.ints(16, -2, 0));
                return;
            }
            play(r, 794, param * 1000L, q.length > 20 ? q[20] : 1);
            reply(795, StandInCamera.ints(16, 0, (int) r[1]));
            return;
        }
        if (op == 1) {
            clip = null;
        } else if (op == 0) {
            paused = !paused;
        } else if (op == 2) {
            speed = speedOf(q.length > 20 ? q[20] : 1);
        } else if (op == 6) {
            position = param * 1000L;
        }
        reply(795, StandInCamera.ints(op, 0));
    }

    /** Command 33312: op 16 plays "<date>/<epoch s>_<seconds>_<type>" from byte 1, op 18 stops. */
    void doorbellPlayControl(byte[] q) {
        int op = q.length > 0 ? q[0] : 0;
        byte result = 0;
        if (op == 16) {
            String file = StandInCamera.text(q, 1, q.length - 1);
            String[] parts = file.substring(file.indexOf('/') + 1).split("_");
            long[] r = parts[0].matches("\\d+") ? cam.record(Long.parseLong(parts[0]) * 1000L) : null;
            if (r != null) {
                play(r, 33312, 0, 1);
            } else {
                result = -1;
            }
        } else if (op == 18) {
            clip = null;
        }
        reply(33313, new byte[]{(byte) op, result, 0, 0, 0, 0, 0, 0});
    }

    private void play(long[] r, int command, long from, int speedCode) {
        clip = r;
        clipCommand = command;
        position = from;
        paused = false;
        speed = speedOf(speedCode);
    }

    private static int speedOf(int code) {
        return 1 << (Math.max(1, Math.min(code, 3)) - 1);
    }

    /** Command 33068: builds the clip's file and returns its size, 0 when there is no such clip. */
    int prepareDownload(long[] r) {
        stopDownload();
        clipFile = r == null ? null : cam.clip(r);
        return clipFile == null ? 0 : clipFile.length;
    }

    void startDownload(boolean start, String path) {
        post(() -> {
            if (!start) {
                stopDownload();
            } else if (clipFile != null && downloadOut == null) {
                try {
                    downloadOut = new FileOutputStream(path);
                    downloadPath = path;
                    downloaded = 0;
                } catch (IOException e) {
                    Log.w(TAG, "download to " + path + " failed: " + e);
                    clipFile = null;
                }
            }
        });
    }

    /** Stops a download under way and removes its partial file. */
    void stopDownload() {
        if (downloadOut != null) {
            close(downloadOut);
            new File(downloadPath).delete();
        }
        downloadOut = null;
        clipFile = null;
    }

    void record(boolean start, String path) {
        close(recordOut);
        recordOut = null;
        int result = 0;
        if (start && live && readLive) {
            try {
                recordOut = mp4(path, StandInCamera.FPS);
                result = 1;
            } catch (IOException e) {
                Log.w(TAG, "recording to " + path + " failed: " + e);
            }
        }
        RealLiveInfoInterface l = manager().liveInfo.get(base_did);
        if (start && l != null) {
            l.onInitMp4Res(result);
        }
    }

    /**
     * An MP4 video at path made from the JPEG frames written to the stream, fps frames a second: Debian's
     * ffmpeg encodes them as MPEG-4 video as they come. Closing the stream finishes the file.
     */
    static OutputStream mp4(String path, int fps) throws IOException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "mjpeg", "-framerate", String.valueOf(fps),
                "-i", "-", "-c:v", "mpeg4", "-q:v", "4", "-pix_fmt", "yuv420p", "-f", "mp4", path)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return new FilterOutputStream(ffmpeg.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                try {
                    ffmpeg.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    private static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void tick() {
        try {
            if (!connected) {
                return;
            }
            if (live && readLive) {
                byte[] jpeg = picture("LIVE", cam.now());
                if (deliver(jpeg, (int) (System.currentTimeMillis() - liveStart)) && recordOut != null) {
                    recordOut.write(jpeg);
                }
            }
            if (clip != null && readPlayback && !paused) {
                playbackStep();
            }
            if (downloadOut != null) {
                downloadStep();
            }
            RealLiveInfoInterface info = manager().liveInfo.get(base_did);
            if (++ticks % StandInCamera.FPS == 0 && frames > 0) {
                if (info != null) {
                    info.onUpdateFpsAndOnlines(frames, 1, bytes / 1024);
                }
                frames = bytes = 0;
            }
        } catch (Throwable t) {
            Log.w(TAG, base_did + " stream error", t);
        }
    }

    private void playbackStep() {
        long step = 1000L / StandInCamera.FPS * speed;
        position += step;
        app.playback.PlaybackCallback cb = manager().playCallbacks.get(base_did);
        if (position >= clip[1] * 1000L) {
            int command = clipCommand;
            clip = null;
            if (command == 794) {
                reply(795, StandInCamera.ints(7, 0));
            }
            if (cb != null) {
                cb.onPlaybackEnd();
            }
            return;
        }
        deliver(picture("PLAYBACK", clip[0] + position), (int) position);
        if (cb != null && position / 1000L != (position - step) / 1000L) {
            cb.onPlaybackProgress(position);
        }
    }

    private void downloadStep() throws IOException {
        int n = Math.min(64 * 1024, clipFile.length - downloaded);
        downloadOut.write(clipFile, downloaded, n);
        downloaded += n;
        IpCamManager m = manager();
        callback.PlaybackCallback list = m.downloadCallbacks.get(base_did);
        download.DownloadListener doorbell = m.downloadListeners.get(base_did);
        if (list != null) {
            list.onDownloading(n);
        }
        if (doorbell != null) {
            doorbell.onDownloading(n);
        }
        if (downloaded == clipFile.length) {
            close(downloadOut);
            downloadOut = null;
            clipFile = null;
            if (list != null) {
                list.onCmdResult(33068, downloadPath);
            }
            if (doorbell != null) {
                doorbell.onDownloadComplete(0, downloadPath);
            }
        }
    }

    /** The camera's picture for that second, drawn once per second of video. */
    private byte[] picture(String label, long ms) {
        if (ms / 1000L != pictureSecond || !label.equals(pictureLabel)) {
            picture = cam.picture(label, ms);
            pictureSecond = ms / 1000L;
            pictureLabel = label;
        }
        return picture;
    }

    /** Hands one JPEG frame to the view, first telling it the format once per view and stream start. */
    private boolean deliver(byte[] jpeg, int time) {
        OpenGLCameraListener v = view;
        if (v == null) {
            return false;
        }
        if (v != announcedTo) {
            if (!v.onFrameChange(this, StandInCamera.WIDTH, StandInCamera.HEIGHT, false, true)) {
                return false;
            }
            announcedTo = v;
        }
        v.sendRawBuf(this, new FrameData(new FrameHeader(4, time), jpeg, jpeg.length));
        frames++;
        bytes += jpeg.length;
        return true;
    }

    static DeviceInfo info(boolean connected) {
        DeviceInfo d = new DeviceInfo();
        d.error = connected ? 0 : -1;
        d.remoteip = d.localip = "127.0.0.1";
        d.remoteport = d.localport = 32100;
        d.mode = 2;
        return d;
    }
}
