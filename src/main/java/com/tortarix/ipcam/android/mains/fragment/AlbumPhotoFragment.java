/*
 * Builds the photo album list by scanning per-device folders for timestamped PNG files in their
 * image subfolders. It scans under the app storage path and, on newer Android versions, also under
 * the phone root path. The photos are sorted newest first and grouped by formatted date into the
 * static photoGroups list of one-key maps, which the adapter displays and AlbumFragment reads and
 * deletes from. Each onResume clears that list and rebuilds it on a background thread. The result
 * is swapped in on the UI thread, which also dismisses the first loading dialog and refreshes the
 * adapter and empty view.
 */
package com.tortarix.ipcam.android.mains.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.AlbumPhotoAdapter;

import app.ui.CountdownProgressDialog;

import app.util.AppPrefs;
import app.util.DateUtils;

@SuppressLint("ValidFragment")
public class AlbumPhotoFragment extends Fragment {
    /**
     * Shared between instances and with AlbumFragment. It is a list of maps, each holding one date
     * string mapped to that day's AlbumBean list, newest day first.
     */
    public static ArrayList photoGroups = new ArrayList();
    private ListView photoList;
    public AlbumPhotoAdapter photoAdapter;
    private CountdownProgressDialog loadingDialog = null;
    private Context context;
    private LinearLayout emptyView;

    /**
     * Returns the group at index, or null when the list is empty or index is not below its size.
     */
    public static Map getPhotoGroup(int index) {
        if (!photoGroups.isEmpty() && photoGroups.size() > index) {
            return (Map) photoGroups.get(index);
        }
        return null;
    }

    /**
     * The msg argument is not stored. The context must be an Activity, because refreshPhotos casts
     * it to post results back to the UI thread.
     */
    public AlbumPhotoFragment(Context mcontext, String msg) {
        this.context = mcontext;
    }

    /**
     * Leaves context null, so groupByDate falls back to getActivity().
     */
    public AlbumPhotoFragment() {
    }

    /**
     * Runs on the worker thread started by refreshPhotos. Photos are sorted newest first before
     * grouping, so groups are appended in descending date order. For example, times 300 and 200 on
     * one day and 100 on the day before give [{day2:[300,200]}, {day1:[100]}]. An unset storage
     * path or an unlistable base folder gives an empty list.
     */
    private ArrayList groupByDate() {
        ArrayList groupByDate = new ArrayList();
        if (context == null) {
            context = getActivity();
        }
        String basePath = AppPrefs.getStoragePath(context);
        if (basePath == null) {
            IoCtrl.connect(getActivity(), getText(R.string.app_storage_page_not_set).toString());
            return groupByDate;
        }
        ArrayList<AlbumBean> photosList = scanDirectory(basePath);
        if (photosList != null) {
            Collections.sort(photosList, new TimeDescComparator());
            for (AlbumBean bean : photosList) {
                String dateGroupStr = DateUtils.formatDate(new Date(bean.getTime()));
                Map findedMap = null;
                // A linear search over the existing groups, each a one-key map, for the one
                // holding this date.
                Iterator<Map> it = groupByDate.iterator();
                while (it.hasNext()) {
                    Map m = it.next();
                    if (m.containsKey(dateGroupStr)) {
                        findedMap = m;
                        break;
                    }
                }
                if (findedMap != null) {
                    ArrayList sameDate = (ArrayList) findedMap.get(dateGroupStr);
                    sameDate.add(bean);
                } else {
                    Map mapTimeGroup = new HashMap();
                    ArrayList dataList = new ArrayList();
                    dataList.add(bean);
                    mapTimeGroup.put(dateGroupStr, dataList);
                    groupByDate.add(mapTimeGroup);
                }
            }
        }
        return groupByDate;
    }

