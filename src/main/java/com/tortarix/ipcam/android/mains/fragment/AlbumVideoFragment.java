/*
 * Finds .mp4 recordings under the app's storage folders and lists them newest first, with
 * thumbnails filled in afterwards. onCreate shows a loading dialog and starts a thread running
 * loadVideos, which empties the shared static list, fills it through scanVideos and posts a
 * message to a main-looper handler. Message 0 sorts the list, starts a thumbnail thread on a copy,
 * attaches a new adapter to the list view from onCreateView and dismisses the dialog; messages 1
 * and 2 dismiss it and pass an error string to IoCtrl.connect. The thumbnail thread posts
 * updateView every sixth bitmap and at the end, skipped while the fragment is paused.
 */
package com.tortarix.ipcam.android.mains.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.bean.CameraData;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.ui.AlbumAdapter;
import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;

/**
 * 视频相册
 */
@SuppressLint("ValidFragment")
public  class AlbumVideoFragment  extends Fragment {

    /**
     * Static, so every instance shares one list. loadVideos clears and refills it on the loader
     * thread, and the main-thread handler then sorts it, builds the adapter from it and lets the
     * thumbnail thread walk a copy of it.
     */
    public static ArrayList albums = new ArrayList();

    /**
     * Set in onCreateView; the handler's message 0 attaches the adapter to it, so the view must
     * exist by the time loading finishes.
     */
    private ListView listView;
    /**
     * Shown in place of the list by updateView when no videos were found.
     */
    private LinearLayout emptyLayout;
    /**
     * Created by message 0, or by setMode while still null; updateView does nothing while it is
     * null.
     */
    private AlbumAdapter adapter;
    /**
     * True from the start of loadThumbnails until its thread has walked every album; static, so
     * one flag serves all instances.
     */
    public static boolean  loadingThumbs = false;
    /**
     * Set by the two-argument constructor; loadVideos falls back to the hosting activity when it
     * is null, as it is after the no-argument constructor.
     */
    private Context context;

    /**
     * Created and shown in onCreate; each handler branch dismisses and nulls it, so the null
     * checks make later messages, such as those after refresh, skip the dismiss.
     */
    private CountdownProgressDialog loadingDialog = null;
    /**
     * Kept in step with onPause and onResume; posted thumbnail redraws check it so the list is not
     * redrawn while the fragment is in the background.
     */
    private boolean paused = false;

    /**
     * Bound to the main looper so the loader and thumbnail threads can hand work to the UI thread:
     * what 0 means the scan finished, 2 means there is no storage path, 1 is the other failure
     * case.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Sorting comes before the thumbnail copy and the adapter are made, so both
                    // see the newest-first order.
                    NewestFirstComparator test = new NewestFirstComparator();
                    Collections.sort(albums, test);

                    // Started before the adapter exists, but its updateView posts run later on
                    // this same thread, after this message is handled, so they find the adapter
                    // set.
                    loadThumbnails();

                    adapter = new AlbumAdapter(getActivity(), albums);
                    listView.setAdapter(adapter);
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    break;
                case 1:
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    IoCtrl.connect(getActivity(), getString(R.string.msg_failed_to_read_album));
                    break;
                case 2:
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    IoCtrl.connect(getActivity(), getString(R.string.activation_forbidden));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The version argument is not kept; only the context is stored.
     */
    public AlbumVideoFragment(Context context, String version) {
        this.context = context;
    }

    /**
     * Leaves context null, so loadVideos uses getActivity() instead.
     */
    public AlbumVideoFragment() {}

    /**
     * Reads the shared static list; returns null for any index outside 0..size-1, e.g. index 3 of
     * a three-item list.
     */
    public static AlbumBean getAlbum(int index) {
        if(albums == null || index < 0 || index >= albums.size())
            return null;
        return (AlbumBean) albums.get(index);
    }

    /**
     * Runs on whichever thread calls it: the init thread from onCreate, or the caller of refresh.
     * It blocks on file listing and reports through the handler; the list is cleared first so a
     * rescan does not duplicate entries.
     */
    private void loadVideos() {
        if(albums!=null && !albums.isEmpty())
            albums.clear();
        if (context == null) {
            context = getActivity();
        }

        String path = AppPrefs.getStoragePath(context);
        // With no storage path nothing can be scanned, so message 2 shows the forbidden-activation
        // string.
        if(path == null) {
            handler.sendEmptyMessage(2);
            return;
        }

        // The return value is not used; results arrive in the shared static list, which scanVideos
        // appends to.
        scanVideos(path);
        Log.i("aaaa","list: "+albums.size() );
        if(albums != null) {
            handler.sendEmptyMessage(0);
        } else
            handler.sendEmptyMessage(1);
    }

