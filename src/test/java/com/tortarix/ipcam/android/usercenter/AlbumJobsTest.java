/*
 * Robolectric tests of the album screen and the video player, run on real files. setUp resolves
 * the snapshot and record folders for DID. Tests create empty files whose names end in a
 * millisecond time and open the album through UserCenterJobsTest's Me-tab helpers. They then drive
 * edit, select and delete, and wait on the album fragments' static photoGroups, albums and
 * loadingThumbs fields. confirmDelete taps the delete icon and then the right-hand button of the
 * newest dialog.
 */
package com.tortarix.ipcam.android.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.album.VideoPalyActivity;
import com.tortarix.ipcam.android.mains.fragment.AlbumPhotoFragment;
import com.tortarix.ipcam.android.mains.fragment.AlbumVideoFragment;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import app.util.AppPrefs;

/** Album (photos and videos on disk: select, select all, delete) and video player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    /**
     * DID is the camera that tapMeRow binds, so the folders used here belong to the device that is
     * logged in.
     */
    private static final String DID = UserCenterJobsTest.DID, BELL = "YSKJA-000001-TESTB";
    private final Context app = RuntimeEnvironment.getApplication();
    private File image, video;

    @Before
    public void setUp() throws Exception {
        image = new File(AppPrefs.getSnapshotDir(app, DID));
        video = new File(AppPrefs.getRecordDir(app, DID));
    }

    private static File file(File dir, String name) throws Exception {
        // createNewFile returns false if the file already exists, so a file left by an earlier
        // test fails the assertion instead of passing silently.
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        return f;
    }

    private AlbumActivity album() throws Exception {
        return UserCenterJobsTest.open(UserCenterJobsTest.tapMeRow(R.id.albumLayout), AlbumActivity.class);
    }

    private static void confirmDelete(AlbumActivity a) {
        a.findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rightText).performClick();
    }

    /**
     * The wait needs both the expected row count and finished thumbnail loading, so later clicks
     * act on a settled list.
     */
    private static void videoTab(AlbumActivity a, int count) throws Exception {
        a.findViewById(R.id.tv_vedio).performClick();
        assertTrue(TestHosts.waitFor(() -> {
            ListView list = a.findViewById(R.id.lv_photo_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count && !AlbumVideoFragment.loadingThumbs;
        }));
    }

    @Test
    public void albumSelectsAndDeletesPhotosAndVideos() throws Exception {
        // The two times are 100000 ms (100 s) apart, so the photo ending 100000 is the newer one,
        // and the group count of 1 below holds both photos.
        File older = file(image, "Hall_1700000000000.png"), newer = file(image, "Hall_1700000100000.png");
        File cover = file(image, "snapshot.png");
        File v1 = file(video, DID + "_1700000000000.mp4"), v2 = file(video, DID + "_1700000100000.mp4");
        // a doorbell's video in the former shared-storage album
        File bellVideos = new File(AppPrefs.getPhoneRootPath(), BELL + "/video");
        assertTrue(bellVideos.mkdirs());
        File v3 = file(bellVideos, BELL + "_1700000200000.mp4");
        AlbumActivity a = album();
        // With the doorbell in the device list, the video tab counts three videos: two under DID
        // and one in the shared-storage folder.
        HostFragment.devices.add(new HostDevBean(2, "Door", BELL, "888888", "03"));
        assertTrue(TestHosts.waitFor(() -> AlbumPhotoFragment.photoGroups.size() == 1));

        // one photo: edit, tap the first (newest) photo, delete
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        ListView photos = a.findViewById(R.id.photolistview);
        ((ViewGroup) ((ViewGroup) photos.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        confirmDelete(a);
        assertFalse(newer.exists());
        assertTrue(older.exists());

        // select all, delete: the device cover is not an album photo and stays
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.selectAll));
        confirmDelete(a);
        assertFalse(older.exists());
        assertTrue(cover.exists());
        // With both timed photos gone, no photo groups remain.
        assertTrue(AlbumPhotoFragment.photoGroups.isEmpty());

        videoTab(a, 3);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.selectAll));
        confirmDelete(a);
        assertFalse(v1.exists() || v2.exists() || v3.exists());
        assertTrue(AlbumVideoFragment.albums.isEmpty());
    }

    @Test
    public void albumTabsStillSwitchAfterTheScreenIsRecreated() throws Exception {
        // The activity is built from the intent the Me row started, so recreate restarts it with
        // that same intent.
        ActivityController<AlbumActivity> c = Robolectric.buildActivity(AlbumActivity.class,
                UserCenterJobsTest.started(UserCenterJobsTest.tapMeRow(R.id.albumLayout), AlbumActivity.class)).setup();
        c.get().findViewById(R.id.tv_vedio).performClick();
        UserCenterJobsTest.idle();
        // recreate destroys the activity and rebuilds it from saved state, and the fragment
        // manager restores the album fragments.
        AlbumActivity a = c.recreate().get();
        a.findViewById(R.id.tv_photo).performClick();
        UserCenterJobsTest.idle();
        // All unhidden fragments are counted, so a restored video fragment left visible beside the
        // photo fragment would make the count 2.
        List<Fragment> shown = a.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).collect(Collectors.toList());
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof AlbumPhotoFragment);
    }

    @Test
    public void albumRefusesEmptyEditAndDeleteWithoutSelection() throws Exception {
        file(image, "Hall_1700000000000.png");
        file(image, "Hall_copy.png");  // no time in the name: not an album photo
        AlbumActivity a = album();
        // Only the timed photo counts, so there is one group.
        assertTrue(TestHosts.waitFor(() -> AlbumPhotoFragment.photoGroups.size() == 1));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        // Edit mode is on with nothing selected.
        a.findViewById(R.id.img_delete).performClick();
        UserCenterJobsTest.idle();
        assertEquals(a.getString(R.string.check_photo), ShadowToast.getTextOfLatestToast());
        // Switching tabs is refused while edit mode is on.
        a.findViewById(R.id.tv_vedio).performClick();
        UserCenterJobsTest.idle();
        assertEquals(a.getString(R.string.handle_first_quit_edit), ShadowToast.getTextOfLatestToast());
        // Edit mode is left first, so the switch to the empty video tab goes through.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        videoTab(a, 0);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_titleEdit));
        UserCenterJobsTest.idle();
        assertEquals(a.getString(R.string.no_data_disable_edit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlayerPlaysSeeksStepsAndShares() throws Exception {
        // The newer video has the larger time and is the first row.
        File older = file(video, DID + "_1700000000000.mp4"), newer = file(video, DID + "_1700000100000.mp4");
        AlbumActivity a = album();
        videoTab(a, 2);
        ((ListView) a.findViewById(R.id.lv_photo_list)).getChildAt(0).performClick();
        VideoPalyActivity p = UserCenterJobsTest.open(a, VideoPalyActivity.class);
        VideoView view = p.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(view);
        assertEquals(newer.getPath(), player.getVideoURIString());
        // 90000 ms is 90 s, so the end label reads "01:30".
        player.setDuration(90000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals("01:30", ((TextView) p.findViewById(R.id.btnEnd)).getText().toString());

        SeekBar bar = p.findViewById(R.id.seekBar);
        // Five key steps move to 22500 ms, a quarter of the 90000 ms duration.
        for (int i = 0; i < 5; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(22500, view.getCurrentPosition());
        p.findViewById(R.id.play).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());

        // Stepping right from the newer video reaches the older one; one more step has no further
        // file and shows a toast.
        p.findViewById(R.id.btn_right).performClick();
        assertEquals(older.getPath(), player.getVideoURIString());
        p.findViewById(R.id.btn_right).performClick();
        UserCenterJobsTest.idle();
        assertEquals(p.getString(R.string.no_video_file), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btn_left).performClick();
        assertEquals(newer.getPath(), player.getVideoURIString());

        p.findViewById(R.id.shared).performClick();
        // Sharing goes through a chooser, and the wrapped ACTION_SEND intent carries the video's
        // URI.
        Intent send = UserCenterJobsTest.started(p, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(newer.getName()));
    }
}
