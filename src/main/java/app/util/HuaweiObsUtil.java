/*
 * Tracks which days of the current and previous month have camera recordings in up to three OBS
 * buckets (a 3-day, a seven and a month bucket). It copies each half-day playlist to a
 * PLAY-prefixed key and serves those playlists to a StorageProxy listener. init stores today's
 * date and starts a once-a-minute refresh thread and an executor; updateCredentials must follow,
 * building the listing clients and one pair of clients per day and starting the month listings.
 * Each bucket listing fills a 32-entry day flag array; when all three have reported, the arrays
 * are OR-merged, given to the listener and used to queue copies for flagged days.
 * getCloudListWithYearDay waits for a day's copies, then returns cached playlists or downloads
 * them and reports them through listener.onItemReady. Per-day counters, set to 6 and counted down
 * as each bucket and half-day job finishes or is skipped, link these background steps.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CopyObjectRequest;
import com.obs.services.model.CopyObjectResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.HttpMethodEnum;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.obs.services.model.TemporarySignatureRequest;
import com.obs.services.model.TemporarySignatureResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HuaweiObsUtil {
    /**
     * Static, so every instance shares the Context given to init. It is used for every AppPrefs
     * cache read and write, and the refresh loop exits once it is null.
     */
    private static Context context = null;
    /**
     * Lifetime of signed URLs in seconds: 60 × 60 × 3 × 4 = 43200, which is 12 hours.
     * createTemporaryUrl passes it to TemporarySignatureRequest.
     */
    private static long signatureExpires = 60L * 60 * 3 * 4;


    private String deviceId;

    /**
     * Endpoint for every client this class builds. It is read once from the "ipcam.obs.endpoint"
     * system property when the instance is constructed, with a built-in default when the property
     * is not set.
     */
    private String endpoint = System.getProperty("ipcam.obs.endpoint", "https://obs.cn-south-1.myhuaweicloud.com");
    /**
     * The four credential fields are written by updateCredentials. The refresh loop only logs
     * until all four are non-null.
     */
    private String accessKey = null;
    private String secretKey = null;
    /**
     * Tested with contains() against each of the three bucket names, so one value can enable
     * several buckets. A bucket whose name it lacks is skipped, and its two half-day jobs are
     * subtracted from the per-day counters up front.
     */
    private String bucket = null;
    private String securityToken = null;

    private boolean archiveInProgress = false;

    /**
     * Set once, by the first updateCredentials call. After that init only refreshes the date, and
     * updateCredentials only pushes new keys into the existing clients.
     */
    private boolean initialized = false;

    /**
     * Read only by archiveRecordList. While false, today is re-archived there even when its
     * playlists are already cached.
     */
    private boolean monthListBusy = false;

    /**
     * True once all three current-month listings have been merged. requestMonthFlags lists only
     * while it is false, and the getters return the merged flags only while it is true. A failed
     * listing, or a day change seen by updateCredentials, sets it back to false.
     */
    private boolean monthFlagsReady = false;
    /**
     * Same role for the previous month's merged flags. recordPreMonthFlags sets it.
     */
    private boolean preMonthFlagsReady = false;

    /**
     * Listings still outstanding. requestMonthFlags sets it to 3, one per bucket, and it is
     * decremented under the instance lock as each bucket's result is recorded; the merge runs when
     * it reaches zero.
     */
    private int pendingMonthFlagRequests = 0;
    /**
     * Same counter for the three previous-month listings. Each bucket task reaches it only after
     * its current-month listing returned 200.
     */
    private int pendingPreMonthFlagRequests = 0;

    /**
     * Set by init whenever the day of the month differs from the day stored by an earlier call,
     * not only when the year changes. updateCredentials clears it and relists the current month.
     */
    private boolean yearChanged = false;

    /**
     * Each array has 32 entries indexed by day minus one, with 1 marking a day whose folder
     * appeared in the listing. recordMonthFlags and recordPreMonthFlags fill the per-bucket
     * arrays; monthRecordFlag and preMonthRecordFlag hold their OR.
     */
    private byte[] monthRecordFlag;
    private byte[] preMonthRecordFlag;
    private byte[] dayBucketFlag;
    private byte[] weekBucketFlag;
    private byte[] monthBucketFlag;
    private byte[] preDayBucketFlag;
    private byte[] preWeekBucketFlag;
    private byte[] preMonthBucketFlag;

    /**
     * Playlists for the day last requested through getCloudListWithYearDay, one per bucket and
     * half (00 or 12). They are cleared at the start of each request and passed to
     * listener.onItemReady once that day's downloads are done.
     */
    private String amDayM3u8 = "";
    private String pmDayM3u8 = "";
    private String amWeekM3u8 = "";
    private String pmWeekM3u8 = "";
    private String amMonthM3u8 = "";
    private String pmMonthM3u8 = "";

    /**
     * Today's date, refreshed by init and by the refresh loop when the day rolls over; all three
     * are 0 until init runs. archiveHour builds its copy keys from curYear and curMonth.
     */
    private int curDay = 0;
    private int curMonth = 0;
    private int curYear = 0;

    /**
     * Day last requested through getCloudListWithYearDay; init sets it to today. archiveRecordList
     * and archiveDay build cache names from selectedYear and selectedMonth.
     */
    private int selectedDay = 0;
    private int selectedMonth = 0;
    private int selectedYear = 0;

    /**
     * Month before selectedMonth, computed in listMonthBucket. It is used for previous-month
     * listing keys, copy keys and cache names.
     */
    private int prevMonth = 0;
    private int prevYear = 0;

    /**
     * Indexed by day minus one, with 32 slots for days 1 to 31. The pending arrays count playlist
     * downloads still outstanding for a day and the archive arrays count copies still outstanding.
     * Each entry starts at 6 (3 buckets × 2 halves) and is counted down per finished or skipped
     * job. The current arrays serve today's month and the pre arrays any other month.
     */
    private int[] currentPendingCounts = new int[32];
    private int[] prePendingCounts = new int[32];
    private int[] currentArchiveCounts = new int[32];
    private int[] preArchiveCounts = new int[32];

    /**
     * Days in the previous month, set by listMonthBucket. preArchiveDay uses it to measure a day's
     * age across the month boundary.
     */
    private int preMonthDays = 0;

    /**
     * obsClient lists current-month folders and signs URLs; preObsClient lists the previous month.
     * Both stay null until the first updateCredentials.
     */
    private ObsClient obsClient = null;
    private ObsClient preObsClient = null;

    /**
     * initObs fills each pool with 31 clients, indexed by day minus one. Copies and downloads use
     * clientPool for the 00 half and preClientPool for the 12 half, so each day and half has its
     * own client.
     */
    private ArrayList clientPool = new ArrayList();
    private ArrayList preClientPool = new ArrayList();

    public StorageProxy.StorageListener listener;

    /**
     * Cached thread pool created on the first init. requestMonthFlags, preCopyHour and archiveHour
     * submit to it, so init must run before updateCredentials.
     */
    public ExecutorService executor = null;

    /**
     * Runs on its own thread started by init. Every 60 seconds, once credentials are set and valid
     * for the current day, it queues copies of today's current half-day playlist into each enabled
     * bucket.
     */
    public Runnable refreshTimer = new Runnable() {
        @Override
        public void run() {
            Log.i("HuaweiObsUtil","refreshTimerMethod start");
            // The loop ends when refreshTimer or the static context becomes null. Both are checked
            // again after the sleep, so a shutdown during the wait exits without copying.
            while (refreshTimer != null && context != null) {
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (refreshTimer == null || context == null) {
                    Log.i("HuaweiObsUtil", "refreshTimerMethod 退出");
                    break;
                }

                if (accessKey != null && secretKey != null && securityToken != null && bucket != null) {
                    Log.i("HuaweiObsUtil","refreshTimerMethod start archive:" + deviceId);
                    // Divided to seconds to match AppPrefs.expireTime.
                    long nowAt = System.currentTimeMillis() / 1000;
                    // Copying waits while the credentials are past AppPrefs.expireTime or the day
                    // has rolled over. ensureCloudAuth is requested instead, and the next pass
                    // checks again.
                    if (nowAt > AppPrefs.expireTime || curDay != DateUtils.getDayOfMonth(DateUtils.today())) {
                        Log.i("HuaweiObsUtil","refreshTimerMethod wait refresh valid_time");
                        QuickstartPreferences.getInstance().ensureCloudAuth();
                        continue;
                    }

                    // The hour selects the half: before 12 the 00 playlist is copied, otherwise
                    // the 12 playlist. The other half of today is not copied by this pass.
                    int curHour = DateUtils.currentHour();

                    // While this flag is set, successful copies for today mark today in
                    // monthRecordFlag. archiveHour clears it when today's count reaches zero.
                    archiveInProgress = true;
                    // The copies queued here take the same lock for their decrements, so none is lost.
                    synchronized (HuaweiObsUtil.this) {
                        // Reached only if the date changed between the validity check above and
                        // this point. It moves curYear, curMonth and curDay to today before
                        // counting; apart from that, both branches do the same work.
                        if (curDay != DateUtils.getDayOfMonth(DateUtils.today())) {
                            curYear = DateUtils.getYear(DateUtils.today());
                            curMonth = DateUtils.getMonth(DateUtils.today());
                            curDay = DateUtils.getDayOfMonth(DateUtils.today());

                            // Starts at 6 and takes away what will not run: a matched bucket
                            // queues one copy and subtracts 1 for the other half, and an unmatched
                            // bucket subtracts 2. With all three buckets, 6 − 3 = 3 remain for the
                            // three queued copies. With only the 3-day bucket, 6 − 1 − 2 − 2 = 1
                            // remains for its single copy. Each finished copy counts down once,
                            // ending at 0.
                            currentArchiveCounts[curDay - 1] = 6;

                            if (bucket.contains("tortarix-china-3day-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-3day-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-3day-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }

                            if (bucket.contains("tortarix-china-seven-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-seven-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-seven-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }

                            if (bucket.contains("tortarix-china-month-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-month-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-month-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }
                        } else {
                            // Same counting as the day-change branch, for the unchanged curDay.
                            currentArchiveCounts[curDay - 1] = 6;

                            if (bucket.contains("tortarix-china-3day-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-3day-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-3day-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }

                            if (bucket.contains("tortarix-china-seven-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-seven-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-seven-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }

                            if (bucket.contains("tortarix-china-month-bucket")) {
                                if (curHour < 12) {
                                    archiveHour(curDay, 0, "tortarix-china-month-bucket");
                                } else {
                                    archiveHour(curDay, 12, "tortarix-china-month-bucket");
                                }

                                currentArchiveCounts[curDay - 1]--;
                            } else {
                                currentArchiveCounts[curDay - 1] -= 2;
                            }
                        }
                    }


                } else {
                    // Nothing is copied until updateCredentials has supplied all four values.
                    Log.i("HuaweiObsUtil","refreshTimerMethod error :not initobs--did" + deviceId);
                }
            }
        }
    };

    /**
     * Appends each byte as unpadded hex, so a flag array of 0s and 1s logs as one digit per day:
     * {1, 0, 1} gives "101". Returns null for a null or empty array. Used only in log lines.
     */
    private String toHexString(byte[] b) {
        StringBuilder hexString = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
           hexString.append(Integer.toHexString(0xFF & b[i]));
        }
        return hexString.toString();
    }

    /**
     * Ignores days and returns 32 zero bytes, the same length as the merged flag arrays.
     */
    private byte[] createEmptyFlags(int days) {
        return new byte[32];
    }

    /**
     * Synchronized on the instance, the lock the refresh loop holds while it sets today's count. A
     * copy that finishes early therefore cannot decrement before the count is set.
     */
    private synchronized void decrementCount(int[] counts, int day) {
        counts[day - 1]--;
    }

    /**
     * Called from the first updateCredentials only. Builds 2 listing clients and 62 pool clients
     * that share one set of credentials, then starts the month listing, which needs deviceId and
     * the executor already in place.
     */
    private void initObs(String at, String se, String st) {
        Log.i("HuaweiObsUtil","initOBS start");

        obsClient = new ObsClient(at, se, st, endpoint);
        preObsClient = new ObsClient(at, se, st, endpoint);

        for (int i = 0; i < 31; i++) {
            ObsClient client = new ObsClient(at, se, st, endpoint);
            clientPool.add(client);

            client = new ObsClient(at, se, st, endpoint);
            preClientPool.add(client);
        }

        requestMonthFlags(deviceId, curYear, curMonth);
    }

    private void requestMonthFlags(String dev, int year, int month) {
        Log.i("HuaweiObsUtil", "getCloudMonthFlag start");

        // Listing starts only while no merged result is ready. A ready month must first be marked
        // not ready, as updateCredentials does after a day change, before it is listed again.
        if (!monthFlagsReady) {
            // Both counters are reset together because each of the three tasks below lists its
            // bucket for the current month and then for the previous month.
            pendingMonthFlagRequests = 3;

            pendingPreMonthFlagRequests = 3;

            // A task is submitted only while the executor is not terminated. The three bucket
            // listings run in parallel on the pool.
            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listMonthBucket(dev, "tortarix-china-3day-bucket", year, month);
                        return 0;
                    }
                });
            }

            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listMonthBucket(dev, "tortarix-china-seven-bucket", year, month);
                        return 0;
                    }
                });
            }

            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listMonthBucket(dev, "tortarix-china-month-bucket", year, month);
                        return 0;
                    }
                });
            }
        }
    }

    /**
     * Lists one bucket's day folders for the given month and, if that returns 200, for the month
     * before the selected month. Results go to recordMonthFlags and recordPreMonthFlags.
     */
    private void listMonthBucket(String dev, String bucketName, int year, int month) {
        try {
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            // With "/" as delimiter and a month prefix, the listing returns each day folder as a
            // common prefix instead of every object. The prefix device/lastRequestTag/YYYYMM/
            // yields entries such as device/lastRequestTag/YYYYMM/07/.
            request.setDelimiter("/");
            // %d%02d joins the year and the zero-padded month, so month 3 ends the prefix with 03/
            // and month 11 with 11/.
            String key = String.format("%s/%s/%d%02d/", dev, AppPrefs.lastRequestTag, year, month);
            request.setPrefix(key);
            Log.i("HuaweiObsUtil","prefix:" + key);
            ObjectListing result = obsClient.listObjects(request);
            if (result.getStatusCode() == 200) {
                recordMonthFlags(request, result, key);

                // The previous month is derived from selectedMonth, not from the month argument.
                // Month 1 of year Y gives month 12 of year Y − 1; any other month gives the month
                // before it in the same year.
                if (selectedMonth == 1) {
                    prevYear = selectedYear - 1;
                    prevMonth = 12;
                } else {
                    prevYear = selectedYear;
                    prevMonth = selectedMonth - 1;
                }

                // Day count of the previous month, read from the first day of that month.
                preMonthDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", prevYear, prevMonth, 1));

                request = new ListObjectsRequest(bucketName);
                request.setDelimiter("/");
                key = String.format("%s/%s/%d%02d/", dev, AppPrefs.lastRequestTag, prevYear, prevMonth);
                request.setPrefix(key);
                // The previous month is listed with the separate preObsClient, and only after the
                // current month's listing returned 200.
                ObjectListing preresult = preObsClient.listObjects(request);
                if (preresult.getStatusCode() == 200) {

                    recordPreMonthFlags(request, preresult, key);

                } else {
                    Log.i("HuaweiObsUtil","preresult.getStatusCode():" + preresult.getStatusCode());

                    preMonthFlagsReady = false;
                }
            } else {
                Log.i("HuaweiObsUtil","result.getStatusCode():" + result.getStatusCode());

                monthFlagsReady = false;
            }
        } catch (Exception e) {
            Log.i("HuaweiObsUtil","ListObjectsRequest Exception:" + e.toString());
            monthFlagsReady = false;
        }
    }

    /**
     * Synchronized because the three bucket tasks call it concurrently and share the pending
     * counter and the flag arrays. Only the last of the three to arrive performs the merge.
     */
    private synchronized void recordMonthFlags(ListObjectsRequest request, ObjectListing result, String key) {
        // Day count of today's month. Listed days outside 1 to monthDays are ignored.
        int monthDays = DateUtils.getDaysInMonth(DateUtils.today());

        byte[] tmpFlags = new byte[32];

        // Window length per bucket: a day is flagged when curDay − day < lastDay. With curDay 10,
        // the 3-day bucket (4) flags days 7–10, the seven bucket (8) flags days 3–10, and the
        // month bucket flags every listed day. Days after today give a negative difference and
        // pass as well.
        int lastDay = 0;

        if (request.getBucketName().equals("tortarix-china-3day-bucket")) {
            lastDay = 4;
        } else if (request.getBucketName().equals("tortarix-china-seven-bucket")) {
            lastDay = 8;
        }   else  if (request.getBucketName().equals("tortarix-china-month-bucket")) {
            lastDay = monthDays + 1;
        }

        for (String cf : result.getCommonPrefixes()) {
            if (cf != null) {
                // Strips the month prefix and the trailing slash, so
                // device/lastRequestTag/YYYYMM/07/ becomes "07", parsed as 7. A non-numeric folder
                // throws NumberFormatException out of this method.
                int dayNum = Integer.parseInt(cf.replace(key, "").replace("/", ""));
                if (dayNum > 0 && dayNum <= monthDays) {
                    if (curDay - dayNum < lastDay) {
                        tmpFlags[dayNum - 1] = 1;
                    }
                }

            }
        }

        // The new array replaces that bucket's previous array rather than being merged into it.
        if (request.getBucketName().equals("tortarix-china-3day-bucket")) {
            dayBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "-- daybucketmonthrecordflag:" + toHexString(dayBucketFlag));
        } else if (request.getBucketName().equals("tortarix-china-seven-bucket")) {
            weekBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "--weekbucketmonthrecordflag:" + toHexString(weekBucketFlag));
        } else if (request.getBucketName().contains("tortarix-china-month-bucket")) {
            monthBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "--monthbucketmonthrecordflag:" + toHexString(monthBucketFlag));
        }

        // Decremented only after this bucket's array has been assigned. When it reaches zero, all
        // three per-bucket arrays are therefore non-null.
        pendingMonthFlagRequests--;

        if (pendingMonthFlagRequests == 0) {
            // monthRecordFlag becomes the same array object as dayBucketFlag, so the OR below is
            // written into the 3-day array too.
            monthRecordFlag = dayBucketFlag;

            // A day counts as recorded if any bucket flagged it. For example, day 5 flagged only
            // by the month bucket gives monthRecordFlag[4] = 1.
            for (int i = 0; i < monthDays; i++) {
                int cnt = (dayBucketFlag[i] == 1 || weekBucketFlag[i] == 1 || monthBucketFlag[i] == 1) ? 1 : 0;

                monthRecordFlag[i] = (byte) cnt;
            }

            monthFlagsReady = true;

            if (listener != null) {
                // The listener receives the live array, so later marks made by archiveHour show up
                // in it.
                listener.onBytesReady(monthRecordFlag);
            }

            Log.i("HuaweiObsUtil", "dev:" + deviceId + "--monthrecordflag:" + toHexString(monthRecordFlag));

            // With the flags known, copies are queued for flagged days that have no cached
            // playlists.
            archiveRecordList();
        } else {
            // Logged by the first two bucket tasks to arrive, while the count is still above zero.
            Log.i("HuaweiObsUtil", "getmonthflagtime error:" + pendingMonthFlagRequests);
        }
    }

    /**
     * Queues copies for one previous-month day. The count starts at 6: each queued copy decrements
     * once when it finishes, and each skipped half is subtracted here.
     */
    private void preArchiveDay(final int day) {
        preArchiveCounts[day - 1] = 6;
        if (bucket.contains("tortarix-china-3day-bucket")) {
            // curDay + preMonthDays − day is the day's age counted from today across the month
            // end. With a 30-day previous month and curDay 2, day 29 has age 3 and is copied for
            // the 3-day bucket; day 28 has age 4 and is skipped.
            if (curDay + preMonthDays - day < 4) {
                preCopyHour(day, 0, "tortarix-china-3day-bucket");
                preCopyHour(day, 12, "tortarix-china-3day-bucket");
            } else {
                preArchiveCounts[day - 1] -= 2;
            }
        } else {
            preArchiveCounts[day - 1] -= 2;
        }

        if (bucket.contains("tortarix-china-seven-bucket")) {
            // Same age test with a window of 8 for the seven bucket; in that example, days 25 to
            // 30 qualify.
            if (curDay + preMonthDays - day < 8) {
                preCopyHour(day, 0, "tortarix-china-seven-bucket");
                preCopyHour(day, 12, "tortarix-china-seven-bucket");
            } else {
                preArchiveCounts[day - 1] -= 2;
            }
        } else {
            preArchiveCounts[day - 1] -= 2;
        }

        // The month bucket copies both halves of every previous-month day passed in.
        if (bucket.contains("tortarix-china-month-bucket")) {
            preCopyHour(day, 0, "tortarix-china-month-bucket");
            preCopyHour(day, 12, "tortarix-china-month-bucket");
        } else {
            preArchiveCounts[day - 1] -= 2;
        }

    }

    // Copies a previous-month hour playlist to its PLAY copy in the same bucket
    private void preCopyHour(final int day, final int hour, final String bucketName) {
        // Runs on the executor and builds its keys from prevYear and prevMonth. The destination
        // differs from the source only by the PLAY prefix on the file name: for day 5 and hour 12,
        // .../05/12/120000.m3u8 is copied to .../05/12/PLAY120000.m3u8.
        if (!executor.isTerminated()) {
            executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    String destObjectKey = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId,
                            AppPrefs.lastRequestTag, prevYear, prevMonth, day, hour, hour);
                    String sourceObjectKey = String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8", deviceId,
                            AppPrefs.lastRequestTag, prevYear, prevMonth, day, hour, hour);

                    ObsClient obsClient;
                    // Day and half pick the client: 00 uses clientPool and 12 uses preClientPool,
                    // both at index day − 1.
                    if (hour == 0) {
                        obsClient = (ObsClient) clientPool.get(day - 1);
                    } else {
                        obsClient = (ObsClient) preClientPool.get(day - 1);
                    }
                    CopyObjectRequest request = new CopyObjectRequest(bucketName,sourceObjectKey, bucketName, destObjectKey);

                    ObjectMetadata metadata = new ObjectMetadata();
                    // The copy is given new metadata whose content type is the HLS playlist type.
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    request.setNewObjectMetadata(metadata);

                    // A non-200 status, a 200 or an exception each decrement preArchiveCounts for
                    // the day, so getCloudListWithYearDay stops waiting once every queued copy has
                    // reported.
                    try {
                        CopyObjectResult ometadata = obsClient.copyObject(request);
                        if (ometadata.getStatusCode() != 200) {
                            decrementCount(preArchiveCounts, day);
                            Log.i("HuaweiObsUtil","devid:" + deviceId + "--prearchivecloudreordlistwithday error:" + day);
                        } else {
                            Log.i("HuaweiObsUtil","devid:" + deviceId + "--prearchivecloudreordlistwithday resp:" + day);

                            decrementCount(preArchiveCounts, day);
                        }
                    } catch (Exception e) {
                        decrementCount(preArchiveCounts, day);
                        Log.i("HuaweiObsUtil","devid:" + deviceId + "--prearchivecloudreordlistwithday error:" + day);
                    }

                    return 0;
                }
            });
        }
    }

    /**
     * Takes the last day first, then the first day. The outer loop only checks that at least one
     * day is flagged: its body walks the whole range once and then breaks, so nothing happens when
     * no day is flagged.
     */
    private void preDeleteCache(int lastday, int firstday) {
        for (int i = 0; i < preMonthRecordFlag.length; i++) {
            if (preMonthRecordFlag[i] != 1) {
                continue;
            }
            ArrayList cacheList = new ArrayList();
            for (int day = firstday; day <= lastday; day++) {
                // Cache names follow kind_lastRequestTag_device_year_month_day_half, where kind is
                // 03, 07 or 30 for the three buckets and half is 00 or 12. The download methods
                // write the same names.
                String filename03 = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data03 = AppPrefs.getPref(context, filename03);

                filename03 = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data031 = AppPrefs.getPref(context, filename03);

                String filename07 = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data07 = AppPrefs.getPref(context, filename07);

                filename07 = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data071 = AppPrefs.getPref(context, filename07);

                String filename30 = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data30 = AppPrefs.getPref(context, filename30);

                filename30 = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                String m3u8data301 = AppPrefs.getPref(context, filename30);

                // A flagged day with no copies pending and all six cache entries of length zero
                // gets its copies queued.
                if (preArchiveCounts[day - 1] == 0 && preMonthRecordFlag[day - 1] == 1 && m3u8data03.length() == 0
                        && m3u8data031.length() == 0 && m3u8data07.length() == 0 && m3u8data071.length() == 0
                        && m3u8data30.length() == 0 && m3u8data301.length() == 0) {
                    preArchiveDay(day);
                } else {
                    // Otherwise, the day's non-empty cache entries are collected for removal, but
                    // only while AppPrefs.fallbackEnabled is set. The names are rebuilt exactly as
                    // they were read above.
                    if (!AppPrefs.fallbackEnabled) {
                        continue;
                    }
                    // Unflagged days add nothing to the removal list.
                    if (preMonthRecordFlag[day - 1] == 1) {
                        if (m3u8data03.length() > 0) {
                            filename03 = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename03);
                        }

                        if (m3u8data031.length() > 0) {
                            filename03 = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename03);
                        }

                        if (m3u8data07.length() > 0) {
                            filename07 = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename07);
                        }

                        if (m3u8data071.length() > 0) {
                            filename07 = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename07);
                        }

                        if (m3u8data30.length() > 0) {
                            filename30 = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename30);
                        }

                        if (m3u8data301.length() > 0) {
                            filename30 = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, prevYear, prevMonth, day);
                            cacheList.add(filename30);
                        }
                    }
                }
            }

            // All collected names are removed in one bulk call once the whole range has been
            // scanned.
            if (cacheList.size() > 0) {
                Log.i("HuaweiObsUtil", "predeleteallcloudcacheForString start");
                CommUtils.removePrefsBulk(context, cacheList);
                Log.i("HuaweiObsUtil", "predeleteallcloudcacheForString end");
            }

            break;
        }
    }

    /**
     * Synchronized for the same reason as recordMonthFlags: the three tasks share
     * pendingPreMonthFlagRequests and the previous-month arrays.
     */
    private synchronized void recordPreMonthFlags(ListObjectsRequest request, ObjectListing result, String key) {
        // Day count of prevYear/prevMonth, which bounds both the accepted day numbers and the
        // merge loop.
        int monthDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", prevYear, prevMonth, 1));

        byte[] tmpFlags = new byte[32];

        // This window counts back from the end of the previous month: a day is flagged when it is
        // above monthDays − lastDay. For a 30-day month, that is days 27–30 for the 3-day bucket
        // and 23–30 for the seven bucket. For the month bucket with curDay 10, lastDay is 21, so
        // days 10–30 are flagged.
        int lastDay = 0;

        if (request.getBucketName().equals("tortarix-china-3day-bucket")) {
            lastDay = 4;
        } else if (request.getBucketName().equals("tortarix-china-seven-bucket")) {
            lastDay = 8;
        }   else  if (request.getBucketName().equals("tortarix-china-month-bucket")) {
            lastDay = monthDays + 1 - curDay;
        }

        for (String cf : result.getCommonPrefixes()) {
            if (cf != null) {
                // Same folder-name parsing as recordMonthFlags, applied to the previous month's
                // prefix.
                int dayNum = Integer.parseInt(cf.replace(key, "").replace("/", ""));
                if (dayNum > (monthDays - lastDay) && dayNum <= monthDays) {
                    tmpFlags[dayNum - 1] = 1;
                }
            }
        }

        if (request.getBucketName().equals("tortarix-china-3day-bucket")) {
            preDayBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "-- predaybucketmonthrecordflag:" + toHexString(preDayBucketFlag));
        } else if (request.getBucketName().equals("tortarix-china-seven-bucket")) {
            preWeekBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "--preweekbucketmonthrecordflag:" + toHexString(preWeekBucketFlag));
        } else if (request.getBucketName().contains("tortarix-china-month-bucket")) {
            preMonthBucketFlag = tmpFlags;
            Log.i("HuaweiObsUtil", "dev:" + deviceId + "--premonthbucketmonthrecordflag:" + toHexString(preMonthBucketFlag));
        }

        pendingPreMonthFlagRequests--;

        if (pendingPreMonthFlagRequests == 0) {
            // As in recordMonthFlags, the merged array is the 3-day array itself. The listener is
            // not notified for the previous month.
            preMonthRecordFlag = preDayBucketFlag;

            for (int i = 0; i < monthDays; i++) {
                int cnt = (preDayBucketFlag[i] == 1 || preWeekBucketFlag[i] == 1 || preMonthBucketFlag[i] == 1) ? 1 : 0;

                preMonthRecordFlag[i] = (byte) cnt;
            }

            preMonthFlagsReady = true;

            Log.i("HuaweiObsUtil", "dev:" + deviceId + "days:" + monthDays + "lastday:" + (monthDays - lastDay) + "--premonthrecordflag:" + toHexString(preMonthRecordFlag));

            // The whole month, day 1 to monthDays, is passed. preDeleteCache acts only on days
            // flagged above, which already lie within each bucket's window.
            preDeleteCache(monthDays, 1);
        }
    }

    /**
     * Runs once after the current month's merge. As in preDeleteCache, the outer loop only tests
     * whether any day is flagged; the work then walks the days from curDay down to 1 once and
     * breaks.
     */
    private void archiveRecordList() {
        Log.i("HuaweiObsUtil", "arvchivecloudreordlist start");
        byte[] days = monthRecordFlag;
        for (byte day : days) {
            if (day != 1) {
                continue;
            }

            // Read once and passed to every archiveDay call, so all days see the same hour when
            // today is handled.
            int curHour = DateUtils.currentHour();
            ArrayList cachelist = new ArrayList();
            for (int i = curDay; i > 0; i--) {
                try {
                    // Cache names use the selected year and month, with the half formatted as 00
                    // or 12, matching the names the download methods write.
                    String filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 0);
                    String m3u8data1 = AppPrefs.getPref(context, filename);

                    filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 12);
                    String m3u8data2 = AppPrefs.getPref(context, filename);

                    filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 0);
                    String m3u8data3 = AppPrefs.getPref(context, filename);

                    filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 12);
                    String m3u8data4 = AppPrefs.getPref(context, filename);

                    filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 0);
                    String m3u8data5 = AppPrefs.getPref(context, filename);

                    filename = String.format("%s_%s_%s_%d_%02d_%02d_%02d", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i, 12);
                    String m3u8data6 = AppPrefs.getPref(context, filename);

                    // A day is archived when no copies are pending, it is flagged and nothing is
                    // cached. Today is also archived when no copies are pending, it is flagged and
                    // monthListBusy is false, even if cache entries exist for it.
                    if ((currentArchiveCounts[i - 1] == 0 && monthRecordFlag[i - 1] == 1 && m3u8data1.isEmpty() && m3u8data2.isEmpty() && m3u8data3.isEmpty()
                            && m3u8data4.isEmpty() && m3u8data5.isEmpty() && m3u8data6.isEmpty())
                            || (currentArchiveCounts[i - 1] == 0 && i == curDay && monthRecordFlag[i - 1] == 1 && !monthListBusy)) {
                        archiveDay(i, curHour);
                        Log.i("HuaweiObsUtil","dev:" + deviceId + "--archivecloudreordlistwithday:" + i);
                    } else {
                        // Otherwise, cached names for flagged days are collected for removal, only
                        // while AppPrefs.fallbackEnabled is set.
                        if (!AppPrefs.fallbackEnabled) {
                            continue;
                        }
                        if (monthRecordFlag[i - 1] == 1) {
                            if (!m3u8data1.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }

                            if (!m3u8data2.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }

                            if (!m3u8data3.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }

                            if (!m3u8data4.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }

                            if (!m3u8data5.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }

                            if (!m3u8data6.isEmpty()) {
                                filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, i);
                                cachelist.add(filename);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Collected names are removed together with CommUtils.removePrefs after all days are
            // scanned. An exception for one day skips that day but does not stop the scan.
            if (cachelist.size() > 0) {
                Log.i("HuaweiObsUtil", "deleteallcloudcacheForString start");
                CommUtils.removePrefs(context, cachelist);
                Log.i("HuaweiObsUtil", "deleteallcloudcacheForString end");
            }

            break;
        }
    }

    // Notifies the listener once all playlist downloads for the day have finished
    private void refreshCloudList(int day) {
        Log.i("HuaweiObsUtil", "refreshcloudlist:" + day + "gettime:" + currentPendingCounts[day - 1]);

        int cnt = 0;

        // The counter is chosen by the selected month: today's month uses currentPendingCounts,
        // and any other month uses prePendingCounts.
        if (selectedYear == curYear && selectedMonth == curMonth) {
            cnt = currentPendingCounts[day - 1];
        } else {
            cnt = prePendingCounts[day - 1];
        }

        // The listener fires whenever the chosen counter reads 0 at call time. Because each job
        // decrements before calling here, the call that takes the counter to 0 delivers the
        // playlists gathered so far, with empty strings for skipped buckets and failed downloads.
        if (cnt == 0) {
            if (selectedYear == curYear && selectedMonth == curMonth && selectedDay == curDay) {

            }

            if (listener != null) {
                listener.onItemReady(amDayM3u8, pmDayM3u8, amWeekM3u8, pmWeekM3u8, amMonthM3u8, pmMonthM3u8, true, day);
            }
        }
    }

    /**
     * Downloads the 3-day bucket's 00 playlist for a day. If the playlist lacks an end tag, it
     * appends one and uploads the result back to the same key. Every outcome decrements the day's
     * pending counter (prePendingCounts when pre is set) and calls refreshCloudList. The outcomes
     * are: already finished, patched, upload refused, no object or stream, and exception.
     */
    private void downloadMorningDayM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--day上午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    try {
                    // Reads the whole object into memory in 1024-byte chunks before decoding it as
                    // UTF-8.
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--day上午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    // Compares the day with the selected month, so isToday holds only when today
                    // itself is being viewed.
                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;
                    String m3u8data = bout.toString("UTF-8");

                    // A playlist that already contains #EXT-X-ENDLIST is used as is.
                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        amDayM3u8 = m3u8data;
                        // Today's playlist is not cached; getCloudListWithYearDay ignores the
                        // cache for today and downloads it again on each request.
                        if (!isToday) {
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            AppPrefs.putString(context, filename, m3u8data);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        refreshCloudList(day);
                        return;
                    } else {
                        Log.i("HuaweiObsUtil","dev:" + deviceId + "--day上午 上传m3u8 end day:" + day + "length:" + bout.size());
                        // The bytes from StorageProxy.endListTag are appended to the downloaded
                        // text, and the result overwrites the same object key with the HLS content
                        // type.
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        // Only a 200 upload stores and caches the patched text. On any other
                        // status the field keeps the empty value set by getCloudListWithYearDay,
                        // and only the counter moves.
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--day上午 上传m3u8 end day:" + day + "length:" + bout.size());
                            amDayM3u8 = bout.toString("UTF-8");

                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                AppPrefs.putString(context, filename, amDayM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    bout.close();
                    } finally {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A missing content stream, and below it a missing object, count as a finished
                    // job with no playlist.
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            // An exception from the read, the upload or the cache write still counts the job down,
            // so the caller's counter can reach zero.
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as downloadMorningDayM3u8 for the 3-day bucket's 12 half. It stores pmDayM3u8
     * under the _12 cache name and closes the stream explicitly on each path that read it.
     */
    private void downloadAfternoonDayM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--day下午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--day下午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    // Same today test as the 00 half; only a past day's playlist is cached.
                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;
                    String m3u8data = bout.toString("UTF-8");

                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        pmDayM3u8 = m3u8data;
                        if (!isToday) {
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            AppPrefs.putString(context, filename, m3u8data);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        refreshCloudList(day);
                        input.close();
                        return;
                    } else {
                        // An unfinished 12 playlist is closed with the endListTag bytes and
                        // written back before it is used.
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--day下午 上传m3u8 end day:" + day + "length:" + bout.size());

                            pmDayM3u8 = bout.toString("UTF-8");
                            
                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                // The patched text, not the downloaded one, is what gets cached.
                                AppPrefs.putString(context, filename, pmDayM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    bout.close();
                    input.close();
                } else {
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            // An exception still decrements the counter and notifies refreshCloudList, so the
            // day's count can reach zero.
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
        }
    }

    /**
     * Same flow for the seven bucket's 00 half. It stores amWeekM3u8 under kind 07 and also logs
     * the full downloaded text.
     */
    private void downloadMorningWeekM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--week上午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--week上午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;
                    String m3u8data = bout.toString("UTF-8");
                    Log.i("HuaweiObsUtil", "m3u8datastr:" + m3u8data);

                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        amWeekM3u8 = m3u8data;

                        // Cached under kind 07 with half 00 unless today is viewed.
                        if (!isToday) {
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            AppPrefs.putString(context, filename, m3u8data);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        refreshCloudList(day);
                        input.close();
                        return;
                    } else {
                        // The end tag is appended to the buffer that already holds the download,
                        // so the upload carries the old text plus the tag.
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--week上午 上传m3u8 end day:" + day + "length:" + bout.size());

                            amWeekM3u8 = bout.toString("UTF-8");

                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                AppPrefs.putString(context, filename, amWeekM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    // Both streams are closed after the upload branch; the finished branch closes
                    // the input before returning.
                    bout.close();
                    input.close();
                } else {
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
            e.printStackTrace();
        }
    }

    /**
     * Same flow for the seven bucket's 12 half, storing pmWeekM3u8 under kind 07 and half 12.
     */
    private void downloadAfternoonWeekM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--week下午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--week下午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;
                    String m3u8data = bout.toString("UTF-8");

                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        pmWeekM3u8 = m3u8data;

                        if (!isToday) {
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            // The field is assigned just above, so caching pmWeekM3u8 stores the
                            // downloaded text.
                            AppPrefs.putString(context, filename, pmWeekM3u8);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        refreshCloudList(day);
                        input.close();
                        return;
                    } else {
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--week下午 上传m3u8 end day:" + day + "length:" + bout.size());

                            pmWeekM3u8 = bout.toString("UTF-8");

                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                AppPrefs.putString(context, filename, pmWeekM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            // A refused upload leaves pmWeekM3u8 empty for this request, and the
                            // listener receives an empty string for this slot.
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    bout.close();
                    input.close();
                } else {
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
        }
    }

    /**
     * Same flow for the month bucket's 00 half, storing amMonthM3u8 under kind 30.
     */
    private void downloadMorningMonthM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--month上午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--month上午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;
                    String m3u8data = bout.toString("UTF-8");

                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        amMonthM3u8 = m3u8data;

                        if (!isToday) {
                            // Month-bucket entries use kind 30; archiveRecordList and
                            // preDeleteCache read and remove these names.
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            AppPrefs.putString(context, filename, m3u8data);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        refreshCloudList(day);
                        input.close();
                        return;
                    } else {
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        // Written back through the same per-day client that read it.
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--month上午 上传m3u8 end day:" + day + "length:" + bout.size());

                            amMonthM3u8 = bout.toString("UTF-8");

                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                AppPrefs.putString(context, filename, amMonthM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    bout.close();
                    input.close();
                } else {
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
        }
    }

    /**
     * Same flow for the month bucket's 12 half, storing pmMonthM3u8 under kind 30 and half 12.
     * When the month bucket is enabled, this is the last download getCloudListWithYearDay runs.
     */
    private void downloadAfternoonMonthM3u8(final int day, final String objectKey, final String bucketName, final ObsClient obsClient, final boolean pre) {
        GetObjectRequest request = new GetObjectRequest(bucketName, objectKey);
        Log.i("HuaweiObsUtil","dev:" + deviceId + "--month下午 下载m3u8 getObject start day:" + day);
        try {
            ObsObject obsObject = obsClient.getObject(request);
            if (obsObject != null) {
                InputStream input = obsObject.getObjectContent();

                if (input != null) {
                    byte[] b = new byte[1024];
                    int len;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while ((len = input.read(b)) != -1) {
                        bout.write(b, 0, len);
                    }
                    Log.i("HuaweiObsUtil","dev:" + deviceId + "--month下午 下载m3u8 getObject end day:" + day + "length:" + bout.size());

                    boolean isToday = (curYear == selectedYear && curMonth == selectedMonth && curDay == day) ? true : false;;
                    String m3u8data = bout.toString("UTF-8");

                    if (m3u8data.contains("#EXT-X-ENDLIST")) {
                        pmMonthM3u8 = m3u8data;

                        if (!isToday) {
                            String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId,
                                    pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                            AppPrefs.putString(context, filename, pmMonthM3u8);
                        }

                        if (pre) {
                            prePendingCounts[day - 1]--;
                        } else {
                            currentPendingCounts[day - 1]--;
                        }

                        // When all three buckets are enabled, this call usually takes the counter
                        // to zero and fires onItemReady.
                        refreshCloudList(day);
                        input.close();
                        return;
                    } else {
                        bout.write(StorageProxy.endListTag(m3u8data));

                        PutObjectRequest requestup = new PutObjectRequest(bucketName, objectKey);
                        requestup.setInput(new ByteArrayInputStream(bout.toByteArray()));
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/vnd.apple.mpegurl");
                        requestup.setMetadata(metadata);
                        PutObjectResult responseup = obsClient.putObject(requestup);
                        if (responseup.getStatusCode() == 200) {
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--month下午 上传m3u8 end day:" + day + "length:" + bout.size());

                            pmMonthM3u8 = bout.toString("UTF-8");

                            if (!isToday) {
                                String filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId,
                                        pre ? prevYear : selectedYear, pre ? prevMonth : selectedMonth, day);
                                AppPrefs.putString(context, filename, pmMonthM3u8);
                            }

                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }

                            refreshCloudList(day);
                        } else {
                            if (pre) {
                                prePendingCounts[day - 1]--;
                            } else {
                                currentPendingCounts[day - 1]--;
                            }
                            refreshCloudList(day);
                        }
                    }

                    bout.close();
                    input.close();
                } else {
                    if (pre) {
                        prePendingCounts[day - 1]--;
                    } else {
                        currentPendingCounts[day - 1]--;
                    }
                    refreshCloudList(day);
                }
            } else {
                if (pre) {
                    prePendingCounts[day - 1]--;
                } else {
                    currentPendingCounts[day - 1]--;
                }
                refreshCloudList(day);
            }
        } catch (Exception e) {
            if (pre) {
                prePendingCounts[day - 1]--;
            } else {
                currentPendingCounts[day - 1]--;
            }
            refreshCloudList(day);
        }
    }
    
    /**
     * Returns six cached playlists in a fixed order (3-day 00, 3-day 12, seven 00, seven 12, month
     * 00, month 12) when any is cached and the day is not today. Otherwise it downloads the PLAY
     * playlists on the calling thread and returns an empty list; the playlists reach the caller
     * through listener.onItemReady. It blocks until the day's pending copies have finished.
     */
    public ArrayList getCloudListWithYearDay(int year, int month, int day) {
        boolean today = false;
        if (curYear == year && curMonth == month && curDay == day) {
            today = true;
        } else {
            today = false;
        }

        ArrayList result = new ArrayList();

        String m3u8data1;
        String m3u8data2;
        String m3u8data3;
        String m3u8data4;
        String m3u8data5;
        String m3u8data6;

        // Cleared first, so a skipped or failed bucket reports an empty string rather than the
        // previous day's playlist.
        amDayM3u8 = "";
        pmDayM3u8 = "";
        amWeekM3u8 = "";
        pmWeekM3u8 = "";
        amMonthM3u8 = "";
        pmMonthM3u8 = "";

        Log.i("HuaweiObsUtil", "getcloudlistwithyearday:" + day + "--getday arc time:" + ((curYear == year && curMonth == month) ?
                currentArchiveCounts[day - 1] : preArchiveCounts[day - 1]));

        // Wait until pending archive copies for this day have finished
        if (curYear == year && curMonth == month) {
            // Polls every 100 ms with no time limit. The counter reaches 0 only after each copy
            // queued for that day has reported back. An interrupt is logged and the wait
            // continues.
            while (currentArchiveCounts[day - 1] > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("HuaweiObsUtil", "getcloudlistwithyear err:" + e);
                }
            }
        } else {
            while (preArchiveCounts[day - 1] > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("HuaweiObsUtil", "pregetcloudlistwithyear err:" + e);
                }
            }
        }

        // The selection is set only after the wait. Pending archiveHour tasks build their keys
        // from curYear and curMonth, not from the selection.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        Log.i("HuaweiObsUtil", "getcloudlistwithyear:" + selectedYear + "month:" + selectedMonth + "day:" + selectedDay);

        // Reads the same cache names the download methods write, in the order of the returned
        // list.
        String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data1 = AppPrefs.getPref(context, filename);
        result.add(m3u8data1);

        filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data2 = AppPrefs.getPref(context, filename);
        result.add(m3u8data2);

        filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data3 = AppPrefs.getPref(context, filename);
        result.add(m3u8data3);


        filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data4 = AppPrefs.getPref(context, filename);
        result.add(m3u8data4);


        filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data5 = AppPrefs.getPref(context, filename);
        result.add(m3u8data5);


        filename = String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, selectedDay);
        m3u8data6 = AppPrefs.getPref(context, filename);
        result.add(m3u8data6);

        // The cached list is returned only when at least one entry is non-empty and the day is not
        // today; today is downloaded on every request.
        if ((m3u8data1.isEmpty() && m3u8data2.isEmpty() && m3u8data3.isEmpty() && m3u8data4.isEmpty() && m3u8data5.isEmpty() && m3u8data6.isEmpty()) || today) {
            result.clear();
        } else {
            Log.i("HuaweiObsUtil", "get cloud list have data");
            return result;
        }

        Log.i("HuaweiObsUtil", "get cloud list downloading");

        // Same per-day clients as the copies: clientPool for the 00 playlists and preClientPool
        // for the 12 ones.
        ObsClient obsClient = (ObsClient) clientPool.get(day - 1);
        ObsClient preObsClient = (ObsClient) preClientPool.get(day - 1);

        // pre is true for any month other than today's, which sends downloads to prePendingCounts
        // and cache names to prevYear/prevMonth.
        boolean pre = false;

        if (curYear == year && curMonth == month) {
            pre = false;
        } else {
            pre = true;
        }

        if (!pre) {
            // Six downloads are expected, and each unmatched bucket subtracts its two. With only
            // the 3-day bucket, the count goes 6 → 5 → 4 after its two downloads, then drops by 2
            // twice to 0, and the call in the month bucket's else branch fires the listener.
            currentPendingCounts[day - 1] = 6;
        } else {
            prePendingCounts[day - 1] = 6;
        }

        // Both keys point at the PLAY copies written by archiveHour or preCopyHour: hour folder 00
        // holds PLAY000000.m3u8 and hour folder 12 holds PLAY120000.m3u8.
        String objectKey1 = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId,
                AppPrefs.lastRequestTag, selectedYear, selectedMonth, day, 0, 0);

        String objectKey2 = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId,
                AppPrefs.lastRequestTag, selectedYear, selectedMonth, day, 12, 12);

        // The download methods run here, one after another, on the calling thread; each returns
        // after its job is counted.
        if (bucket.contains("tortarix-china-3day-bucket")) {
            downloadMorningDayM3u8(day, objectKey1, "tortarix-china-3day-bucket", obsClient, pre);
            downloadAfternoonDayM3u8(day, objectKey2, "tortarix-china-3day-bucket", preObsClient, pre);
        } else {
            if (!pre) {
                currentPendingCounts[day - 1] -= 2;
            } else {
                prePendingCounts[day - 1] -= 2;
            }
        }

        if (bucket.contains("tortarix-china-seven-bucket")) {
            downloadMorningWeekM3u8(day, objectKey1, "tortarix-china-seven-bucket", obsClient, pre);
            downloadAfternoonWeekM3u8(day, objectKey2, "tortarix-china-seven-bucket", preObsClient, pre);
        } else {
            if (!pre) {
                currentPendingCounts[day - 1] -= 2;
            } else {
                prePendingCounts[day - 1] -= 2;
            }
        }

        if (bucket.contains("tortarix-china-month-bucket")) {
            downloadMorningMonthM3u8(day, objectKey1, "tortarix-china-month-bucket", obsClient, pre);
            downloadAfternoonMonthM3u8(day, objectKey2, "tortarix-china-month-bucket", preObsClient, pre);
        } else {
            if (!pre) {
                currentPendingCounts[day - 1] -= 2;
            } else {
                prePendingCounts[day - 1] -= 2;
            }
            // When the month bucket is matched, its last download brings the counter to zero and
            // notifies the listener. Otherwise, this call does so after the final subtraction.
            refreshCloudList(day);
        }
        Log.i("HuaweiObsUtil", "======get time:" + currentPendingCounts[day - 1]);

        // The list was cleared before downloading, so the caller receives an empty list whenever
        // downloads took place.
        return result;
    }

    /**
     * Queues copies for one current-month day, counting in currentArchiveCounts from 6 as
     * preArchiveDay does. Past days get both halves. Today gets the 00 half before 12; from 12 on,
     * it gets the 12 half and, if not cached, the 00 half.
     */
    private void archiveDay(final int day, final int curHour) {
        currentArchiveCounts[day - 1] = 6;

        if (bucket.contains("tortarix-china-3day-bucket")) {
            // The window is curDay − day < 5 for the 3-day bucket and < 9 for the seven bucket.
            // With curDay 10, that is days 6–10 and 2–10 respectively. The month bucket has no
            // window.
            if (curDay - day < 5) {
                if (curDay != day) {
                    archiveHour(day, 0, "tortarix-china-3day-bucket");
                    archiveHour(day, 12, "tortarix-china-3day-bucket");
                } else {
                    // Before 12 only the 00 half is copied, and the 12 half's share is subtracted.
                    if (curHour < 12) {
                        archiveHour(day, 0, "tortarix-china-3day-bucket");

                        currentArchiveCounts[day - 1]--;
                    } else {
                        String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, day);
                        String m3u8data1 = AppPrefs.getPref(context, filename);

                        // From 12 on, a cached 00 playlist for today counts as already copied, so
                        // only its share of the counter is taken.
                        if (m3u8data1.length() == 0) {
                            archiveHour(day, 0, "tortarix-china-3day-bucket");
                        } else {
                            currentArchiveCounts[day - 1]--;
                        }

                        archiveHour(day, 12, "tortarix-china-3day-bucket");
                   }
                }
            } else {
                currentArchiveCounts[day - 1] -=2 ;
            }
        } else {
            currentArchiveCounts[day - 1] -=2 ;
        }

        if (bucket.contains("tortarix-china-seven-bucket")) {
            // Same half-day rules as the 3-day bucket, with the wider window of 9 days.
            if (curDay - day < 9) {
                if (curDay != day) {
                    archiveHour(day, 0, "tortarix-china-seven-bucket");
                    archiveHour(day, 12, "tortarix-china-seven-bucket");
                } else {
                    if (curHour < 12) {
                        archiveHour(day, 0, "tortarix-china-seven-bucket");

                        currentArchiveCounts[day - 1]--;
                    } else {
                        String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, day);
                        String m3u8data1 = AppPrefs.getPref(context, filename);
                        if (m3u8data1.length() == 0) {
                            archiveHour(day, 0, "tortarix-china-seven-bucket");
                        } else {
                            currentArchiveCounts[day - 1]--;
                        }

                        archiveHour(day, 12, "tortarix-china-seven-bucket");
                    }
                }
            } else {
                currentArchiveCounts[day - 1] -=2;
            }
        } else {
            currentArchiveCounts[day - 1] -=2;
        }

        // The month bucket is copied for any day passed in, with the same half-day rules for
        // today.
        if (bucket.contains("tortarix-china-month-bucket")) {
            if (curDay != day) {
                archiveHour(day, 0, "tortarix-china-month-bucket");
                archiveHour(day, 12, "tortarix-china-month-bucket");
            } else {
                if (curHour < 12) {
                    archiveHour(day, 0, "tortarix-china-month-bucket");

                    currentArchiveCounts[day - 1]--;
                } else {
                    String filename = String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, selectedYear, selectedMonth, day);
                    String m3u8data1 = AppPrefs.getPref(context, filename);
                    if (m3u8data1.length() == 0) {
                        archiveHour(day, 0, "tortarix-china-month-bucket");
                    } else {
                        currentArchiveCounts[day - 1]--;
                    }

                    archiveHour(day, 12, "tortarix-china-month-bucket");
                }
            }
        } else {
            currentArchiveCounts[day - 1] -=2 ;
        }
    }

    // Copies a current-month hour playlist to its PLAY copy in the same bucket
    private void archiveHour(final int day, final int hour, final String bucketName) {
        Log.i("HuaweiObsUtil","archivecloudreordlistwithday:" + day + "hour:" + hour + "name:" + bucketName);

        // Queued on the executor; the caller has already counted this copy in
        // currentArchiveCounts.
        if (!executor.isTerminated()) {
            executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The key uses curYear and curMonth, the month whose counts these copies
                    // track.
                    String dstObjectKey = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId,
                            AppPrefs.lastRequestTag, curYear, curMonth, day, hour, hour);
                    String srcObjectKey = String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8", deviceId,
                            AppPrefs.lastRequestTag, curYear, curMonth, day, hour, hour);

                    Log.i("HuaweiObsUtil","archivecloudreordlistwithday:" + day + "hour:" + hour + "name:" + bucketName + "\n" + "sourceobjkey:" + srcObjectKey);

                    ObsClient obsClient;
                    // Same client choice as preCopyHour: clientPool for 00, preClientPool for 12,
                    // at index day − 1.
                    if (hour == 0)
                        obsClient = (ObsClient) clientPool.get(day - 1);
                    else
                        obsClient = (ObsClient) preClientPool.get(day - 1);
                    CopyObjectRequest request = new CopyObjectRequest(bucketName, srcObjectKey, bucketName, dstObjectKey);

                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType("application/vnd.apple.mpegurl");
                    request.setNewObjectMetadata(metadata);

                    // A response of any status or an ObsException decrements the day's count once.
                    try {
                        CopyObjectResult ometadata = obsClient.copyObject(request);
                        if (ometadata.getStatusCode() != 200) {
                            decrementCount(currentArchiveCounts, day);
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--archivecloudreordlistwithday error:" + day + "time:" + currentArchiveCounts[day - 1]);
                        } else {
                            decrementCount(currentArchiveCounts, day);

                            // Today's flag is set only while the refresh loop's archiving is in
                            // progress. A successful copy made by that loop therefore marks today
                            // in the array the listener already holds.
                            if (day == curDay && archiveInProgress) {
                                monthRecordFlag[day - 1] = 1;
                            }
                            Log.i("HuaweiObsUtil","dev:" + deviceId + "--archivecloudreordlistwithday resp:" + day + "time:" + currentArchiveCounts[day - 1] + "-" + bucketName);
                        }
                    } catch (ObsException e) {
                        decrementCount(currentArchiveCounts, day);

                        // A 403 reloads the credentials stored in AppPrefs into every client
                        // through updateCredentials, which only refreshes because initialized is
                        // already true.
                        if (e.getResponseCode() == 403) {
                            Log.i("HuaweiObsUtil","archivecloudreordlistwithday error403,refresh ak,sk,securitytoken");
                            updateCredentials(deviceId, bucket, AppPrefs.accessKey, AppPrefs.secretKey, AppPrefs.securityToken);
                        }
                        Log.i("HuaweiObsUtil","archivecloudreordlistwithday error2:" + e + "--day" + day + "--did:" + deviceId);
                    }

                    // archiveInProgress is cleared only when the last of today's copies finishes.
                    if (archiveInProgress && day == curDay) {
                        if (currentArchiveCounts[day - 1] == 0) {
                            archiveInProgress = false;
                        }

                        Log.i("HuaweiObsUtil","refreshTimerMethod monthrecordflag:" + toHexString(monthRecordFlag));
                    }

                    return 0;
                }
            });
        }
    }

    /**
     * Any month other than the current one is answered from the previous-month flags without
     * comparing it to prevYear and prevMonth. A month that is not ready yields 32 zero bytes
     * rather than null. dev is only logged, and the flag array itself is returned.
     */
    public byte[] getCloudMonthFlagByDid(String dev, int year, int month) {
        Log.i("HuaweiObsUtil","getcloudmonthflagByDid:" + dev + "--year:" + year + "--month:" + month);
        Log.i("HuaweiObsUtil","curyear:" + curYear + "--curmonth:" + curMonth);

        byte[] flags;
        if (year == curYear && month == curMonth) {
            if (monthRecordFlag != null && monthFlagsReady) {
                Log.i("HuaweiObsUtil","getcloud monthrecordflag:" + toHexString(monthRecordFlag));
                return monthRecordFlag;
            } else {
                Log.i("HuaweiObsUtil","getcloud isgetmonthflag:" + monthFlagsReady + "--monthrecordflag:" + toHexString(monthRecordFlag));

                int monthDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", curYear, curMonth, 1));
                flags = createEmptyFlags(monthDays);
                return flags;
            }
        } else {
            if (preMonthRecordFlag != null && preMonthFlagsReady) {
                Log.i("HuaweiObsUtil","getcloud premonthrecordflag:" + toHexString(preMonthRecordFlag));
                return preMonthRecordFlag;
            } else {
                Log.i("HuaweiObsUtil","getcloud preisgetmonthflag:" + preMonthFlagsReady + "--premonthrecordflag:" + toHexString(preMonthRecordFlag));

                int monthDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", year, month, 1));
                flags = createEmptyFlags(monthDays);
                return flags;
            }
        }
    }

    /**
     * Returns the live merged array for the current month, or for exactly prevYear/prevMonth once
     * that month is merged. Any other case returns null.
     */
    public byte[] getMonthRecordFlag(int year, int month) {
        if (year == curYear && month == curMonth) {
            if (monthRecordFlag != null && monthFlagsReady) {
                Log.i("HuaweiObsUtil","getcloud monthrecordflag:" + toHexString(monthRecordFlag));
                return monthRecordFlag;
            } else {
                Log.i("HuaweiObsUtil","getcloud isgetmonthflag:" + monthFlagsReady + "--monthrecordflag:" + toHexString(monthRecordFlag));

                return null;
            }
        } else {
            if (preMonthRecordFlag != null && preMonthFlagsReady && year == prevYear && month == prevMonth) {
                Log.i("HuaweiObsUtil","getcloud premonthrecordflag:" + toHexString(preMonthRecordFlag));
                return preMonthRecordFlag;
            } else {
                Log.i("HuaweiObsUtil","getcloud preisgetmonthflag:" + preMonthFlagsReady + "--premonthrecordflag:" + toHexString(preMonthRecordFlag));

                return null;
            }
        }
    }

    /**
     * Refreshes the current date on every call. initialized is set only by updateCredentials, so
     * the selection setup below runs on each call until credentials have been supplied; the
     * refresh thread and executor start only once.
     */
    public void init(Context context) {
        // On the first call curDay is still 0, so yearChanged is set only by a later call that
        // sees a different day.
        if (curDay != 0 && curDay != DateUtils.getDayOfMonth(DateUtils.today())) {
            yearChanged = true;
        }

        curDay = DateUtils.getDayOfMonth(DateUtils.today());

        Log.i("HuaweiObsUtil","initobs curday:" + curDay);

        curMonth = DateUtils.getMonth(DateUtils.today());
        curYear = DateUtils.getYear(DateUtils.today());

        if (initialized) {
            return;
        }

        selectedDay = curDay;
        selectedMonth = curMonth;
        selectedYear = curYear;

        // Written to the static field, so the context is shared by every instance and by every
        // refresh loop.
        HuaweiObsUtil.context = context;

        // The null check starts the refresh thread and the executor once per instance, even though
        // this block runs on every call until credentials arrive.
        if (executor == null) {
            new Thread(refreshTimer).start();

            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * The first call stores the device id, marks the instance initialized and builds the clients.
     * Later calls ignore did and push the new keys into the existing 64 clients. bucket and the
     * three keys are replaced on every call.
     */
    public void updateCredentials(String did, String bucket, String ak, String sk, String st) {
        this.bucket = bucket;
        accessKey = ak;
        secretKey = sk;
        securityToken = st;

        if (initialized) {
            Log.i("HuaweiObsUtil", "refresh ak,sk,securitytoken");
            obsClient.refresh(accessKey, secretKey, securityToken);
            preObsClient.refresh(accessKey, secretKey, securityToken);

            // After initObs, each pool holds 31 clients, one per possible day, so indices 0 to 30
            // are filled.
            for (int i = 0; i < 31; i++) {
                ObsClient client = (ObsClient) clientPool.get(i);
                if (client != null) {
                    client.refresh(accessKey, secretKey, securityToken);
                }
                client = (ObsClient) preClientPool.get(i);
                if (client != null) {
                    client.refresh(accessKey, secretKey, securityToken);
                }
            }

            // A day change seen by init makes this relist the current month. Marking the flags not
            // ready lets requestMonthFlags start, and curYear and curMonth already hold the new
            // date.
            if (yearChanged) {
                yearChanged = false;
                monthFlagsReady = false;
                requestMonthFlags(deviceId, curYear, curMonth);
            }

            return;
        }

        deviceId = did;
        initialized = true;

        initObs(ak, sk, st);
    }

    public void setListener(StorageProxy.StorageListener listener) {
        this.listener = listener;
    }

    /**
     * Signs a GET for one object with the listing client. The URL stays valid for signatureExpires
     * seconds, which is 12 hours. obsClient exists only after updateCredentials has run.
     */
    public String createTemporaryUrl(String bucketName, String objectKey) {
        HttpMethodEnum method = HttpMethodEnum.GET;

        TemporarySignatureRequest request = new TemporarySignatureRequest(method, signatureExpires);

        request.setBucketName(bucketName);
        request.setObjectKey(objectKey);

        TemporarySignatureResponse response = obsClient.createTemporarySignature(request);

        String signedUrl = response.getSignedUrl();

        return signedUrl;
    }
}