    /**
     * Called on the main thread after sorting; decodes one bitmap per album on a new thread and
     * stores it on the album object itself, so the adapter sees it on its next redraw.
     */
    private void loadThumbnails() {
        loadingThumbs = true;

        // The thread walks a copy, so a refresh that clears and refills the shared list meanwhile
        // does not break the walk.
        final ArrayList thumbAlbums = new ArrayList(albums);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Counts bitmaps since the last redraw: ++count > 5 is first true on the sixth, so
                // the list is redrawn after albums 6, 12, 18 and so on, then count restarts at 0.
                int count = 0;
                for (Object objectalbum : thumbAlbums) {

                    AlbumBean albumBean = (AlbumBean)objectalbum;
                    // Null entries are skipped without counting toward the batch.
                    if(albumBean ==null)continue;
                    albumBean.setBitmap( AppPrefs.loadBitmap(albumBean.getPath()) );

                    if(++count > 5) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!paused) {
                                    updateView();
                                }
                            }
                        });

                        count = 0;
                    }
                }

                // Cleared before the final post, so the last redraw covers the albums after the
                // last full batch, e.g. albums 13 and 14 of 14.
                loadingThumbs = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            updateView();
                        }
                    }
                });
            }
        }).start();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown before the loader thread starts so it is up for the whole scan; the handler
        // dismisses it.
        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.msg_loading), false);
        loadingDialog.show();

        // File scanning runs off the main thread; loadVideos reports back through the handler.
        Thread initThread = new Thread () {
            @Override
            public void run() {
                super.run();
                loadVideos();
            }
        };
        initThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        listView = (ListView) view.findViewById(R.id.lv_photo_list);

        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyview_layout);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }
    @Override
    public void onResume() {
        super.onResume();

        paused = false;
    }

    /**
     *
     * 根据路径获取对应路径下的.mp4文件
     *
     * @param path 本地存储根目录
     * @return 视频相册列表
     */
    public ArrayList scanVideos(String path) {

        // listFiles returns null when the path is not a readable directory; then the scan stops at
        // once and the list stays empty.
        File parentFile = new File(path);
        File[] allFiles = parentFile.listFiles();
        if(allFiles == null) {
            return null;
        }

        for(File file : allFiles){
            // A camera folder is one whose name contains any of the listed prefixes or is exactly
            // 20 characters long; other entries are ignored, and videos are read only from its
            // video subfolder.
            if(file.isDirectory() &&
                    (file.getName().contains("SDMC-") || file.getName().contains("MATE-") || file.getName().contains("EIOT-") || file.getName().contains("OEMAAA-") || file.getName().contains("EWLK-") || file.getName().contains("EWBK-") ||
                            file.getName().contains("AIOT-") || file.getName().contains("IOTWIFI-") || file.getName().contains("PPCS-")|| file.getName().contains("YSKJA-") || file.getName().length() == 20)) {
                File[] picFiles = new File(file.getPath() + "/video/").listFiles();
                if (picFiles != null) {
                    for (File picFile : picFiles) {
                        if (picFile.isFile()) {
                            if (picFile.getPath().endsWith(".mp4")) {
                                // Names are read as <camera>_<timestamp>.mp4: for CAM1_12345.mp4,
                                // lastIndexOf("_") is 4, so the timestamp is 12345 and the camera
                                // part CAM1. Without an underscore the index is -1 and the
                                // timestamp spans the whole stem, but the check below drops the
                                // file.
                                String timeStamp = picFile.getName().substring(picFile.getName().lastIndexOf("_")+1, picFile.getName().indexOf(".mp4"));
                                if (picFile.getName().lastIndexOf("_") >= 0) {
                                    String cameraPath = picFile.getName().substring(0, picFile.getName().lastIndexOf("_"));
                                    // Videos whose camera part matches no known device are left
                                    // out.
                                    CameraData camera = HostFragment.findDevice(cameraPath);
                                    if (camera != null) {
                                    AlbumBean albumDTO = new AlbumBean();
                                    albumDTO.did = cameraPath;
                                    albumDTO.setName(camera.name);
                                    albumDTO.setPath(picFile.getPath());
                                    albumDTO.setCamName(camera.name);
                                    try {
                                        // A timestamp that is not a whole number skips this file
                                        // only; the loop moves on to the next one.
                                        albumDTO.setTime(Long.valueOf(timeStamp));
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }
                                    // Each new entry starts with check state -1; setCheckState
                                    // overwrites it later.
                                    albumDTO.setIsCheckOrVisi(-1);
                                    albums.add(albumDTO);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Android 10 and later: also scan the phone root path
        if(Build.VERSION.SDK_INT > 28) {
            // Only on SDK levels above 28: the same folder and file-name rules are applied under
            // the phone root path, adding to the entries already found.
            try {
                String phonePath = AppPrefs.getPhoneRootPath();
                if (phonePath != null && phonePath.length() > 0) {
                    File phoneFile = new File(phonePath);
                    File[] phoneFiles = phoneFile.listFiles();

                    if (phoneFiles != null && phoneFiles.length > 0) {
                        for (File pFile : phoneFiles) {
                            if (pFile.isDirectory() && (pFile.getName().contains("SDMC-") || pFile.getName().contains("MATE-") || pFile.getName().contains("AIOT-") || pFile.getName().contains("EIOT-") || pFile.getName().contains("OEMAAA-") || pFile.getName().contains("EWLK-") || pFile.getName().contains("EWBK-") || pFile.getName().contains("IOTWIFI-") || pFile.getName().contains("PPCS-") || pFile.getName().contains("YSKJA-") || pFile.getName().length() == 20)) {
                                    File videoFile = new File(pFile.getPath() + "/video/");
                                    File[] allVideos = videoFile.listFiles();
                                    if (allVideos != null) {

                                        for (File vFile :  allVideos) {
                                            if (vFile.isFile()) {
                                                if (vFile.getPath().endsWith(".mp4")) {
                                                    String timeStamp = vFile.getName().substring(vFile.getName().lastIndexOf("_")+1, vFile.getName().indexOf(".mp4"));
                                                    if (vFile.getName().lastIndexOf("_") >= 0) {
                                                        String cameraPath = vFile.getName().substring(0, vFile.getName().lastIndexOf("_"));
                                                        CameraData camera = HostFragment.findDevice(cameraPath);
                                                        if (camera != null) {
                                                            AlbumBean albumDTO = new AlbumBean();
                                                            albumDTO.setName(camera.name);
                                                            albumDTO.setPath(vFile.getPath());
                                                            albumDTO.setCamName(camera.name);
                                                            try {
                                                                albumDTO.setTime(Long.valueOf(timeStamp));
                                                            } catch (NumberFormatException e) {
                                                                continue;
                                                            }
                                                            albumDTO.setIsCheckOrVisi(-1);
                                                            albums.add(albumDTO);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                            }

                        }
                    }
                }

            }
            catch(Exception e) {
                // Any exception in this pass is only logged; entries from the first pass stay in
                // the list.
                Log.i("aaaa", "getVideos getPhoneRootPathforblowP error:" + e);
            }
        }

      // Returns the shared static list itself, not a copy.
      return albums;

    }

    /**
     * Clears paused so thumbnail redraws go through, then rescans on the calling thread; no dialog
     * is shown, so the handler's dismiss is skipped.
     */
    public void refresh() {

        paused = false;
        loadVideos();
    }


    /**
     * Does nothing until an adapter exists. With albums it hands the list to the adapter and shows
     * the list view; with none it shows the empty layout instead.
     */
    public void updateView() {
        if(adapter != null ) {

            if(albums !=null && albums.size() > 0) {
                adapter.setAlbums(albums);
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else {
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same state to every album, then redraws; the list must hold only AlbumBean
     * objects or the cast fails.
     */
    public void setCheckState(int checkState) {
        for(Object ob : albums) {
            AlbumBean a = (AlbumBean)ob;
            a.setIsCheckOrVisi(checkState);
        }

        updateView();
    }

    /**
     * Acts only on a non-empty list; an adapter created here is not set on the list view.
     */
    public void setMode(int mode) {
        if(albums !=null && albums.size() > 0) {
            if(adapter == null) {
                adapter = new AlbumAdapter(getActivity(), albums);
            }
            adapter.setAllCheckState(mode);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders albums by time, largest first: compare(a, b) with a.time 100 and b.time 200 returns a
     * positive value, so b sorts ahead of a.
     */
    public class NewestFirstComparator implements Comparator {

        @Override
        public int compare(Object album1, Object album2) {


            return Long.compare(((AlbumBean)album2).getTime(), ((AlbumBean)album1).getTime());
        }
    }
}
