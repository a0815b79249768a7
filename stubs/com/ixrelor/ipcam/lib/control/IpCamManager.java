/*
 * Stand-in for the vendor camera P2P SDK (not the real SDK): the entry point the app calls. It keeps
 * one session (Base_P2P_Api) per device id and the listeners the screens register, and reaches the
 * stand-in cameras that the devices setting names (see StandInDevices) over no network at all.
 * Callbacks fire on background threads: session callbacks on "ipcam-<did>", the online check on
 * "ipcam-events".
 */
package com.ixrelor.ipcam.lib.control;

import android.content.Context;

import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IpCamManager {
    /** Headset audio routing, set by the live and playback screens. */
    public static boolean isheadflag;
    private static IpCamManager instance;

    private final Map<String, Base_P2P_Api> apis = new ConcurrentHashMap<>();
    final Map<String, RealLiveInfoInterface> liveInfo = new ConcurrentHashMap<>();
    final Map<String, app.playback.PlaybackCallback> playCallbacks = new ConcurrentHashMap<>();
    final Map<String, callback.PlaybackCallback> downloadCallbacks = new ConcurrentHashMap<>();
    final Map<String, download.DownloadListener> downloadListeners = new ConcurrentHashMap<>();
    final Map<String, alarm.AlarmListener> alarmListeners = new ConcurrentHashMap<>();
    volatile IpCamInterFace listener;
    private volatile NetOKInterFace netOkListener;
    private volatile CheckDidOnlineInterFace onlineListener;
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ipcam-events");
        t.setDaemon(true);
        return t;
    });
    private Context context;
    private String frameSize;

    public static synchronized IpCamManager getInstance() {
        if (instance == null) {
            instance = new IpCamManager();
        }
        return instance;
    }

    /** Drops the session and lets it connect again with the same password. */
    public static void disConnect(Base_P2P_Api api) {
        if (api != null) {
            api.disconnect();
            api.connect(null);
        }
    }

    public static void connectBreak() {
        for (Base_P2P_Api api : getInstance().apis.values()) {
            api.breakConnecting();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFrameSize(Context context, String frameSize) {
        this.frameSize = frameSize;
    }

    public void initP2PApi(String did) {
        apis.computeIfAbsent(did, Base_P2P_Api::new);
    }

    public Base_P2P_Api getP2pApi(String did) {
        return did == null ? null : apis.get(did);
    }

    public void removeApi(String did) {
        Base_P2P_Api api = apis.remove(did);
        if (api != null) {
            api.disconnect();
            api.worker.shutdown();
        }
    }

    public void setconnectmodel(String did, int model) {
        initP2PApi(did);
        apis.get(did).model = model;
    }

    public void connect(String did, String pw) {
        initP2PApi(did);
        apis.get(did).connect(pw);
    }

    public void disConnect(String did) {
        Base_P2P_Api api = getP2pApi(did);
        if (api != null) {
            api.disconnect();
        }
    }

    /** 1: a session that needs the login command (16) after connecting. */
    public int getP2PTypeByID(String did) {
        return 1;
    }

    /** 2: LAN, the stand-in cameras are on this machine. */
    public int getConnMode(String did) {
        return 2;
    }

    public DeviceInfo getsessioninfo(String did) {
        Base_P2P_Api api = getP2pApi(did);
        return Base_P2P_Api.info(api != null && api.connected);
    }

    public DeviceInfo getDevInfo(String did) {
        return getsessioninfo(did);
    }

    public void sendCmd(CMD_Head cmd) {
        Base_P2P_Api api = cmd == null ? null : getP2pApi(cmd.did);
        if (api != null) {
            api.send(cmd);
        }
    }

    public void setIpCamInterFace(IpCamInterFace listener) {
        this.listener = listener;
    }

    /** Alarm pushes: the stand-in cameras raise no alarms, so the listener is only kept. */
    public void setP2PNotifyInterface(String did, alarm.AlarmListener listener) {
        put(alarmListeners, did, listener);
    }

    public void setRealLiveInfoInterface(String did, RealLiveInfoInterface listener) {
        put(liveInfo, did, listener);
    }

    public void setPlayRecodeInterface(String did, app.playback.PlaybackCallback listener) {
        put(playCallbacks, did, listener);
    }

    public void setDownloadRecodeInterface(String did, callback.PlaybackCallback listener) {
        put(downloadCallbacks, did, listener);
    }

    public void setDownloadRecodeInterface(String did, download.DownloadListener listener) {
        put(downloadListeners, did, listener);
    }

    private static <T> void put(Map<String, T> map, String did, T listener) {
        if (listener == null) {
            map.remove(did);
        } else {
            map.put(did, listener);
        }
    }

    public void setM_NetOKInterFace(NetOKInterFace listener) {
        netOkListener = listener;
    }

    public void setmCheckDidOnlineInterFace(CheckDidOnlineInterFace listener) {
        onlineListener = listener;
    }

    /** Reports 2 when the devices setting has this device, else 0. */
    public void checkdidonline(String did) {
        events.schedule(() -> {
            CheckDidOnlineInterFace l = onlineListener;
            if (l != null) {
                l.onCheckDidOnlineState(StandInDevices.password(did) != null ? 2 : 0);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    public void readVideo(String did, boolean on, byte channel, byte stream) {
        Base_P2P_Api api = getP2pApi(did);
        if (api != null) {
            api.readLive(on);
        }
    }

    public void readPlaybackVideo(String did, boolean on, int channel) {
        Base_P2P_Api api = getP2pApi(did);
        if (api != null) {
            api.readPlayback(on);
        }
    }

    /** Device audio to the phone: the stand-in cameras have no sound, so nothing plays. */
    public void listen(String did, boolean on) {
    }

    /** Phone microphone to the device: the stand-in cameras take no audio. */
    public void speak(String did, boolean on) {
    }

    /** The stand-in sends JPEG frames, which the view draws in either decoding mode. */
    public void useHardWayDecode(String did, int mode) {
    }

    public void setCamFpsBps(String did, int fps, int bps, int audio, int flag, int quality) {
    }

    public void setAudioPlaySpeed(String did, float speed) {
    }

    /** Local recording of the live frames into path; the result comes as onInitMp4Res. */
    public void startRecode(String did, boolean start, String path, int width, int height) {
        Base_P2P_Api api = getP2pApi(did);
        if (api != null) {
            api.post(() -> api.record(start, path));
        }
    }

    /** Downloads the clip asked for by command 33068 into path, or stops the download. */
    public void startDownLoad(String did, boolean start, String path) {
        Base_P2P_Api api = getP2pApi(did);
        if (api != null) {
            api.startDownload(start, path);
        }
    }

    public void unInitAll() {
        for (String did : new ArrayList<>(apis.keySet())) {
            removeApi(did);
        }
    }

    public void unInitAll2() {
        unInitAll();
    }

    public void unInitsdk() {
        unInitAll();
        listener = null;
        netOkListener = null;
        onlineListener = null;
        liveInfo.clear();
        playCallbacks.clear();
        downloadCallbacks.clear();
        downloadListeners.clear();
        alarmListeners.clear();
    }

    /** Usage statistics for a remote host: the stand-in sends nothing anywhere. */
    public void uploadAPPAction(String host, int port, String userId, int action, int value, int result, String deviceName, String version) {
    }
}
