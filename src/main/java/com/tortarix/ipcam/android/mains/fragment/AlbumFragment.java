/*
 * Hosts the album screen with a photo tab and a video tab, each backed by a child fragment that is
 * swapped into R.id.main_content, plus an options menu for edit mode and select-all. Edit mode
 * shows the selection bar and puts the active child into select mode. The delete button then
 * removes the checked items' files from disk and from the shared static lists
 * AlbumPhotoFragment.photoGroups and AlbumVideoFragment.albums. The fields editMode, allSelected
 * and selectedTab are the state every handler reads. Tab switching is refused while editMode is
 * true, and select-all depends on onCreateOptionsMenu having already stored the menu items.
 */
package com.tortarix.ipcam.android.mains.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.TipDialog;

import app.util.AppPrefs;

public class AlbumFragment extends Fragment implements View.OnClickListener {
    /**
     * Child fragments are created lazily and kept for the life of this fragment, so switching tabs
     * only hides and shows them. The photo child is first created by addDefaultFragment.
     */
    private AlbumPhotoFragment photoFragment;
    private AlbumVideoFragment videoFragment;
    /**
     * The child now shown in R.id.main_content; switchFragment hides it when another tab is
     * chosen.
     */
    private Fragment currentFragment;
    private TextView photoTab, videoTab;
    private LinearLayout selectLayout;
    private ImageView deleteIcon;
    private MenuItem selectAllMenuItem;
    private MenuItem editMenuItem;
    /**
     * True while the selection bar is visible. It blocks tab switching and decides which way the
     * edit menu item toggles next.
     */
    private boolean editMode = false;
    private int selectedTab = 0; //0->photo 1->video

