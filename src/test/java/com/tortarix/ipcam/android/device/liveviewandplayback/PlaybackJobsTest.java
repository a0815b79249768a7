package com.tortarix.ipcam.android.device.liveviewandplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.device.album.VideoPalyActivity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.zjun.widget.TimeRuleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import app.util.AppPrefs;

/**
 * SD-card playback, event lists and downloads, opened with the extras that the device row and live view
 * pass (_did, hostName, dev_type), with the replacement account server and the stand-in camera, which keeps one
 * clip per hour at hh:10:00 for the last 7 days.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /** Cameras of these tests only (the stand-in's devices setting), bound to this test's account. */
    static final String CAM = "AIOT-000013-PLAYA", BELL = "YSKJA-000013-PLAYB";
    Application app;
    String token;
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHosts.ownCameras(CAM, BELL);
        app = RuntimeEnvironment.getApplication();
        TestHosts.newProcess();
        token = TestHosts.loggedIn(app, "playback@example.com", TestHosts.PASSWORD);
    }

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {      // left as the user leaves them: the lists are static
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
        System.clearProperty("ipcam.devices");
    }

    /** The screen as the device row's playback button and live view open it, for a bound, logged-in camera. */
    <T extends Activity> ActivityController<T> open(Class<T> cls, String did) throws Exception {
        HostDevBean dev = TestHosts.onlineDevice(app, token, did, "888888", "Porch");
        return start(cls, new Intent(app, cls).putExtra("_did", did).putExtra("hostName", dev.name).putExtra("dev_type", dev.dev_type));
    }

    /** Starts the screen; the camera answers what it sends while starting once it is up, as over a real link. */
    <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        CountDownLatch link = slowLink(intent.getStringExtra(intent.hasExtra("_did") ? "_did" : "did"));
        try {
            ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
            started.add(screen);
            return screen;
        } finally {
            link.countDown();
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(TestHosts.waitFor(condition));
    }

    void untilToast(int text) throws InterruptedException {
        until(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clips the stand-in keeps for the day `back` days before today: hh:10:00 of the last 7 days, once ended. */
    static int clips(int back) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -back);
        int n = 0;
        for (int h = 0; h < 24 && back < 7; h++) {
            day.set(Calendar.HOUR_OF_DAY, h);
            day.set(Calendar.MINUTE, 10);
            day.set(Calendar.SECOND, 30 + 15 * (h % 4));
            n += day.getTimeInMillis() <= System.currentTimeMillis() ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits until the timeline has handled the camera's month flags and shows today's clips; before today's first
     * clip has ended (just after midnight) that is when it says the day has no record.
     */
    static void untilToday(TimeLinePlaybackActivity tl) throws InterruptedException {
        TextView status = tl.findViewById(R.id.tv_loading);
        until(() -> count(tl.findViewById(R.id.rv_event_list)) == clips(0)
                && (clips(0) > 0 || tl.getString(R.string.status_no_record).equals(status.getText().toString())));
    }

    /** The day `back` days before today as the screens show it (yyyy-MM-dd). */
    static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -back);
        return String.format(Locale.US, "%tF", c);
    }

    /**
     * Holds the camera session's thread until the latch is released, as a link slower than the stand-in's 20 ms
     * would: a screen that sends in onActivityResult registers for the reply only in onResume, after it.
     */
    static CountDownLatch slowLink(String did) {
        CountDownLatch release = new CountDownLatch(1);
        ScheduledExecutorService session = ReflectionHelpers.getField(IpCamManager.getInstance().getP2pApi(did), "worker");
        session.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        return release;
    }

    /** Measures and lays out a window's content as the window manager would (a popup's is not, here). */
    static void laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /** The first view of that class (and text, when given) in the tree. */
    static View find(View view, Class<?> cls, String... text) {
        if (cls.isInstance(view) && (text.length == 0 || text[0].equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hour of the newest clip of the day `back` days before today. */
    static int newest(int back) {
        return back > 0 ? 23 : clips(0) - 1;
    }

    /** mm:ss as the players show a clip's length: the stand-in's clip at hour h lasts 30 + 15 (h % 4) s. */
    static String length(int hour) {
        int s = 30 + 15 * (hour % 4);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /** The row at that position, once the list has laid it out. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view and returns the screen it starts. */
    static Intent tap(Activity from, View view) {
        view.performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    /** The SD event list as the timeline's file button opens it, once it shows the day's clips. */
    ActivityController<EventList00Activity> eventList() throws Exception {
        ActivityController<TimeLinePlaybackActivity> tl = open(TimeLinePlaybackActivity.class, CAM);
        untilToday(tl.get());
        Intent intent = tap(tl.get(), tl.get().findViewById(R.id.iv_file));
        tl.pause();
        ActivityController<EventList00Activity> list = start(EventList00Activity.class, intent);
        until(() -> count(list.get().findViewById(R.id.recyclerview)) == clips(clips(0) > 0 ? 0 : 1));
        return list;
    }

    /** The doorbell's event list as its device row and its live view open it, once it lists the clips. */
    DoorbellEventListActivity doorbellList() throws Exception {
        DoorbellEventListActivity list = open(DoorbellEventListActivity.class, BELL).get();
        until(() -> count(list.findViewById(R.id.event_list)) == 6 * 24 + clips(0));
        return list;
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    static int seconds(TextView label) {
        String[] t = label.getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** Drags the ruler (at its starting zoom, an hour across) so that `by` seconds later are under its centre line. */
    static void drag(TimeRuleView ruler, int by) {
        float x = ruler.getWidth() / 2f, to = x - by * ruler.getWidth() / 3600f;
        long t = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 5, 0));
    }

    @Test
    public void timelineListsTheDaysClipsFiltersThemAndPlaysFromTheTimeDraggedTo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TimeLinePlaybackActivity tl = open(TimeLinePlaybackActivity.class, CAM).get();
        ((TextureCameraView) tl.findViewById(R.id.open_gl_view)).onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        RecyclerView events = tl.findViewById(R.id.rv_event_list);
        untilToday(tl);
        tl.findViewById(R.id.next_day).performClick();
        untilToast(R.string.time_rule_next_day_can_not_play);
        tl.findViewById(R.id.prev_day).performClick();
        until(() -> count(events) == 24);
        assertEquals(day(1), ((TextView) tl.findViewById(R.id.time_date)).getText().toString());

        tl.findViewById(R.id.ll_speed_anchor).performClick();   // event filter: type 2, the clips at 01, 06, 11, 16, 21 h
        RecyclerView types = tl.popupContentView.findViewById(R.id.ff_popwin_list);
        laidOut(tl.popupContentView);
        types.getChildAt(2).performClick();
        assertEquals(5, count(events));

        View listen = tl.findViewById(R.id.time_mute);
        listen.performClick();
        assertFalse(listen.isSelected());
        listen.performClick();
        assertTrue(listen.isSelected());

        TextView time = tl.findViewById(R.id.time_view);
        until(() -> seconds(time) > 600);           // the day's first clip (00:10:00) plays
        drag(tl.findViewById(R.id.simple_time_panel), 5 * 3600 + 20 + 600 - seconds(time));
        int dropped = seconds(time);
        assertTrue(dropped > 5 * 3600 + 600 && dropped < 5 * 3600 + 600 + 40);
        until(() -> seconds(time) >= dropped + 2);  // the 05:10 clip plays on from the time dropped on
    }

    @Test
    public void dayPickerShowsTheMonthsDaysWithClipsAndReturnsTheDayTapped() throws Exception {
        TestHosts.boundDevice(token, CAM, "888888", "Porch");
        started.add(Robolectric.buildActivity(MainActivity.class).setup());   // the device list logs the camera in
        until(() -> HostFragment.findDevice(CAM) != null && HostFragment.findDevice(CAM).online == 2);
        ActivityController<TimeLinePlaybackActivity> tlc = start(TimeLinePlaybackActivity.class, new Intent(app, TimeLinePlaybackActivity.class)
                .putExtra("_did", CAM).putExtra("hostName", "Porch").putExtra("dev_type", HostFragment.findDevice(CAM).dev_type));
        TimeLinePlaybackActivity tl = tlc.get();
        RecyclerView events = tl.findViewById(R.id.rv_event_list);
        untilToday(tl);
        tl.findViewById(R.id.time_date).performClick();
        Intent pick = shadowOf(tl).getNextStartedActivityForResult().intent;
        tlc.pause();
        byte[] flags = pick.getByteArrayExtra("flag");
        Calendar c = Calendar.getInstance();
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            int back = c.get(Calendar.DAY_OF_MONTH) - d;
            assertEquals("day " + d, back >= 0 && clips(back) > 0 ? 1 : 0, flags[d - 1]);
        }

        ActivityController<SelectDayActivity> sdc = start(SelectDayActivity.class, pick);
        SelectDayActivity sd = sdc.get();
        TextView month = sd.findViewById(R.id.picker_month);
        String thisMonth = month.getText().toString();
        sd.findViewById(R.id.calendar_next_button).performClick();
        untilToast(R.string.no_next_video_if_less_one_month);
        sd.findViewById(R.id.calendar_prev_button).performClick();
        c.add(Calendar.MONTH, -1);
        assertEquals(String.format("-%02d", c.get(Calendar.MONTH) + 1), month.getText().toString());
        // that month's days come from the camera, and a day without clips is refused
        GridView days = (GridView) ((ViewGroup) ((ViewGroup) sd.findViewById(R.id.calendar_container)).getChildAt(0)).getChildAt(0);
        LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        List<String> expected = new ArrayList<>();
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            int back = (int) ChronoUnit.DAYS.between(d, LocalDate.now());
            expected.add(String.format("%tY-%<tm,%d,%d", d, d.getDayOfMonth(), back < 7 && clips(back) > 0 ? 1 : 0));
        }
        until(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < days.getAdapter().getCount(); i++) {
                if (!days.getAdapter().getItem(i).toString().startsWith(" ")) {
                    shown.add(days.getAdapter().getItem(i).toString());
                }
            }
            return expected.equals(shown);
        });
        int empty = 0;
        while (!days.getAdapter().getItem(empty).toString().endsWith(",0") || days.getAdapter().getItem(empty).toString().startsWith(" ")) {
            empty++;
        }
        days.performItemClick(null, empty, empty);
        untilToast(R.string.device_video_not_exsit);
        assertFalse(sd.isFinishing());
        sd.findViewById(R.id.picker_yearandmonth).performClick();   // the month picker, back to this month
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) find(picker.getWindow().getDecorView(), NumberPicker.class)).setValue(0);
        find(picker.getWindow().getDecorView(), Button.class, app.getString(R.string.sure)).performClick();
        until(() -> thisMonth.equals(month.getText().toString()));

        int target = Math.max(1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) sd.findViewById(R.id.calendar_container)).getChildAt(0)).getChildAt(0);
        String thisYearMonth = String.format("%tY-%<tm", LocalDate.now());
        until(() -> grid.getChildCount() > 0 && grid.getAdapter().getItem(grid.getAdapter().getCount() - 1).toString().startsWith(thisYearMonth));
        int cell = 0;
        while (!grid.getAdapter().getItem(cell).toString().matches("\\d{4}-\\d{2}," + target + ",.*")) {
            cell++;
        }
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        assertTrue(sd.isFinishing());
        Intent result = shadowOf(sd).getResultIntent();
        String day = day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - target);
        assertEquals(day, result.getStringExtra("date"));
        CountDownLatch link = slowLink(CAM);
        sdc.pause();
        shadowOf(tl).receiveResult(pick, Activity.RESULT_OK, result);
        tlc.resume();
        link.countDown();
        assertEquals(day, ((TextView) tl.findViewById(R.id.time_date)).getText().toString());
        until(() -> count(events) == clips(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - target));
    }

    @Test
    public void eventListShowsTheDaysClipsDownloadsOneAndPlaysItDownloadedOrOnline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ActivityController<EventList00Activity> elc = eventList();
        EventList00Activity el = elc.get();
        int back = clips(0) > 0 ? 0 : 1;
        assertEquals(day(back), ((TextView) el.findViewById(R.id.tv_select_date)).getText().toString());
        RecyclerView list = el.findViewById(R.id.recyclerview);
        assertEquals(String.format(Locale.US, "%s %02d:10:00", day(back), newest(back)),
                ((TextView) row(list, 0).findViewById(R.id.time_text)).getText().toString());

        Intent online = tap(el, row(list, 0).findViewById(R.id.item_layout));
        assertEquals(PlayRecordActivity.class.getName(), online.getComponent().getClassName());
        row(list, 0).findViewById(R.id.play_button).performClick();   // download the newest clip
        shadowOf(el).clickMenuItem(R.id.select_date);                  // another day meanwhile
        untilToast(R.string.tips_downloading_not_exit);
        until(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.detail_button).getVisibility() == View.VISIBLE);
        File[] files = new File(AppPrefs.getRecordDir(app, CAM)).listFiles();
        assertEquals(1, files.length);
        // an MP4 video of the camera's pictures, one per second of the clip
        int seconds = 30 + 15 * (newest(back) % 4);
        assertTrue(TestHosts.probed(files[0]), TestHosts.probed(files[0]).matches("video " + seconds + " mov,mp4,.*"));
        Intent local = tap(el, row(list, 0).findViewById(R.id.item_layout));
        assertEquals(VideoPalyActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("recode", local.getStringExtra("way"));

        elc.pause().stop().destroy();   // a list opened again knows the clip is downloaded (its path is kept)
        View first = row(eventList().get().findViewById(R.id.recyclerview), 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.detail_button).getVisibility());
    }

    @Test
    public void playRecordPlaysPausesAndSeeksAClip() throws Exception {
        EventList00Activity el = eventList().get();
        int hour = newest(clips(0) > 0 ? 0 : 1);
        PlayRecordActivity pr = start(PlayRecordActivity.class,
                tap(el, row(el.findViewById(R.id.recyclerview), 0).findViewById(R.id.item_layout))).get();
        TextView total = pr.findViewById(R.id.totaltimetext), now = pr.findViewById(R.id.currenttimetext);
        SeekBar bar = pr.findViewById(R.id.progress_seek_bar);
        until(() -> length(hour).equals(total.getText().toString()));
        until(() -> bar.getProgress() >= 2);
        pr.findViewById(R.id.prevfrmbutton).performClick();
        untilToast(R.string.string_first_video);

        pr.findViewById(R.id.playpausebutton).performClick();   // pause for 3 s
        int paused = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(3000);
        pr.findViewById(R.id.playpausebutton).performClick();
        until(() -> bar.getProgress() > paused);
        assertTrue(bar.getProgress() <= paused + 2);             // it went on from where it stopped

        pr.onStartTrackingTouch(bar);                              // drag the bar to 10 s before the end
        bar.setProgress(bar.getMax() - 10);
        pr.onStopTrackingTouch(bar);
        until(() -> bar.getProgress() >= bar.getMax() - 9);
        assertEquals(String.format(Locale.US, "%02d:%02d", bar.getProgress() / 60, bar.getProgress() % 60), now.getText().toString());
    }

    @Test
    public void doorbellListsItsClipsNewestFirstAndPlaysOne() throws Exception {
        DoorbellEventListActivity dl = doorbellList();
        RecyclerView list = dl.findViewById(R.id.event_list);
        int hour = newest(clips(0) > 0 ? 0 : 1);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, clips(0) > 0 ? 0 : -1);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 10);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(app.getString(hour % 5 == 0 ? R.string.event_motion : R.string.event_pir),
                ((TextView) row(list, 0).findViewById(R.id.type_text)).getText().toString());
        Intent play = tap(dl, row(list, 0).findViewById(R.id.play_button));
        assertEquals(DoorbellPlayRecordActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(start.getTimeInMillis() / 1000, play.getLongExtra("timescale", 0));
        // the bar's day picker action
        Menu bar = ((Toolbar) dl.findViewById(R.id.toolbar)).getMenu();
        assertTrue(bar.performIdentifierAction(R.id.action_go_playback, 0));
        assertEquals(SelectDayActivity.class.getName(), shadowOf(dl).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doorbellRecordingPlaysAndSwitchesToTheNextClip() throws Exception {
        DoorbellEventListActivity dl = doorbellList();
        RecyclerView list = dl.findViewById(R.id.event_list);
        String second = ((TextView) row(list, 1).findViewById(R.id.time_text)).getText().toString();
        DoorbellPlayRecordActivity dp = start(DoorbellPlayRecordActivity.class,
                tap(dl, row(list, 0).findViewById(R.id.play_button))).get();
        SeekBar bar = dp.findViewById(R.id.progress_seek);
        until(() -> bar.getProgress() >= 4);
        dp.findViewById(R.id.iv_prev).performClick();
        untilToast(R.string.event_noprev);
        dp.findViewById(R.id.iv_next).performClick();             // stop, then the next (older) clip from its start
        assertEquals(second, ((TextView) dp.findViewById(R.id.tv_duration)).getText().toString());
        for (int i = 0; i < 300 && bar.getProgress() > 2; i++) {  // the screen starts it 1 s after the stop
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(bar.getProgress() <= 2);
        until(() -> bar.getProgress() >= 3);
        dp.findViewById(R.id.ib_back).performClick();
        assertTrue(dp.isFinishing());
    }
}