    public ArrayList scanDirectory(String homePath) {
        ArrayList<AlbumBean> photos = new ArrayList<AlbumBean>();
        File homeFolder = new File(homePath);
        File[] files = homeFolder.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            if (!file.getName().contains("SDMC-")
                    && !file.getName().contains("MATE-")
                    && !file.getName().contains("EIOT-")
                    && !file.getName().contains("OEMAAA-")
                    && !file.getName().contains("AIOT-")
                    && !file.getName().contains("EWLK-")
                    && !file.getName().contains("EWBK-")
                    && !file.getName().contains("IOTWIFI-")
                    && !file.getName().contains("PPCS-")
                    && !file.getName().contains("YSKJA-")
                    && file.getName().length() != 20) {
                continue;
            }
            File imageFolder = new File(file.getPath() + "/image/");
            File[] images = imageFolder.listFiles();
            if (images != null) {
                for (File image : images) {
                    if (!image.isFile() || !image.getPath().endsWith(".png")) {
                        continue;
                    }
                    if (image.getPath().endsWith("snapshot.png")) {
                        continue;
                    }
                    // The time is the text between the last '_' and ".png". For example
                    // "cam_1700000000000.png" gives 1700000000000. A file with a non-numeric
                    // part is skipped.
                    String stime = image.getName().substring(image.getName().lastIndexOf("_") + 1, image.getName().indexOf(".png"));
                    long time;
                    try {
                        time = Long.valueOf(stime);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    AlbumBean bean = new AlbumBean();
                    bean.setName(image.getName());
                    bean.setPath(image.getPath());
                    bean.setTime(time);
                    // Every photo starts with check value -1; AlbumFragment's counting and delete
                    // look for 1.
                    bean.setIsCheckOrVisi(-1);
                    photos.add(bean);
                }
            }
        }
        // Above API 28, a second pass reads device folders under AppPrefs.getPhoneRootPath() and
        // appends to the same list.
        if (Build.VERSION.SDK_INT > 28) {
            try {
                String root = AppPrefs.getPhoneRootPath();
                if (root != null && root.length() > 0) {
                    File rootFolder = new File(root);
                    File[] rootFiles = rootFolder.listFiles();
                    if (rootFiles != null && rootFiles.length > 0) {
                        int leng = rootFiles.length;
                        for (int i = 0; i < leng; ++i) {
                            File file = rootFiles[i];
                            if (!file.isDirectory()) {
                                continue;
                            }
                            if (!file.getName().contains("SDMC-")
                                    && !file.getName().contains("MATE-")
                                    && !file.getName().contains("EIOT-")
                                    && !file.getName().contains("OEMAAA-")
                                    && !file.getName().contains("EWLK-")
                                    && !file.getName().contains("EWBK-")
                                    && !file.getName().contains("IOTWIFI-")
                                    && !file.getName().contains("PPCS-")
                                    && !file.getName().contains("AIOT-")
                                    && file.getName().length() != 20) {
                                continue;
                            }
                            File imageFolder = new File(file.getPath() + "/image/");
                            File[] images = imageFolder.listFiles();
                            if (images != null) {
                                int l = images.length;
                                for (int j = 0; j < l; ++j) {
                                    File image = images[j];
                                    if (!image.isFile() || !image.getPath().endsWith(".png")) {
                                        continue;
                                    }
                                    if (image.getPath().endsWith("snapshot.png")) {
                                        continue;
                                    }
                                    // With no '_' in the name, lastIndexOf gives -1, so the time
                                    // text starts at index 0, as in "1700000000000.png".
                                    String stime = image.getName().substring(image.getName().lastIndexOf("_") + 1, image.getName().indexOf(".png"));
                                    AlbumBean bean = new AlbumBean();
                                    bean.setName(image.getName());
                                    bean.setPath(image.getPath());
                                    // A non-numeric time throws here into the outer catch, which
                                    // logs it and ends this pass while keeping the photos already
                                    // added.
                                    bean.setTime(Long.valueOf(stime));
                                    bean.setIsCheckOrVisi(-1);
                                    photos.add(bean);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("aaaa", "getPhoneRootPathforblowP error:" + e);
            }
        }
        return photos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown once per instance. refreshPhotos dismisses it and sets it to null, so later
        // refreshes load without a dialog.
        loadingDialog = new CountdownProgressDialog(getActivity(), getString(R.string.loading), false);
        loadingDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        photoList = (ListView) view.findViewById(R.id.photolistview);
        emptyView = (LinearLayout)view.findViewById(R.id.emptyview);
        // The adapter is given the current photoGroups list. refreshPhotos later replaces that
        // static reference, and updateAdapter hands the new one over with setData.
        photoAdapter = new AlbumPhotoAdapter(getActivity(), photoGroups);
        photoList.setAdapter(photoAdapter);
        return view;
    }

    public void refreshPhotos() {
        // Clearing first empties the shown list at once while the rescan runs.
        if (!photoGroups.isEmpty()) {
            photoGroups.clear();
            if (photoAdapter != null) {
                photoAdapter.notifyDataSetChanged();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("aaaa", "AlbumPhotoFragment onresume 000");
                final ArrayList groups = groupByDate();
                Log.i("aaaa", "AlbumPhotoFragment onresume 111 size:" + groups.size());
                // The result is posted only when a context is set; groupByDate has already filled
                // it from getActivity() if it was null.
                if (context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            // The new list replaces the static reference on the UI thread, so
                            // UI-thread readers such as AlbumFragment see either the old list or
                            // the finished new one.
                            photoGroups = groups;
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            Log.i("aaaa", "AlbumPhotoFragment notifyDataSetChanged start");
                            updateAdapter();
                            Log.i("aaaa", "AlbumPhotoFragment notifyDataSetChanged end");
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Shows the empty view when photoGroups is null or empty, and the list otherwise. It does
     * nothing before onCreateView has made the adapter; once the adapter exists, emptyView and
     * photoList are set too.
     */
    public void updateAdapter() {
        if (photoAdapter != null) {
            photoAdapter.setData(photoGroups);
            photoAdapter.notifyDataSetChanged();
            if (photoGroups != null && !photoGroups.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                photoList.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                photoList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the same check value to every photo in every group, then redraws. AlbumFragment
     * passes 1 to select all, 2 to clear, and -1 when leaving edit mode.
     */
    public void setCheckState(int isCheck) {
        for (Map m : (ArrayList<Map>) photoGroups) {
            Set<String> keys = m.keySet();
            for (String key : keys) {
                List<AlbumBean> list = (List<AlbumBean>) m.get(key);
                if (list != null) {
                    for (AlbumBean bean : list) {
                        bean.setIsCheckOrVisi(isCheck);
                    }
                }
            }
        }
        updateAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rescans storage, so files added or deleted elsewhere appear.
        refreshPhotos();
        Log.i("aaaa", "AlbumPhotoFragment onresume");
    }

    /**
     * Ignored when there are no photos, so entering edit mode on an empty album leaves the
     * adapter's mode unchanged.
     */
    public void setSelectMode(int mode) {
        if (photoAdapter != null && photoGroups != null && !photoGroups.isEmpty()) {
            photoAdapter.setSelectMode(mode);
        }
    }

    /**
     * Sorts newest first. Long.compare avoids the overflow that subtracting times could cause. For
     * beans with times 100 and 200, compare returns Long.compare(200, 100) = 1, so 200 comes
     * first.
     */
    public class TimeDescComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AlbumBean oLeft = (AlbumBean) lhs;
            AlbumBean oRight = (AlbumBean) rhs;
            return Long.compare(oRight.getTime(), oLeft.getTime());
        }
    }
}