    /**
     * Mirrors the select-all menu title: true after setCheckState(1) was sent to the active child,
     * and false after 2 or -1.
     */
    private boolean allSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        photoTab = (TextView) view.findViewById(R.id.tab_fragment_album_photo);
        videoTab = (TextView) view.findViewById(R.id.tab_fragment_album_video);
        photoTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        selectLayout = (LinearLayout) view.findViewById(R.id.file_select_layout);
        deleteIcon = (ImageView) view.findViewById(R.id.select_op_layout_deletebtn);
        deleteIcon.setOnClickListener(this);
        // The photo tab is the default, matching the initial selectedTab of 0.
        addDefaultFragment(savedInstanceState);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Counts photo beans whose check value is 1 across all date groups. Each group map holds a
     * single date key, so reading only its first key covers the whole group. For example, groups
     * [{d1:[1,-1]}, {d2:[1]}] give 2.
     */
    private int photoListSize() {
        int listSize = 0;
        for (Map<String, List<AlbumBean>> groupMap : (ArrayList<Map<String, List<AlbumBean>>>) AlbumPhotoFragment.photoGroups) {
            String key = groupMap.keySet().iterator().next();
            List<AlbumBean> items = groupMap.get(key);
            Iterator<AlbumBean> itemsIt = items.iterator();
            while (itemsIt.hasNext()) {
                AlbumBean bean = itemsIt.next();
                if (bean.getIsCheckOrVisi() == 1) {
                    listSize++;
                }
            }
        }
        return listSize;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Delete asks for confirmation only when the active tab has at least one item checked.
            // With none checked, it passes that tab's error text to IoCtrl.connect and stops.
            case R.id.select_op_layout_deletebtn:
                int listSize = 0;
                if (selectedTab == 0) {
                    listSize = photoListSize();
                    if (listSize == 0) {
                        IoCtrl.connect(getContext(), getString(R.string.str_album_file_select_error_info_photo));
                        return;
                    }
                } else {
                    listSize = videoListSize();
                    if (listSize == 0) {
                        IoCtrl.connect(getContext(), getString(R.string.str_album_file_select_error_info_video));
                        return;
                    }
                }
                final TipDialog dialog = new TipDialog();
                dialog.showMessage(this.getContext(), getText(R.string.album_delete).toString(), getString(R.string.button_tip2_cancel), getText(R.string.ok).toString(), getText(R.string.delete_confirm_content).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // selectedTab is read when OK is tapped, not when the dialog was
                                // opened.
                                dialog.dismiss();
                                //delete
                                if (selectedTab == 0) {
                                    for (Map<String, List<AlbumBean>> groupMap : (ArrayList<Map<String, List<AlbumBean>>>) AlbumPhotoFragment.photoGroups) {
                                        String key = groupMap.keySet().iterator().next();
                                        List<AlbumBean> items = groupMap.get(key);
                                        // Removal goes through the iterator so the list can shrink
                                        // while it is walked. A checked bean whose file no longer
                                        // exists stays in the list.
                                        Iterator<AlbumBean> itemsIt = items.iterator();
                                        while (itemsIt.hasNext()) {
                                            AlbumBean bean = itemsIt.next();
                                            if (bean.getIsCheckOrVisi() == 1) {
                                                String delFilePath = bean.getPath();
                                                File delFile = new File(delFilePath);
                                                if (delFile.exists()) {
                                                    delFile.delete();
                                                    itemsIt.remove();
                                                }
                                            }
                                        }
                                    }
                                    // After deleting, select mode and the selection bar are turned
                                    // off and the list is redrawn from the shortened groups.
                                    photoFragment.setSelectMode(-1);
                                    selectLayout.setVisibility(View.GONE);
                                    photoFragment.updateAdapter();
                                } else {
                                    Iterator<AlbumBean> it = AlbumVideoFragment.albums.iterator();
                                    while (it.hasNext()) {
                                        AlbumBean bean = it.next();
                                        if (bean.getIsCheckOrVisi() == 1) {
                                            String delFilePath = bean.getPath();
                                            File delFile = new File(delFilePath);
                                            // The preference key joins the bean's did and time, so
                                            // did X with time 100 gives "X_100". It is blanked for
                                            // every checked video, even when the file is already
                                            // gone.
                                            String key = bean.did + "_" + bean.getTime();
                                            AppPrefs.putString(getContext(), key, "");
                                            if (delFile.exists()) {
                                                delFile.delete();
                                                it.remove();
                                            }
                                        }
                                    }
                                    videoFragment.setMode(-1);
                                    selectLayout.setVisibility(View.GONE);
                                    videoFragment.updateView();
                                }
                                // Both tabs end the same way: edit state is cleared and the
                                // activity rebuilds the options menu, so onCreateOptionsMenu runs
                                // again and the items return to their inflated look.
                                allSelected = false;
                                editMode = false;
                                getActivity().invalidateOptionsMenu();
                            }
                        });
                break;
            case R.id.tab_fragment_album_photo:
                // Switching tabs is refused while editing, so the edit and select-all state stays
                // tied to the child that entered it.
                if (editMode) {
                    IoCtrl.connect(getContext(), getString(R.string.album_eidting_exist));
                    return;
                }
                selectedTab = 0;
                photoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_photo_bgorange));
                videoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_video_bg));
                // Normally already created by addDefaultFragment; this covers the case where it
                // was not.
                if (photoFragment == null) {
                    photoFragment = new AlbumPhotoFragment(getActivity(), "");
                }
                switchFragment(currentFragment, photoFragment);
                break;
            case R.id.tab_fragment_album_video:
                if (editMode) {
                    IoCtrl.connect(getContext(), getString(R.string.album_eidting_exist));
                    return;
                }
                // Any of the three AppPrefs flags makes an existing video child reload before it
                // is shown. The flags are cleared only when that child exists, so a first visit to
                // the tab leaves them set.
                if (AppPrefs.selectingPhoto ||AppPrefs.selectingVideo || AppPrefs.albumSelected) {
                    if (videoFragment != null) {
                        videoFragment.refresh();
                        AppPrefs.selectingVideo = false;
                        AppPrefs.selectingPhoto = false;
                        AppPrefs.albumSelected = false;
                    }
                }
                selectedTab = 1;
                videoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_video_bgorange));
                photoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_photo_bg));
                if (videoFragment == null) {
                    videoFragment = new AlbumVideoFragment(getContext(), "");
                }
                switchFragment(currentFragment, videoFragment);
                break;
        }
    }

    private int videoListSize() {
        int listSize = 0;
        // The same count as photoListSize, but over the flat video list: beans with check value 1.
        for (AlbumBean bean : (ArrayList<AlbumBean>) AlbumVideoFragment.albums) {
            if (bean.getIsCheckOrVisi() == 1) {
                listSize++;
            }
        }
        return listSize;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // 加载menu文件到 app bar上面
        inflater.inflate(R.menu.video_edit_menu, menu);
        // Both items are kept for later handlers. toggleSelectAll and the edit branch dereference
        // selectAllMenuItem, so they rely on this having run.
        selectAllMenuItem = menu.findItem(R.id.action_select_all);
        editMenuItem = menu.findItem(R.id.action_edit);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Flips between selecting all (setCheckState(1)) and clearing (setCheckState(2)) on the active
     * child. It then sets the menu title to offer the opposite action next.
     */
    private void toggleSelectAll() {
        if (allSelected) {
            selectAllMenuItem.setTitle(R.string.select_all);
            if (selectedTab == 0) {
                photoFragment.setCheckState(2);
            } else {
                videoFragment.setCheckState(2);
            }
            allSelected = false;
        } else {
            selectAllMenuItem.setTitle(R.string.cancel_select_all);
            if (selectedTab == 0) {
                photoFragment.setCheckState(1);
            } else {
                videoFragment.setCheckState(1);
            }
            allSelected = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the video child is still loading thumbnails, every menu item is consumed here and
        // only a notice is shown, so no mode change starts mid-load.
        if (AlbumVideoFragment.loadingThumbs) {
            IoCtrl.connect(getContext(), getString(R.string.album_waitingfor_videoload_complete));
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_select_all:
                toggleSelectAll();
                break;
            case R.id.action_edit:
                // Each edit toggle starts from the "select all" title, whichever way it flips.
                selectAllMenuItem.setTitle(R.string.select_all);
                if (selectedTab == 0) {
                    // On the photo tab with no photo child yet, the tap is consumed without
                    // changing editMode.
                    if (photoFragment != null) {
                        if (editMode) {
                            selectLayout.setVisibility(View.GONE);
                            photoFragment.setSelectMode(-1);
                            item.setIcon(R.mipmap.ic_launcher_edit);
                            // Leaving edit mode clears any select-all marks with -1, so items are
                            // not left checked once the bar hides.
                            if (allSelected) {
                                photoFragment.setCheckState(-1);
                                allSelected = false;
                            }
                            selectAllMenuItem.setVisible(false);
                        } else {
                            selectAllMenuItem.setVisible(true);
                            selectLayout.setVisibility(View.VISIBLE);
                            photoFragment.setSelectMode(0);
                            item.setIcon(R.mipmap.ic_launcher_edit_finish);
                            photoFragment.updateAdapter();
                        }
                        editMode = !editMode;
                    }
                    break;
                }
                // On the video tab the child is created here if needed, so the toggle always has a
                // target in either direction.
                if (editMode) {
                    if (videoFragment == null) {
                        videoFragment = new AlbumVideoFragment(getContext(), "");
                    }
                    videoFragment.setMode(-1);
                    selectLayout.setVisibility(View.GONE);
                    item.setIcon(R.mipmap.ic_launcher_edit);
                    editMode = !editMode;
                    if (allSelected) {
                        videoFragment.setCheckState(-1);
                        allSelected = false;
                    }
                    selectAllMenuItem.setVisible(false);
                } else {
                    if (videoFragment == null) {
                        videoFragment = new AlbumVideoFragment(getContext(), "");
                    }
                    // Mode 0 enters selection and -1 in the other branch leaves it, the same
                    // values the photo child's setSelectMode takes.
                    videoFragment.setMode(0);
                    selectLayout.setVisibility(View.VISIBLE);
                    selectAllMenuItem.setVisible(true);
                    videoFragment.updateView();
                    item.setIcon(R.mipmap.ic_launcher_edit_finish);
                    editMode = !editMode;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns the screen to the photo tab outside edit mode. It clears select mode and any
     * select-all marks on the active child, then switches tabs if the video tab is showing. Unlike
     * the edit toggle, it does not change the menu items.
     */
    public void resetFragmentView() {
        if (editMode) {
            if (selectedTab == 0) {
                selectLayout.setVisibility(View.GONE);
                photoFragment.setSelectMode(-1);
                photoFragment.updateAdapter();
            } else {
                videoFragment.setMode(-1);
                selectLayout.setVisibility(View.GONE);
                videoFragment.updateView();
            }
            editMode = false;
            if (allSelected) {
                if (selectedTab == 0) {
                    photoFragment.setCheckState(-1);
                } else {
                    videoFragment.setCheckState(-1);
                }
                allSelected = false;
            }
        }
        // Moves only when the video tab is showing. photoFragment must already exist here, since
        // switchFragment shows it.
        if (selectedTab == 1) {
            selectedTab = 0;
            photoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_photo_bgorange));
            videoTab.setBackground(getResources().getDrawable(R.drawable.selected_album_video_bg));
            switchFragment(currentFragment, photoFragment);
        }
        Log.i("aaaa", "resetfragmentview isCbVisible:" + editMode + "--postion_flag:" + selectedTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only on the photo tab and only once the menu items exist. It resets the edit icon,
        // the flag and the photo fragment's select mode.
        if (selectedTab == 0 && photoFragment != null && editMenuItem != null && selectAllMenuItem != null) {
            if (editMode) {
                selectLayout.setVisibility(View.GONE);
                photoFragment.setSelectMode(-1);
                if (allSelected) {
                    photoFragment.setCheckState(-1);
                    allSelected = false;
                }
                photoFragment.updateAdapter();
            }
            // These three steps run even when not editing, so the menu returns to its non-edit
            // look every time the photo tab resumes.
            editMenuItem.setIcon(R.mipmap.ic_launcher_edit);
            selectAllMenuItem.setVisible(false);
            editMode = false;
        }
    }

    //add default fragment to container
    public void addDefaultFragment(Bundle savedInstanceState) {
        // On restore nothing is added here unless this instance has no current fragment yet.
        if (savedInstanceState == null || currentFragment == null) {
            // replace drops whatever main_content holds. currentFragment is set here so that later
            // switchFragment calls have a fragment to hide.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            if (photoFragment == null) {
                photoFragment = new AlbumPhotoFragment(getActivity(), "");
            }
            currentFragment = photoFragment;
            transaction.replace(R.id.main_content, currentFragment).commit();
        }
    }

    /**
     * Hides the current child, then adds the target on its first use or shows it on later uses, so
     * each child keeps its views between tab switches. Calling it with the fragment already
     * current does nothing.
     */
    private void switchFragment(Fragment from, Fragment to) {
        if (currentFragment != to) {
            currentFragment = to;
            try {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                if (!to.isAdded()) {
                    transaction.hide(from).add(R.id.main_content, to)
                            .commit();
                } else {
                    transaction.hide(from).show(to).commit();
                }
            } catch (NullPointerException e) {
            }
        }

    }

}
