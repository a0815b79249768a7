/*
 * Hosts the album screen. Two tab labels swap a photo fragment and a video fragment inside
 * fl_container, and a toolbar menu toggles an edit mode with select-all and a bottom delete bar.
 * The data lives in static lists: AlbumPhotoFragment.photoGroups, a list of maps from a date key
 * to items, and AlbumVideoFragment.albums. This activity counts checked items in those lists and
 * deletes from them directly. currentTab, currentFragment, isEditstate and isSelectAll together
 * describe the screen, and onClick, onOptionsItemSelected and selectAll update them. While edit
 * mode is on, tab switching is refused.
 */
package com.tortarix.ipcam.android.usercenter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.AlbumBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.AlbumPhotoFragment;
import com.tortarix.ipcam.android.mains.fragment.AlbumVideoFragment;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.TipDialog;

import app.util.AppPrefs;

/**
 * Album manager main page, divided into two sub pages (photos and video)
 */

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView photoTextView, videoTextView;
    private LinearLayout bottomBar;
    private AlbumVideoFragment videoFragment;
    private AlbumPhotoFragment photoFragment;
    /**
     * Mode values passed to the fragments when entering edit mode (0) and leaving it (-1).
     * SELECT_MODE_SINGLE also doubles as the check state -1 when the video tab leaves edit mode.
     */
    private final int SELECT_MODE_ALL = 0;
    private final int SELECT_MODE_SINGLE = -1;
    /**
     * 0 is the photo tab and 1 the video tab. Select-all, deletion and the edit toggle all branch
     * on it.
     */
    private int currentTab = 0;
    private ImageView img_delete;
    private Fragment currentFragment;
    private MenuItem titleEditIcon, selectAllIcon;
    /**
     * Flipped by the edit menu item and again after a confirmed delete. While it is true, both tab
     * labels refuse clicks.
     */
    private boolean isEditstate = false;
    /**
     * Whether the last selectAll call checked everything. The next call does the opposite.
     */
    private boolean isSelectAll = false;

    private void initViews() {
        photoTextView = findViewById(R.id.tv_photo);
        videoTextView = findViewById(R.id.tv_vedio);
        photoTextView.setOnClickListener(this);
        videoTextView.setOnClickListener(this);
        bottomBar = findViewById(R.id.bottom_bar);
        img_delete = findViewById(R.id.img_delete);
        img_delete.setOnClickListener(this);
        Toolbar back_bar = findViewById(R.id.toolbar_888);
        TextView mToolbarTitle = findViewById(R.id.toolbarTitle_888);
        mToolbarTitle.setText("");
        back_bar.setTitle("");
        setSupportActionBar(back_bar);
        back_bar.setNavigationIcon(R.mipmap.back);
        back_bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * True when the photo fragment has not been created yet or the static photoGroups list is null
     * or empty. The edit item uses it to refuse edit mode on the photo tab.
     */
    private boolean isVideoListEmpty() {
        if (photoFragment == null) {
            return true;
        }
        if (null == AlbumPhotoFragment.photoGroups || AlbumPhotoFragment.photoGroups.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The video counterpart: true when no video fragment exists yet or the static albums list is
     * null or empty.
     */
    private boolean isVideoListEmptyCheck() {
        if (videoFragment == null) {
            return true;
        }
        if (null == AlbumVideoFragment.albums || AlbumVideoFragment.albums.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Alternates between check state 1 (check all) and 2 (clear) on the current tab and swaps the
     * icon to match. selectAllIcon is assigned in onCreateOptionsMenu, so this depends on the menu
     * having been created.
     */
    private void selectAll() {
        if (isSelectAll) {
            if (currentTab == 0) {
                photoFragment.setCheckState(2);
            } else {
                videoFragment.setCheckState(2);
            }
            isSelectAll = false;
            selectAllIcon.setIcon(R.mipmap.albumall);
        } else {
            if (currentTab == 0) {
                photoFragment.setCheckState(1);
            } else {
                videoFragment.setCheckState(1);
            }
            isSelectAll = true;
            selectAllIcon.setIcon(R.mipmap.albumnall);
        }
    }

    /**
     * Switch Fragment instance
     *
     * @param fragment fragment object
     * @param target   target fragment object
     */
    private void switchFragment(Fragment fragment, Fragment target) {
        // Does nothing when target is already current. A fragment is added the first time it is
        // shown and only shown after that. The outgoing one is hidden, not removed, so it keeps
        // its state across switches.
        if (currentFragment != target) {
            currentFragment = target;
            // Fragment transaction
            try {
                // currentFragment has already been set to target before this transaction, so it
                // names target even when the NullPointerException caught below is thrown.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (!target.isAdded()) {
                    // Hide current fragment
                    transaction.hide(fragment).add(R.id.fl_container, target).commit();// to next fragments
                } else {
                    transaction.hide(fragment).show(target).commit();// display next fragments
                }
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * onCreate calls this with its saved state. On a fresh start it puts a photo fragment into
     * fl_container with replace and leaves currentTab at 0.
     */
    public void showDefaultFragment(Bundle savedInstanceState) {
        // if the activity is being restored, do not add the default fragment to the layout
        // to prevent duplicate fragments from overlapping
        if (savedInstanceState != null) {
            // A restored activity already has its fragments in the container. Adding the default
            // again would stack a duplicate, so the fields take the restored ones instead.
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                if (restored instanceof AlbumPhotoFragment) {
                    photoFragment = (AlbumPhotoFragment) restored;
                } else if (restored instanceof AlbumVideoFragment) {
                    videoFragment = (AlbumVideoFragment) restored;
                } else {
                    continue;
                }
                // The restored fragment that is not hidden becomes current, and currentTab follows
                // it: 1 if it is the video fragment, otherwise 0. Other fragment types were
                // skipped by the continue above.
                if (!restored.isHidden()) {
                    currentFragment = restored;
                    currentTab = restored == videoFragment ? 1 : 0;
                }
            }
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (photoFragment == null) {
            photoFragment = new AlbumPhotoFragment(this, "");
        }
        fragmentTransaction.replace(R.id.fl_container, photoFragment).commit();
        currentFragment = photoFragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_photo:
                // While editing, the tab stays as it is and only a message is passed to
                // IoCtrl.connect.
                if (isEditstate) {
                    IoCtrl.connect(this, getString(R.string.handle_first_quit_edit));
                    return;
                }
                currentTab = 0;
                photoTextView.setBackground(getResources().getDrawable(R.drawable.checked_tab_left));
                photoTextView.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                videoTextView.setBackground(getResources().getDrawable(R.drawable.unchecked_tab_right));
                videoTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (photoFragment == null) {
                    photoFragment = new AlbumPhotoFragment(this, "");
                }
                switchFragment(currentFragment, photoFragment);
                break;
            case R.id.tv_vedio:
                if (isEditstate) {
                    IoCtrl.connect(this, getString(R.string.handle_first_quit_edit));
                    return;
                }
                // If any of the three AppPrefs flags is set, an existing video fragment reloads
                // and the flags are cleared. When no video fragment exists yet, the flags stay set
                // and a new fragment is created a few lines below.
                if (AppPrefs.videoSaved || AppPrefs.videoRecorded || AppPrefs.videoDownloaded) {
                    if (videoFragment != null) {
                        videoFragment.refresh();
                        AppPrefs.videoRecorded = false;
                        AppPrefs.videoSaved = false;
                        AppPrefs.videoDownloaded = false;
                    }
                }
                currentTab = 1;
                videoTextView.setBackground(getResources().getDrawable(R.drawable.checked_tab_right));
                videoTextView.setTextColor(getResources().getColor(com.kwad.sdk.R.color.white));
                photoTextView.setBackground(getResources().getDrawable(R.drawable.unchecked_tab_left));
                photoTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
                if (videoFragment == null) {
                    videoFragment = new AlbumVideoFragment(this, "");
                }
                switchFragment(currentFragment, videoFragment);
                break;
            case R.id.img_delete:
                // Counts items with getIsCheckOrVisi() == 1 on the current tab before any dialog
                // opens. Each photo group is read by its first key only. With nothing checked, a
                // message replaces the dialog.
                int checkedCount = 0;

                if (currentTab == 0) {
                    for (Map<String, List<AlbumBean>> b : (List<Map<String, List<AlbumBean>>>) AlbumPhotoFragment.photoGroups) {
                        String date = (String) b.keySet().iterator().next();
                        List<AlbumBean> zy = b.get(date);
                        for (AlbumBean service : zy) {
                            if (service.getIsCheckOrVisi() == 1) {
                                checkedCount++;
                            }
                        }
                    }
                    if (checkedCount == 0) {
                        IoCtrl.connect(this, getString(R.string.check_photo));
                        return;
                    }
                } else {
                    for (AlbumBean service : (List<AlbumBean>) AlbumVideoFragment.albums) {
                        if (service.getIsCheckOrVisi() == 1) {
                            checkedCount++;
                        }
                    }
                    if (checkedCount == 0) {
                        IoCtrl.connect(this, getString(R.string.check_video));
                        return;
                    }
                }

                TipDialog dialog = new TipDialog();
                // The first listener only dismisses the dialog. The second dismisses it and then
                // deletes.
                dialog.showMessage(AlbumActivity.this, getText(R.string.delete_confirm_title).toString(), getString(R.string.delete_s), getText(R.string.cancel).toString(), getText(R.string.handle_yes).toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Removal goes through the iterators because removing from a list inside a
                        // for-each loop throws ConcurrentModificationException.
                        if (currentTab == 0) {
                            // 利用iterator删除
                            Iterator<Map<String, List<AlbumBean>>> it_group = AlbumPhotoFragment.photoGroups.iterator();
                            while (it_group.hasNext()) {
                                Map<String, List<AlbumBean>> item_group = it_group.next();
                                String key = item_group.keySet().iterator().next();
                                List<AlbumBean> item_list = item_group.get(key);
                                if (item_list != null) {
                                    Iterator<AlbumBean> it_group_item = item_list.iterator();
                                    while (it_group_item.hasNext()) {
                                        AlbumBean item_group_item = it_group_item.next();
                                        if (item_group_item.getIsCheckOrVisi() == 1) {
                                            String path = item_group_item.getPath();
                                            File f = new File(path);
                                            // A checked item leaves the list only if its file
                                            // exists when checked here. A checked item whose file
                                            // is already gone stays listed. A date group whose
                                            // list ends up empty is dropped as a whole.
                                            if (f.exists()) {
                                                f.delete();
                                                it_group_item.remove();
                                            }
                                        }
                                    }
                                    if (item_list.isEmpty()) {
                                        it_group.remove();
                                    }
                                }
                            }
                            // After deleting, the photo side goes back to single mode, hides the
                            // delete bar and redraws from the shortened lists.
                            photoFragment.setSelectMode(SELECT_MODE_SINGLE);
                            bottomBar.setVisibility(View.GONE);
                            photoFragment.updateAdapter();
                        } else {
                            // 利用iterator删除
                            Iterator<AlbumBean> iterator = AlbumVideoFragment.albums.iterator();
                            File f;
                            while (iterator.hasNext()) {
                                AlbumBean alcumInfo = iterator.next();
                                if (alcumInfo.getIsCheckOrVisi() == 1) {
                                    String path = alcumInfo.getPath();
                                    f = new File(path);
                                    // For every checked video, the AppPrefs entry keyed by did, an
                                    // underscore and the item's time is overwritten with an empty
                                    // string. This happens whether or not its file exists.
                                    AppPrefs.putString(AlbumActivity.this, alcumInfo.did + "_" + alcumInfo.getTime(),"");
                                    if (f.exists()) {
                                        f.delete();
                                        iterator.remove();
                                    }
                                }
                            }
                            videoFragment.setMode(SELECT_MODE_SINGLE);
                            bottomBar.setVisibility(View.GONE);
                            videoFragment.updateView();
                        }
                        // invalidateOptionsMenu makes the menu rebuild, which runs
                        // onCreateOptionsMenu again and points selectAllIcon and titleEditIcon at
                        // the new items.
                        isSelectAll = false;
                        isEditstate = !isEditstate;
                        invalidateOptionsMenu();
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_new);
        initViews();
        showDefaultFragment(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        selectAllIcon = menu.findItem(R.id.selectAll);
        titleEditIcon = menu.findItem(R.id.item_titleEdit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While video thumbnails are loading, every menu item, including ones handled by the
        // superclass, is consumed with a message.
        if (AlbumVideoFragment.loadingThumbs) {
            IoCtrl.connect(this, getString(R.string.album_video_loading));
            return true;
        }
        switch (item.getItemId()) {
            case R.id.selectAll:
                selectAll();
                break;
            case R.id.item_titleEdit:
                // Edit mode is refused when the current tab has no data, judged by the two
                // emptiness checks above.
                if (currentFragment == photoFragment && isVideoListEmpty()) {
                    IoCtrl.connect(this, getString(R.string.no_data_disable_edit));
                    return true;
                }
                if (currentFragment == videoFragment && isVideoListEmptyCheck()) {
                    IoCtrl.connect(this, getString(R.string.no_data_disable_edit));
                    return true;
                }
                // The select-all icon shows its unchecked look whether edit mode is being entered
                // or left.
                selectAllIcon.setIcon(R.mipmap.albumall);
                if (currentTab == 0) {
                    if (photoFragment != null) {
                        // Leaving edit mode clears checks with state -1 only if select-all was
                        // active. Entering it shows select-all and the delete bar. On this tab
                        // isEditstate flips only when the photo fragment exists.
                        if (isEditstate) {
                            bottomBar.setVisibility(View.GONE);
                            photoFragment.setSelectMode(SELECT_MODE_SINGLE);
                            item.setIcon(R.mipmap.edit);
                            if (isSelectAll) {
                                photoFragment.setCheckState(-1);
                                isSelectAll = false;
                            }
                            selectAllIcon.setVisible(false);
                        } else {
                            selectAllIcon.setVisible(true);
                            bottomBar.setVisibility(View.VISIBLE);
                            photoFragment.setSelectMode(SELECT_MODE_ALL);
                            item.setIcon(R.mipmap.editx);
                            photoFragment.updateAdapter();
                        }
                        isEditstate = !isEditstate;
                    }
                } else {
                    if (isEditstate) {
                        // Unlike the photo branch, the video branch creates a missing fragment
                        // rather than skipping, so isEditstate always flips here.
                        if (videoFragment == null) {
                            videoFragment = new AlbumVideoFragment(AlbumActivity.this, "");
                        }
                        videoFragment.setMode(SELECT_MODE_SINGLE);
                        bottomBar.setVisibility(View.GONE);
                        item.setIcon(R.mipmap.edit);
                        isEditstate = !isEditstate;
                        if (isSelectAll) {
                            videoFragment.setCheckState(SELECT_MODE_SINGLE);
                            isSelectAll = false;
                        }
                        selectAllIcon.setVisible(false);
                    } else {
                        if (videoFragment == null) {
                            videoFragment = new AlbumVideoFragment(AlbumActivity.this, "");
                        }
                        videoFragment.setMode(SELECT_MODE_ALL);
                        bottomBar.setVisibility(View.VISIBLE);
                        selectAllIcon.setVisible(true);
                        videoFragment.updateView();
                        item.setIcon(R.mipmap.editx);
                        isEditstate = !isEditstate;
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on the photo tab, and only once the fragment and both menu items exist, does
        // resuming reset the edit icon, hide select-all and clear isEditstate. The video tab keeps
        // its edit state.
        if (currentTab == 0) {
            if (photoFragment != null) {
                if (titleEditIcon != null && selectAllIcon != null) {
                    titleEditIcon.setIcon(R.mipmap.edit);
                    selectAllIcon.setVisible(false);
                    isEditstate = false;
                }
            }
        }
    }
}
