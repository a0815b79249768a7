package app.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.CopyObjectResult;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the recordings of one device in up to three OSS buckets with 3-day, seven-day and month
 * retention. For each recorded day it copies the 00 and 12 hour playlists to PLAY copies, caches
 * the six playlists of a day in AppPrefs, and tracks work in per-day counters indexed day - 1.
 * setup must run before setCredentials, because initOss queues listings on the executor that setup
 * creates.
 */
public class CloudArchiveManager {
    // OSS 配置 / OSS configuration
    private String endpoint = System.getProperty("ipcam.oss.endpoint", "https://oss-eu-central-1.aliyuncs.com");
    /**
     * The credential fields stay null until setCredentials. While any of them or bucketNames is
     * null, the timer archives nothing.
     */
    private String accessKeyId = null;
    private String accessKeySecret = null;
    private String bucketNames = null;
    private String securityToken = null;

    /**
     * This is static, so it is shared by all instances. 43200 seconds is 12 hours.
     */
    private static long presignExpirySeconds = 43200; // 预签名 URL 有效期（秒） / Presigned URL TTL (seconds)

    // 应用上下文和回调接口 / Application context and callback interface
    private Context context;
    public StorageProxy.StorageListener listener;

    // 设备和时间状态 / Device and time state
    private boolean monthRefreshing = false; // 是否正在刷新当月归档/Whether the current month is being refreshed/archived
    private boolean initialized = false; // 是否已初始化/Whether initialized
    private boolean skipCurrentDay = false; // 是否跳过当天/Whether to skip the current day
    private String deviceId; // 设备 ID / Device ID

    // 当月归档状态标识 / Current month archive status markers
    private boolean monthFlagsReady = false; // 当月标识就绪/Current month flags ready
    private boolean preMonthFlagsReady = false; // 上月（跨月时）标识就绪/Previous month flags ready (when crossing months)
    /**
     * queryMonthFlags sets these to 3, and each parse call decrements one. The combine runs only
     * when a counter reaches 0. The previous-month count drops only when both listings of a bucket
     * succeeded.
     */
    private int pendingMonthLists = 0; // 等待返回的当月列表数/Pending current-month listings to return
    private int pendingPreMonthLists = 0; // 等待返回的上月列表数/Pending previous-month listings to return

    /**
     * Each flag array has 32 bytes, one per day at index day - 1, with 1 meaning the bucket has a
     * folder for that day within its retention. Index 31 is never set.
     */
    private byte[] dayBucketMonthFlags; // 当月 3 天桶覆盖日/Current month 3-day bucket coverage days
    private byte[] weekBucketMonthFlags; // 当月 7 天桶覆盖日/Current month week bucket coverage days
    private byte[] monthBucketMonthFlags; // 当月 月桶覆盖日/Current month bucket coverage days
    private byte[] monthRecordFlags; // 当月综合记录标识/Current month consolidated flags

    private byte[] preDayBucketMonthFlags; // 上月 3 天桶覆盖日/Previous month 3-day bucket coverage days
    private byte[] preWeekBucketMonthFlags; // 上月 7 天桶覆盖日/Previous month week bucket coverage days
    private byte[] preMonthBucketMonthFlags; // 上月 月桶覆盖日/Previous month bucket coverage days
    private byte[] preMonthRecordFlags; // 上月综合记录标识/Previous month consolidated flags

    // 当前日切换 / Day change
    private boolean dayChanged = false; // 日期是否切换/Whether the day has changed
    /**
     * These hold the last downloaded playlists. getCloudList resets them to "" and onItemReady
     * receives all six together.
     */
    private String morningDayM3u8 = ""; // 上午 M3U8（天级）/Morning day M3U8
    private String afternoonDayM3u8 = ""; // 下午 M3U8（天级）/Afternoon day M3U8
    private String morningWeekM3u8 = ""; // 上午 M3U8（周级）/Morning week M3U8
    private String afternoonWeekM3u8 = ""; // 下午 M3U8（周级）/Afternoon week M3U8
    private String morningMonthM3u8 = ""; // 上午 M3U8（月级）/Morning month M3U8
    private String afternoonMonthM3u8 = ""; // 下午 M3U8（月级）/Afternoon month M3U8

    // 时间跟踪和归档计数 / Time tracking and archive counters
    private int currentDay = 0; // 当前天 / Current day
    private int currentMonth = 0; // 当前月 / Current month
    private int currentYear = 0; // 当前年 / Current year
    private int requestedDay = 0; // 请求的天 / Requested day
    private int requestedMonth = 0; // 请求的月 / Requested month
    private int requestedYear = 0; // 请求的年 / Requested year
    /**
     * This is the month before requestedMonth: month 1 gives month 12 of year - 1. Downloads,
     * copies and cache keys for previous-month days all read these shared fields.
     */
    private int listMonth = 0; // 上月列表的月 / Month for previous month listing
    private int listYear = 0; // 上月列表的年 / Year for previous month listing
    /**
     * There are 32 slots so that index day - 1 covers days 1..31. Each count starts at 6 (3
     * buckets times 2 halves), and each finished or skipped half subtracts 1.
     */
    private int[] currentDownloadCounts = new int[32]; // 当月按天待完成的下载数/Per-day pending downloads for the current month
    private int[] preDownloadCounts = new int[32]; // 其他月份按天待完成的下载数/Per-day pending downloads for other months
    private int[] currentArchiveCounts = new int[32]; // 当月按天待完成的归档复制数/Per-day pending archive copies for the current month
    private int[] preArchiveCounts = new int[32]; // 上月按天待完成的归档复制数/Per-day pending archive copies for the previous month
    private int listMonthDays = 0; // 上月天数/Days in previous month

    // 客户端 / Clients
    private OSSClient ossClient = null; // 针对当前月的 OSS 客户端/OSS client for current month
    private OSSClient preOssClient = null; // 针对上一个月的 OSS 客户端/OSS client for previous month
    /**
     * There are 31 clients per list, indexed day - 1. Hour 0 work uses clientsHour0 and hour 12
     * work uses clientsHour12. Items come back as Object and must be cast.
     */
    private ArrayList clientsHour0 = new ArrayList(); // 00 小时的归档客户端/Clients for the 00:00 archive
    private ArrayList clientsHour12 = new ArrayList(); // 12 小时的归档客户端/Clients for the 12:00 archive
    /**
     * A cached pool, created in setup. Listings and copies run on it, and submissions are skipped
     * once it has terminated.
     */
    public ExecutorService executor = null; // 轻量后台线程池/Light background thread pool

    // 每分钟触发：凭据有效且仍为同一天时，归档当天当前半天的记录 / Per-minute timer: while credentials are valid and the day is unchanged, archives today's current half-day
    public Runnable refreshTimer = new Runnable() {
        @Override
        public void run() {
            Log.i("aliyunOssUtil", "refreshTimerMethod start");
            // Both fields are checked again after the sleep, so clearing either one stops the loop
            // before another round.
            while ((context != null) && (refreshTimer != null)) {
                try {
                    // Rounds are one minute apart. An interrupt is only printed, and the loop goes
                    // on.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (context == null) {
                    Log.i("aliyunOssUtil", "refreshTimerMethod 退出");
                    break;
                }
                if (refreshTimer == null) {
                    Log.i("aliyunOssUtil", "refreshTimerMethod 退出");
                    break;
                }

                if (accessKeyId != null && accessKeySecret != null && securityToken != null && bucketNames != null) {
                    Log.i("aliyunOssUtil", "refreshTimerMethod start archive:" + deviceId);

                    // AppPrefs.expireTime is compared against epoch seconds. When the token has
                    // expired, or the day differs from the one recorded by setup, the round is
                    // skipped, and the next minute is tried again.
                    if ((System.currentTimeMillis() / 1000 > AppPrefs.expireTime) || (currentDay != DateUtils.getDayOfMonth(DateUtils.today()))) {
                        Log.i("aliyunOssUtil", "refreshTimerMethod wait refresh valid_time");
                        continue;
                    }

                    int currentHour = DateUtils.currentHour();

                    // This is set before any copy is queued. While it is true, each successful copy
                    // for today marks today in monthRecordFlags. copyArchiveHour clears it once
                    // today's archive counter reaches 0.
                    monthRefreshing = true;

                    // The copies queued here take the same lock for their decrements, so none is
                    // lost and the last one always comes from a finished copy.
                    synchronized (CloudArchiveManager.this) {
                        if (currentDay == DateUtils.getDayOfMonth(DateUtils.today())) {
                            // The per-day budget is 6, from 3 buckets times 2 half-days. Each used
                            // bucket copies one half and subtracts 1 for the half it skips, and each
                            // unused bucket subtracts 2. With all three buckets the count is 6 - 3 = 3
                            // after this block, and the three asynchronous copies bring it to 0.
                            currentArchiveCounts[currentDay - 1] = 6;// 归档当天当前半天 / Archive the current half-day of today
                            if (bucketNames.contains("democam-store-3day-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-3day-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-3day-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }
                            if (bucketNames.contains("democam-store-seven-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-seven-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-seven-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }
                            if (bucketNames.contains("democam-store-month-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-month-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-month-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }
                        } else {
                            currentYear = DateUtils.getYear(DateUtils.today());
                            currentMonth = DateUtils.getMonth(DateUtils.today());
                            currentDay = DateUtils.getDayOfMonth(DateUtils.today());
                            currentArchiveCounts[currentDay - 1] = 6;// 日期已变：更新日期后归档新一天的当前半天 / Day changed: update the date, then archive the current half-day of the new day

                            if (bucketNames.contains("democam-store-3day-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-3day-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-3day-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }

                            if (bucketNames.contains("democam-store-seven-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-seven-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-seven-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }

                            if (bucketNames.contains("democam-store-month-bucket")) {
                                if (currentHour < 12) {
                                    copyArchiveHour(currentDay, 0, "democam-store-month-bucket");
                                } else {
                                    copyArchiveHour(currentDay, 12, "democam-store-month-bucket");
                                }
                                currentArchiveCounts[currentDay - 1]--;
                            } else {
                                currentArchiveCounts[currentDay - 1] = currentArchiveCounts[currentDay - 1] - 2;
                            }
                        }
                    }
                } else {
                    Log.i("aliyunOssUtil", "refreshTimerMethod error :not initobs--did" + deviceId);
                    continue;
                }
            }
        }
    };

    // 中文：遍历当月有记录的天：无缓存且未在归档（或当天尚未归档）时归档该天；开启 debugMode 时删除该天已缓存的 m3u8。
    // English: Walks the recorded days of the current month: archives a day that has no cache and no pending copies (or today when not yet archived); with debugMode on, deletes that day's cached m3u8 entries.
    /**
     * Archives or cleans the cached playlists of the recorded days of the current month, from the current day down to day 1.
     * Runs only if at least one day is flagged. Exceptions of a day are caught and the day is skipped without logging.
     */
    private void archiveRecordList() {
        Log.i("aliyunOssUtil", "arvchivecloudreordlist start");
        for (byte flag : monthRecordFlags) {  // 仅当至少一天有记录时执行一次 / Runs once if any day is flagged
            if (flag != 1) continue;

            // The hour is read once, so every day in this pass uses the same half-day decision.
            int currentHour = DateUtils.currentHour();
            ArrayList keyList = new ArrayList();  // 待删除的缓存键 / Cache keys to delete
            // Only today and earlier days are visited; days after today are never archived here.
            for (int i = currentDay; i > 0; i--) {  // 从当天开始倒序循环 / Loop from the current day downwards
                try {
                    // The cache key has the form code_tag_device_year_MM_DD_half. The codes are
                    // 03, 07 and 30 for the 3-day, seven-day and month bucket, and the half is 00
                    // or 12. For example, month 5, day 7, afternoon gives
                    // 03_<tag>_<dev>_<Y>_05_07_12. The key uses the requested year and month, not
                    // the current ones.
                    String tag03_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                    String tag03_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                    String tag07_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                    String tag07_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                    String tag30_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                    String tag30_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));

                    // 无缓存且无待完成复制，或当天尚未归档 / No cache and no pending copies, or today not archived yet
                    if ((currentArchiveCounts[i - 1] == 0) && (monthRecordFlags[i - 1] == 1) && (tag03_00.isEmpty()) && (tag03_12.isEmpty()) && (tag07_00.isEmpty()) && (tag07_12.isEmpty()) && (tag30_00.isEmpty()) && (tag30_12.isEmpty()) || ((currentArchiveCounts[i - 1] == 0) && (i == currentDay) && (monthRecordFlags[i - 1] == 1) && !skipCurrentDay)) {
                        archiveDay(i, currentHour); // 归档该天 / Archive this day
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--archivecloudreordlistwithday:" + i);
                        continue;
                    }

                    // 开启 debugMode 时收集已缓存的键以便删除 / With debugMode on, collect cached keys for deletion
                    if (AppPrefs.debugMode && (monthRecordFlags[i - 1] == 1)) {
                        if (tag03_00.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                        if (tag03_12.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                        if (tag07_00.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                        if (tag07_12.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                        if (tag30_00.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                        if (tag30_12.length() > 0) {
                            keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, i));
                        }
                    }
                } catch (Exception e2) {
                    continue;  // 跳过错误，但不记录 / Skip on error, but don't log
                }
            }
            if (keyList.size() > 0) {
                Log.i("aliyunOssUtil", "deleteallcloudcacheForString start");
                CommUtils.removePrefs(context, keyList);
                Log.i("aliyunOssUtil", "deleteallcloudcacheForString end");
            }
            // The break makes the outer loop a single pass that runs only when some flag is 1.
            // monthRecordFlags must be non-null here; parseMonthFlags sets it before calling.
            break;  // 中断月标志循环 / Break outer flag loop
        }
    }

    // 十六进制字符串构建实用方法 / Method for building hex strings from bytes
    // 中文：将字节数组逐字节转换为十六进制（不补零）。输入为 null 或空时返回 null。
    // English: Converts a byte array to hex byte by byte (without zero padding). Returns null if the input is null or empty.
    /**
     * Converts a byte array to a hexadecimal string, used for logging flags.
     *
     * @param bytes The byte array to convert.
     * @return The hex string representation, or null for null or empty input.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        // Both null and empty input give null, which the log lines print as "null".
        if (bytes == null || bytes.length <= 0) {  // 检查无效或空数组 / Check for null or empty array
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int buf = bytes[i];
            // Masking with 0xFF keeps negative bytes from printing with sign extension, so -1
            // gives "ff" rather than "ffffffff". There is no zero padding, so the bytes 1, 0, 1
            // give "101".
            sb.append(Integer.toHexString(buf & 0xFF));  // 添加字节的十六进制数字（例如，0x1F -> "1f"） / Append hex digits for the byte (e.g., 0x1F -> "1f")
        }
        return sb.toString();
    }

    // 标识未就绪时，并行列出三个桶的月目录以生成记录标识 / If flags are not ready, lists the month folders of the three buckets in parallel to build record flags
    private void queryMonthFlags(final String deviceIdP, final int yearP, final int monthP) {
        Log.i("aliyunOssUtil", "getCloudMonthFlag start");
        // When the flags are ready, nothing is queued. setCredentials clears the flag after a day
        // change to force a new listing.
        if (!monthFlagsReady) {
            pendingMonthLists = 3;  // 为当月设置待处理（3 次调用） / Set pending for current month (3 calls)
            // The previous-month count is reset here too, because each of the three listing tasks
            // also lists the previous month.
            pendingPreMonthLists = 3;  // 为上月设置待处理（3 次调用） / Set pending for previous month (3 calls)

            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listBucketPrefixes(deviceIdP, "democam-store-3day-bucket", yearP, monthP);
                        return 0;
                    }
                });
            }
            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listBucketPrefixes(deviceIdP, "democam-store-seven-bucket", yearP, monthP);
                        return 0;
                    }
                });
            }
            if (!executor.isTerminated()) {
                executor.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        listBucketPrefixes(deviceIdP, "democam-store-month-bucket", yearP, monthP);
                        return 0;
                    }
                });
            }
        }
    }

    // 中文：列出桶中设备/标识/年月前缀下的天目录，解析当月标识；随后以相同方式列出上月。失败时清除相应的就绪标志。
    // English: Lists the day folders under the device/tag/yyyyMM prefix of a bucket and parses the current month flags, then does the same for the previous month. Clears the matching ready flag on failure.
    /**
     * Lists the day folders of a bucket for the given month and for the month before the requested one,
     * and hands the results to parseMonthFlags and parsePreMonthFlags.
     * On exception, logs the error and sets monthFlagsReady to false.
     *
     * @param deviceId The device ID for the listing prefix.
     * @param bucketNames The bucket name to list from.
     * @param year The year for the listing prefix.
     * @param month The month for the listing prefix.
     */
    private void listBucketPrefixes(String deviceId, String bucketNames, int year, int month) {
        try {
            ListObjectsRequest listObjects = new ListObjectsRequest(bucketNames);
            listObjects.setDelimiter("/");  // 设置分隔符以分组前缀（模拟目录） / Set delimiter to group prefixes (simulates directories)
            // The prefix is device/tag/yyyyMM/: year Y, month 3 gives <dev>/<tag>/Y03/. With "/"
            // as delimiter, the result's common prefixes are the day folders, such as
            // <dev>/<tag>/Y03/07/.
            String strbucketprefix = String.format("%s/%s/%d%02d/", deviceId, AppPrefs.lastRequestTag, year, month);
            listObjects.setPrefix(strbucketprefix);

            ListObjectsResult result = ossClient.listObjects(listObjects);
            if (result.getStatusCode() == 200) {
                parseMonthFlags(listObjects, result, strbucketprefix);  // 成功时进行标识解析 / Parse flags on success

                // The previous month is taken from requestedMonth and requestedYear, not from the
                // year and month parameters.
                if (requestedMonth == 1) {
                    listMonth = 12;
                    listYear = requestedYear - 1;
                } else {
                    listMonth = requestedMonth - 1;
                    listYear = requestedYear;
                }

                // The day count is taken from the first day of that month.
                listMonthDays = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", listYear, listMonth, 1));  // 上月天数 / Days in previous month

                ListObjectsRequest preListObjects = new ListObjectsRequest(bucketNames);
                preListObjects.setDelimiter("/");
                strbucketprefix = String.format("%s/%s/%d%02d/", deviceId, AppPrefs.lastRequestTag, listYear, listMonth);  // 上月前缀 / Prefix for previous month
                preListObjects.setPrefix(strbucketprefix);
                // The previous month is listed only after the current month's listing returned
                // 200.
                ListObjectsResult preresult = preOssClient.listObjects(preListObjects);  // 使用上月客户端列出对象 / List objects using previous month client
                if (preresult.getStatusCode() == 200) {
                    parsePreMonthFlags(preListObjects, preresult, strbucketprefix); // 解析上月标识 / Parse previous month flags
                } else {
                    Log.i("aliyunOssUtil", "preresult" + ".getStatusCode():" + preresult.getStatusCode());
                    preMonthFlagsReady = false;  // 失败时禁用 / Disable on failure
                }
            } else {
                Log.i("aliyunOssUtil", "result" + ".getStatusCode():" + result.getStatusCode());
                // Clearing the flag lets a later queryMonthFlags list again. pendingMonthLists is
                // not decremented, so this round never combines.
                monthFlagsReady = false;  // 失败时禁用 / Disable on failure
            }
        } catch (Exception e) {
            Log.i("aliyunOssUtil", "ListObjectsRequest" + " Exception:" + e.toString());
            monthFlagsReady = false;
        }
    }

    // 下载天模式上午 M3U8 并更新缓存 / Download the morning M3U8 of the day bucket and update the cache
    // 中文：下载指定天的上午 M3U8，若缺少 ENDLIST 则追加并上传。更新全局字符串和缓存（非今天时），减少计数器，并检查通知。异常时同样减少计数器并检查通知。
    // English: Downloads the morning M3U8 of a day, appends ENDLIST and uploads it if missing. Updates the global string and the cache (unless it is today), decrements the counter and checks notification. Exceptions also decrement and check.
    /**
     * Downloads and processes the morning M3U8 file for a specific day in the 3-day bucket.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (3-day bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadDayMorningM3u8(final int day, final String strbucket, final String bucketNames, OSSClient ossClient, boolean isPreMonth) {  // 下载上午 M3U8 / Download morning M3U8
        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8 / Create download request for the m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--day上午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();  // 获取输入流以读取内容 / Get input stream for reading content
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];  // 读取缓冲区 / Read buffer
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {  // 读取循环 / Read loop
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--day上午 下载m3u8 getObject end day:" + day + "length:" + out.size());

                    boolean refresh = false;
                    // For today's playlist the prefs cache is never written, so later requests for
                    // today always download it again.
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");  // 转换为字符串 / Convert to string

                    // A playlist that already has the end tag is used as is, with no upload.
                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {  // 如果 M3U8 已有终止符 / If the M3U8 already has the terminator
                        morningDayM3u8 = m3u8datastr;  // 存储 m3u8 / Store the m3u8
                        // The cache key uses the requested year and month.
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);  // 更新偏好（持久缓存） / Update preference (persistent cache)
                        if (isPreMonth) {
                            // Every path out of this method (already terminated, null result, null
                            // stream, exception) releases exactly one slot of the day's download
                            // budget. This is what lets the counter reach 0 and the listener fire.
                            preDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪） / Decrement counter (progress tracking)
                        } else {
                            currentDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪） / Decrement counter (progress tracking)
                        }
                        notifyListenerIfReady(day);  // 检查完成 / Check completion
                        inputStream.close();
                        return;
                    }

                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--day上午 上传m3u8 end day:" + day + "length:" + out.size());
                    // The end tag is appended after the existing bytes, on a line of its own.
                    out.write(StorageProxy.endListTag(m3u8datastr));  // 追加终止符到 m3u8 / Append the terminator to the m3u8
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());  // 使用修改内容创建上传请求 / Create upload request with modified content

                    ObjectMetadata objectMetadata = new ObjectMetadata();  // 设置内容类型（元数据：M3U8） / Set content type (metadata: M3U8)
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);

                    // The upload overwrites the same key. The next download of this object then
                    // finds the end tag and takes the path above.
                    PutObjectResult res = ossClient.putObject(put);  // 执行上传（存储写入） / Perform upload (storage write)
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--day上午 上传m3u8 end day:" + day + "length:" + out.size());
                        morningDayM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8 / Store modified m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), morningDayM3u8);  // 更新偏好 / Update preference
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 成功时调整计数器 / Adjust counter on success
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成 / Check completion
                    } else {
                        // A failed upload also releases its slot, so the listener still fires.
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }

                    out.close();
                    inputStream.close();  // 关闭资源（资源清理） / Close resources (cleanup)
                } else {
                    // A missing content stream counts as a finished download, so that the day's
                    // counter can still reach 0.
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // 空时调整计数器 / Adjust counter on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);  // 检查完成 / Check completion
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // Adjust counter on null
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            // A failed download also releases its slot. The listener may then receive "" for this
            // playlist.
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // Adjust counter on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
            e.printStackTrace();
        }
    }

    // 类似于 downloadDayMorningM3u8 方法，下载日模式下午M3U8
    /**
     * Downloads and processes the afternoon M3U8 file for a specific day in the 3-day bucket.
     * Works like downloadDayMorningM3u8.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (3-day bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadDayAfternoonM3u8(final int day, final String strbucket, final String bucketNames, final OSSClient ossClient, boolean isPreMonth) {
        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8 / Create download request for the m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--day下午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();  // 获取输入流以读取内容 / Get input stream for reading content
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];  // 读取缓冲区 / Read buffer
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {  // 读取循环 / Read loop
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--day下午 下载m3u8 getObject end day:" + day + "length:" + out.size());
                    boolean refresh = false;
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");  // 转换为字符串 / Convert to string
                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {  // 如果 M3U8 已有终止符 / If the M3U8 already has the terminator
                        afternoonDayM3u8 = m3u8datastr;  // 存储 m3u8 / Store the m3u8
                        // This is the same key as the morning one, but with half "12" for the
                        // afternoon.
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);  // 更新偏好（持久缓存） / Update preference (persistent cache)
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪） / Decrement counter (progress tracking)
                        } else {
                            currentDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪） / Decrement counter (progress tracking)
                        }
                        notifyListenerIfReady(day);  // 检查完成 / Check completion
                        inputStream.close();
                        return;
                    }
                    out.write(StorageProxy.endListTag(m3u8datastr));  // 追加终止符到 m3u8 / Append the terminator to the m3u8
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());  // 使用修改内容创建上传请求 / Create upload request with modified content

                    ObjectMetadata objectMetadata = new ObjectMetadata();  // 设置内容类型（元数据：M3U8） / Set content type (metadata: M3U8)
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);

                    PutObjectResult res = ossClient.putObject(put);  // 执行上传（存储写入） / Perform upload (storage write)
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--day下午 上传m3u8 end day:" + day + "length:" + out.size());
                        afternoonDayM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8 / Store modified m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), afternoonDayM3u8);  // 更新偏好 / Update preference
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 成功时调整计数器 / Adjust counter on success
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成 / Check completion
                    } else {
                        // A failed upload also releases its slot, so the listener still fires.
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }
                    out.close();
                    inputStream.close();  // 关闭资源（资源清理） / Close resources (cleanup)
                } else {
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // 空时调整计数器 / Adjust counter on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);  // 检查完成 / Check completion
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // Adjust counter on null
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // Adjust counter on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
        }
    }

    // 类似于前面，下载月模式上午M3U8
    /**
     * Downloads and processes the morning M3U8 file for a specific day in the month bucket.
     * Works like downloadDayMorningM3u8.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (month bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadMonthMorningM3u8(final int day, final String strbucket, final String bucketNames, OSSClient ossClient, boolean isPreMonth) {
        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--month上午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--month上午 下载m3u8 getObject end day:" + day + "length:" + out.size());
                    boolean refresh = false;
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");

                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {
                        morningMonthM3u8 = m3u8datastr;  // 存储 m3u8
                        // Month-bucket playlists are cached under code "30", morning half "00".
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪）
                        } else {
                            currentDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪）
                        }
                        notifyListenerIfReady(day);  // 检查完成
                        inputStream.close();
                        return;
                    }

                    out.write(StorageProxy.endListTag(m3u8datastr));
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());

                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);  // 设置内容类型（元数据：M3U8）

                    PutObjectResult res = ossClient.putObject(put);
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--month上午 上传m3u8 end day:" + day + "length:" + out.size());
                        morningMonthM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), morningMonthM3u8);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                    } else {
                        // A failed upload also releases its slot, so the listener still fires.
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }

                    out.close();
                    inputStream.close();
                } else {
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // Adjust counter on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // 空时调整计数器
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // 调整计数器 on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
        }
    }

    // 类似于前面，下载月模式下午M3U8
    /**
     * Downloads and processes the afternoon M3U8 file for a specific day in the month bucket.
     * Works like downloadDayMorningM3u8, but also decrements the counter when the upload fails.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (month bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadMonthAfternoonM3u8(final int day, final String strbucket, final String bucketNames, final OSSClient ossClient, boolean isPreMonth) {

        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--month下午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--month下午 下载m3u8 getObject end day:" + day + "length:" + out.size());
                    boolean refresh = false;
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");

                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {  // 如果 M3U8 已有终止符
                        afternoonMonthM3u8 = m3u8datastr;  // 存储 m3u8
                        // Month-bucket afternoon key: code "30", half "12".
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪）
                        } else {
                            currentDownloadCounts[day - 1] -= 1;  // 计数器（进度跟踪）
                        }
                        notifyListenerIfReady(day);  // 检查完成
                        inputStream.close();
                        return;
                    }

                    out.write(StorageProxy.endListTag(m3u8datastr));
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());

                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);  // 设置内容类型（元数据：M3U8）

                    PutObjectResult res = ossClient.putObject(put);
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--month下午 上传m3u8 end day:" + day + "length:" + out.size());
                        afternoonMonthM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), afternoonMonthM3u8);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 成功时调整计数器
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                    } else {
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 调整计数器 on failure
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }

                    out.close();
                    inputStream.close();
                } else {
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // 调整计数器 on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // 空时调整计数器
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // 调整计数器 on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
        }
    }

    // 类似于前面，下载周模式上午M3U8
    /**
     * Downloads and processes the morning M3U8 file for a specific day in the seven-day bucket.
     * Works like downloadDayMorningM3u8 and also logs the downloaded playlist.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (seven-day bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadWeekMorningM3u8(final int day, final String strbucket, final String bucketNames, OSSClient ossClient, boolean isPreMonth) {
        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--week上午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--week上午 下载m3u8 getObject end day:" + day + "length:" + out.size());

                    boolean refresh = false;
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");
                    // The whole downloaded playlist is logged here.
                    Log.i("aliyunOssUtil", "m3u8datastr:" + m3u8datastr);

                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {
                        morningWeekM3u8 = m3u8datastr;  // 存储 m3u8
                        // Seven-day-bucket playlists are cached under code "07", morning half
                        // "00".
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1  /* 计数器（进度跟踪） */;
                        } else {
                            currentDownloadCounts[day - 1] -= 1  /* 计数器（进度跟踪） */;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                        inputStream.close();
                        return;
                    }

                    out.write(StorageProxy.endListTag(m3u8datastr));
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());

                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);  // 设置内容类型（元数据：M3U8）

                    PutObjectResult res = ossClient.putObject(put);
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--week上午 上传m3u8 end day:" + day + "length:" + out.size());
                        morningWeekM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), morningWeekM3u8);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 成功时调整计数器
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                    } else {
                        // A failed upload also releases its slot, so the listener still fires.
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }

                    out.close();
                    inputStream.close();
                } else {
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // 调整计数器 on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // 空时调整计数器
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // 调整计数器 on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
            e.printStackTrace();
        }
    }

    // 类似于前面，下载周模式下午M3U8
    /**
     * Downloads and processes the afternoon M3U8 file for a specific day in the seven-day bucket.
     * Works like downloadDayMorningM3u8.
     *
     * @param day The day to download the M3U8 for.
     * @param strbucket The object key in the bucket.
     * @param bucketNames The bucket name (seven-day bucket).
     * @param ossClient The OSS client used for the requests.
     * @param isPreMonth Whether the requested month is not the current month.
     */
    private void downloadWeekAfternoonM3u8(final int day, final String strbucket, final String bucketNames, final OSSClient ossClient, boolean isPreMonth) {
        GetObjectRequest get = new GetObjectRequest(bucketNames, strbucket);  // 创建下载请求以下载 m3u8
        Log.i("aliyunOssUtil", "dev:" + deviceId + "--week下午 下载m3u8 getObject start day:" + day);
        try {
            GetObjectResult getObjectResult = ossClient.getObject(get);
            if (getObjectResult != null) {
                InputStream inputStream = getObjectResult.getObjectContent();
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int len;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    Log.i("aliyunOssUtil", "dev:" + deviceId + "--week下午 下载m3u8 getObject end day:" + day + "length:" + out.size());
                    boolean refresh = false;
                    if((currentYear==requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==day))refresh = true;

                    String m3u8datastr = out.toString("UTF-8");

                    if (m3u8datastr.contains("#EXT-X-ENDLIST")) {  // 如果 M3U8 已有终止符
                        afternoonWeekM3u8 = m3u8datastr;  // 存储 m3u8
                        // Seven-day-bucket afternoon key: code "07", half "12".
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), m3u8datastr);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1  /* 计数器（进度跟踪） */;
                        } else {
                            currentDownloadCounts[day - 1] -= 1  /* 计数器（进度跟踪） */;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                        inputStream.close();
                        return;
                    }

                    out.write(StorageProxy.endListTag(m3u8datastr));
                    PutObjectRequest put = new PutObjectRequest(bucketNames, strbucket, out.toByteArray());

                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    put.setMetadata(objectMetadata);  // 设置内容类型（元数据：M3U8）

                    PutObjectResult res = ossClient.putObject(put);
                    if (res.getStatusCode() == 200) {
                        Log.i("aliyunOssUtil", "dev:" + deviceId + "--week下午 上传m3u8 end day:" + day + "length:" + out.size());
                        afternoonWeekM3u8 = out.toString("UTF-8");  // 存储修改后的 m3u8
                        if(!refresh)AppPrefs.putString(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day), afternoonWeekM3u8);
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;  // 成功时调整计数器
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);  // 检查完成
                    } else {
                        // A failed upload also releases its slot, so the listener still fires.
                        if (isPreMonth) {
                            preDownloadCounts[day - 1] -= 1;
                        } else {
                            currentDownloadCounts[day - 1] -= 1;
                        }
                        notifyListenerIfReady(day);
                    }

                    out.close();
                    inputStream.close();
                } else {
                    if (isPreMonth) {
                        preDownloadCounts[day - 1] -= 1;  // 调整计数器 on null
                    } else {
                        currentDownloadCounts[day - 1] -= 1;
                    }
                    notifyListenerIfReady(day);
                }
            } else {
                if (isPreMonth) {
                    preDownloadCounts[day - 1] -= 1;  // 空时调整计数器
                } else {
                    currentDownloadCounts[day - 1] -= 1;
                }
                notifyListenerIfReady(day);
            }
        } catch (Exception e) {
            if (isPreMonth) {
                preDownloadCounts[day - 1] -= 1;  // 调整计数器 on error
            } else {
                currentDownloadCounts[day - 1] -= 1;
            }
            notifyListenerIfReady(day);
        }
    }

    // 空标识数组生成器的实用功能
    /**
     * Generates an empty byte array of 32 bytes for flags when none are available.
     *
     * @param days The number of days (though not used; always returns 32).
     * @return A byte array of size 32.
     */
    private byte[] emptyFlags(int days) {
        // The days argument is ignored: every call returns a new all-zero array of 32 bytes,
        // meaning no day is recorded.
        return new byte[32];
    }

    /**
     * All 64 clients share one credential provider and configuration: 15-second connect and socket
     * timeouts, and at most 5 concurrent requests each.
     */
    private void initOss(String accessKeyId, String accessKeySecret, String securityToken) {
        Log.i("aliyunOssUtil", "initOBS start");
        ClientConfiguration conf = new ClientConfiguration();  // 创建客户端配置（设置参数） / Create client configuration (set parameters)
        conf.setConnectionTimeout(15 * 1000);  // 连接超时（15 秒） / Connection timeout (15 seconds)
        conf.setSocketTimeout(15 * 1000);  // 套接字超时（15 秒） / Socket timeout (15 seconds)
        conf.setMaxConcurrentRequest(5);  // 最大并发请求（5） / Max concurrent requests (5)

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);  // 创建凭据提供者（使用 STS 令牌） / Create credential provider (use STS token)
        ossClient = new OSSClient(context, endpoint, credentialProvider, conf);  // 初始化当前月份客户端 / Initialize current month client
        preOssClient = new OSSClient(context, endpoint, credentialProvider, conf);  // 初始化上一个月份客户端 / Initialize previous month client

        // 31 clients per hour cover days 1..31 at index day - 1. setCredentials walks these same
        // 31 slots.
        for (int i = 0; i < 31; i++) {  // 循环最多 31 天 / Loop up to 31 days
            OSSClient ossClient0 = new OSSClient(context, endpoint, credentialProvider, conf);
            clientsHour0.add(ossClient0);  // 添加每天 00 小时客户端 / Add client for 00 hour of each day
            OSSClient ossClient12 = new OSSClient(context, endpoint, credentialProvider, conf);
            clientsHour12.add(ossClient12);  // 添加每天 12 小时客户端 / Add client for 12 hour of each day
        }

        // This uses the date recorded by setup and the deviceId that setCredentials assigns before
        // calling here.
        queryMonthFlags(deviceId, currentYear, currentMonth);  // 触发当月标识查询 / Trigger current month flag query
    }

    // 同步解析月标志，从结果生成字节数组 / Synchronous parsing for month flags, generating byte array from results
    // 中文：解析列出结果，按桶的保留天数（3 天桶 4 天内、7 天桶 8 天内、月桶整月）标记日期。三个列表都返回后合并标志，通知监听并开始归档。
    // English: Parses list results and marks days within the retention of the bucket (within 4 days for the 3-day bucket, 8 for the seven-day bucket, the whole month for the month bucket). After all three lists, combines the flags, notifies the listener and starts archiving.
    /**
     * Synchronously parses the month flags from the OSS list result for a given prefix and bucket, marking days with archives.
     * Upon completion of all lists, combines flags from the three buckets into monthRecordFlags, notifies listener, and starts archiveRecordList.
     *
     * @param listObjects The list objects request (to extract bucket name).
     * @param result The list objects result to parse.
     * @param strbucketprefix The prefix string to remove from keys.
     */
    private synchronized void parseMonthFlags(ListObjectsRequest listObjects, ListObjectsResult result, String strbucketprefix) {
        // daysinmonth is the length of today's month, which is also the month that was listed when
        // nothing else has been requested.
        int daysinmonth = DateUtils.getDaysInMonth(DateUtils.today());
        byte[] recordflag = new byte[32];

        int dayCutoff;
        if (listObjects.getBucketName().equals("democam-store-3day-bucket")) {
            dayCutoff = 4;
        } else if (listObjects.getBucketName().equals("democam-store-seven-bucket")) {
            dayCutoff = 8;
        } else if (listObjects.getBucketName().equals("democam-store-month-bucket")) {
            dayCutoff = daysinmonth + 1;
        } else dayCutoff = 0;
        for (String path : result.getCommonPrefixes()) {  // 遍历返回的天目录 / Loop over the returned day folders
            if (path != null) {
                String day = "";
                day = path.replace(strbucketprefix, "");  // 移除前缀以获取天字符串 / Remove prefix to get the day string
                day = day.replace("/", "");  // 移除斜杠以获取天号 / Remove slash to get day number
                // A folder name that is not a number throws NumberFormatException here.
                // listBucketPrefixes catches it, clears monthFlagsReady and never decrements
                // pendingMonthLists, so no combine happens in that round.
                int dayInt = Integer.parseInt(day);
                // A day is marked when it lies within 1..daysinmonth and currentDay - day is below
                // the bucket's cutoff. With currentDay 10, the 3-day bucket marks 7..10, the
                // seven-day bucket marks 3..10, and the month bucket marks every day. Days after
                // today give a negative difference, so they also pass.
                if ((dayInt > 0) && (dayInt <= daysinmonth) && ((currentDay - dayInt) < dayCutoff)) {
                    recordflag[dayInt - 1] = 1;  // 设置标志 / Set flag
                }
            }
        }

        if (listObjects.getBucketName().equals("democam-store-3day-bucket")) {
            dayBucketMonthFlags = recordflag;  // 3 天桶标志 / 3-day bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "-- daybucketmonthrecordflag:" + bytesToHex(dayBucketMonthFlags));  // 日志 3 天标志 / Log for 3-day flags
        } else if (listObjects.getBucketName().equals("democam-store-seven-bucket")) {
            weekBucketMonthFlags = recordflag;  // 7 天桶标志 / Week bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "--weekbucketmonthrecordflag:" + bytesToHex(weekBucketMonthFlags));  // 日志 7 天标志 / Log for 7-day flags
        } else if (listObjects.getBucketName().contains("democam-store-month-bucket")) {
            monthBucketMonthFlags = recordflag;     // 月桶标志 / Month bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "--monthbucketmonthrecordflag:" + bytesToHex(monthBucketMonthFlags));  // Log for monthly flags
        }


        // The method is synchronized so that the three pool threads decrement the counter and run
        // the combine one at a time. The combine needs all three bucket arrays, and each call sets
        // its array before this decrement.
        pendingMonthLists = pendingMonthLists - 1;  // decrement pending counter (3 times)
        if (pendingMonthLists == 0) {  // only after all 3 listings do we have all 3 buckets. Doesn't matter order
            // monthRecordFlags becomes the very array held in dayBucketMonthFlags, so the OR below
            // writes back into the 3-day flags. This works only because index i of the 3-day array
            // is read before it is overwritten. Callers that later receive monthRecordFlags hold
            // that same live array.
            monthRecordFlags = dayBucketMonthFlags;  // use day flags as base

            for (int i = 0; i < daysinmonth; i++) {  // loop through all days of month
                int combined = 0;
                if ((dayBucketMonthFlags[i] == 1) || (weekBucketMonthFlags[i] == 1) || (monthBucketMonthFlags[i] == 1)) {
                    combined = 1;  // OR the flags: if any bucket has it, combined = 1
                }
                monthRecordFlags[i] = (byte) combined;
            }

            // The flag is set before the listener and archiving run, so getMonthRecordFlag already
            // returns the combined flags.
            monthFlagsReady = true;  // flags ready
            if (listener != null) {
                listener.onBytesReady(monthRecordFlags);  // notify with final flags
            }
            Log.i("aliyunOssUtil", "dev:" + deviceId + "--monthrecordflag:" + bytesToHex(monthRecordFlags));  // log final flags
            // Archiving starts on the pool thread that finished the last listing.
            archiveRecordList();  // archive after flags ready
        } else {
            Log.i("aliyunOssUtil", "getmonthflagtime" + " error:" + pendingMonthLists);  // log remaining listings
        }
    }

    // helper to archive a previous-month day: submits copies for the buckets in use whose retention still covers the day
    private void preArchiveDay(int day) {
        // This is the same 6-slot budget for a previous-month day. Here both halves are always
        // copied, since the day is over.
        preArchiveCounts[day - 1] = 6;

        if (bucketNames.contains("democam-store-3day-bucket")) {
            // The days back from today are currentDay + listMonthDays - day. For example, with
            // currentDay 2, a 30-day previous month and day 29, that is 3, which is below 4, so
            // the 3-day bucket still gets copies. Day 28 gives 4 and is skipped.
            if ((currentDay + listMonthDays - day) < 4) {
                copyPreArchiveHour(day, 0, "democam-store-3day-bucket");
                copyPreArchiveHour(day, 12, "democam-store-3day-bucket");
            } else {
                preArchiveCounts[day - 1] = preArchiveCounts[day - 1] - 2;
            }
        } else {
            preArchiveCounts[day - 1] = preArchiveCounts[day - 1] - 2;
        }

        if (bucketNames.contains("democam-store-seven-bucket")) {
            if ((currentDay + listMonthDays - day) < 8) {
                copyPreArchiveHour(day, 0, "democam-store-seven-bucket");
                copyPreArchiveHour(day, 12, "democam-store-seven-bucket");
            } else {
                preArchiveCounts[day - 1] = preArchiveCounts[day - 1] - 2;
            }
        } else {
            preArchiveCounts[day - 1] = preArchiveCounts[day - 1] - 2;
        }

        if (bucketNames.contains("democam-store-month-bucket")) {
            copyPreArchiveHour(day, 0, "democam-store-month-bucket");
            copyPreArchiveHour(day, 12, "democam-store-month-bucket");
        } else {
            preArchiveCounts[day - 1] = preArchiveCounts[day - 1] - 2;
        }
    }

    // A copy's share of a day's budget. The lock is the one that parseMonthFlags, parsePreMonthFlags
    // and the timer hold while they set the budget up, so no decrement is lost.
    private synchronized void decrementCount(int[] counts, int day) {
        counts[day - 1]--;
    }

    // helper for previous-month copies: device/tag/yyyyMM/DD/HH/HH0000.m3u8 is copied to PLAYHH0000.m3u8 in the same folder
    private void copyPreArchiveHour(final int day, final int hour, final String strbucket) {
        if (!executor.isTerminated()) {
            executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The paths use listYear and listMonth as they stand when the task runs.
                    // Copies share the per-day clients with current-month work, indexed by day.
                    String playM3u8 = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8", deviceId, AppPrefs.lastRequestTag, listYear, listMonth, day, hour, hour);  // target
                    OSSClient ossClient = (OSSClient) (hour == 0 ? clientsHour0.get(day - 1) : clientsHour12.get(day - 1));  // per-day client
                    CopyObjectRequest copy = new CopyObjectRequest(strbucket, String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8", deviceId, AppPrefs.lastRequestTag, listYear, listMonth, day, hour, hour), strbucket, playM3u8);  // source -> target
                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");
                    copy.setNewObjectMetadata(objectMetadata);
                    try {
                        CopyObjectResult result = ossClient.copyObject(copy);
                        // As for current-month copies, every outcome releases one slot, so
                        // getCloudList's wait for the day can end.
                        if (result.getStatusCode() != 200) {
                            decrementCount(preArchiveCounts, day);
                            Log.i("aliyunOssUtil", "devid:" + deviceId + "--prearchivecloudreordlistwithday error:" + day);
                        } else {
                            Log.i("aliyunOssUtil", "devid:" + deviceId + "--prearchivecloudreordlistwithday resp:" + day);
                            decrementCount(preArchiveCounts, day);
                        }
                    } catch (Exception e) {
                        decrementCount(preArchiveCounts, day);
                        Log.i("aliyunOssUtil", "devid:" + deviceId + "--prearchivecloudreordlistwithday" + " error:" + day);
                    }
                    return 0;
                }
            });
        }
    }

    // 中文：针对上月指定天数范围：有记录、无缓存且无待完成复制的天进行归档；开启 debugMode 时删除已缓存的 m3u8。与 archiveRecordList 类似，但针对上月。
    // English: For a day range of the previous month: archives recorded days without cache and without pending copies; with debugMode on, deletes the cached m3u8 entries. Like archiveRecordList, but for the previous month.
    /**
     * Archives or cleans the cached playlists of the recorded days of the previous month.
     * Runs only if at least one day of the previous month is flagged.
     *
     * @param day The last day of the range.
     * @param daycode The first day of the range.
     */
    private void clearPreArchiveCache(int day, int daycode) {
        for (byte flag : preMonthRecordFlags) {                       // 仅当至少一天有记录时执行一次 / Runs once if any day is flagged
            if (flag != 1) continue;
            ArrayList keyList = new ArrayList();  // 待删除的缓存键 / Cache keys to delete
            for (int i = daycode; i <= day; i++) {
                String tag03_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                String tag03_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                String tag07_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                String tag07_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                String tag30_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                String tag30_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));

                // Unlike archiveRecordList, there is no clause for today here: a day is archived
                // only when it is flagged, has nothing cached and has no copies pending.
                if ((preArchiveCounts[i-1] == 0) && (preMonthRecordFlags[i - 1] == 1) && (tag03_00.length() == 0) && (tag03_12.length() == 0) && (tag07_00.length() == 0) && (tag07_12.length() == 0) && (tag30_00.length() == 0) && (tag30_12.length() == 0)) {
                    preArchiveDay(i);    // 启动异步复制 / Start the asynchronous copies
                }  else {
                    // Cached keys are collected only for days that were not archived in this pass,
                    // and only with debugMode on.
                    if (AppPrefs.debugMode) {
                        if (preMonthRecordFlags[i - 1] == 1) {
                            if (tag03_00.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                            if (tag03_12.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                            if (tag07_00.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                            if (tag07_12.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                            if (tag30_00.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                            if (tag30_12.length() > 0) {
                                keyList.add(String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, listYear, listMonth, i));
                            }
                        }
                    }
                }
            }
            if (keyList.size() > 0) {
                Log.i("aliyunOssUtil", "predeleteallcloudcacheForString start");
                // All collected keys are removed in one call after the loop.
                CommUtils.removePrefsBulk(context, keyList);  // 删除缓存键 / Delete the cache keys
                Log.i("aliyunOssUtil", "predeleteallcloudcacheForString end");
            }
            break;                                            // 中断月标志循环
        }
    }

    private synchronized void parsePreMonthFlags(ListObjectsRequest listObjects, ListObjectsResult result, String strbucketprefix) {
        // This is the length of listMonth, the month that was listed.
        int daysinmonth = DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", listYear, listMonth, 1));  // 上月天数 / Days in the previous month
        byte[] recordflag = new byte[32];

        int dayCutoff;
        if (listObjects.getBucketName().equals("democam-store-3day-bucket")) {
            dayCutoff = 4;
        } else if (listObjects.getBucketName().equals("democam-store-seven-bucket")) {
            dayCutoff = 8;
        } else if (listObjects.getBucketName().equals("democam-store-month-bucket")) {
            // The month bucket marks the previous-month days that still lie within one month of
            // today. For example, with a 30-day previous month and currentDay 5, the cutoff is 26
            // and days 5..30 are marked. The 3-day and seven-day cutoffs keep only the last 4 and
            // 8 days (27..30 and 23..30) regardless of today.
            dayCutoff = daysinmonth + 1 - currentDay;
        } else dayCutoff = 0;
        for (String path : result.getCommonPrefixes()) {  // 遍历返回的天目录，只标记上月末尾 dayCutoff 天 / Loop over the returned day folders, marking only the last dayCutoff days of the previous month
            if (path != null) {
                String month = "";
                month = path.replace(strbucketprefix, "");
                month = month.replace("/", "");
                int monthInt = Integer.parseInt(month);
                if ((monthInt > (daysinmonth - dayCutoff)) && (monthInt <= daysinmonth)) {
                    recordflag[monthInt - 1] = 1;  // 设置标志 / Set flag
                }
            }
        }

        if (listObjects.getBucketName().equals("democam-store-3day-bucket")) {
            preDayBucketMonthFlags = recordflag;  // 3 天桶标志 / 3-day bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "-- predaybucketmonthrecordflag:" + bytesToHex(preDayBucketMonthFlags));  // 日志 3 天标志 / Log for 3-day flags
        } else if (listObjects.getBucketName().equals("democam-store-seven-bucket")) {
            preWeekBucketMonthFlags = recordflag;  // 7 天桶标志 / Week bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "--preweekbucketmonthrecordflag:" + bytesToHex(preWeekBucketMonthFlags));  // 日志 7 天标志 / Log for 7-day flags
        } else if (listObjects.getBucketName().contains("democam-store-month-bucket")) {
            preMonthBucketMonthFlags = recordflag;     // 月桶标志 / Month bucket flags
            Log.i("aliyunOssUtil", "dev:" + deviceId + "--premonthbucketmonthrecordflag:" + bytesToHex(preMonthBucketMonthFlags));  // Log for monthly flags
        }

        pendingPreMonthLists = pendingPreMonthLists - 1;  // decrement pending counter (3 times)
        if (pendingPreMonthLists == 0) {  // only after all 3 listings do we have all 3 buckets. Doesn't matter order
            // Same aliasing as the current month: preMonthRecordFlags is the
            // preDayBucketMonthFlags array itself, and each index is read before it is overwritten
            // by the OR.
            preMonthRecordFlags = preDayBucketMonthFlags;  // use day flags as base

            for (int i = 0; i < daysinmonth; i++) {  // loop through all days of month
                int combined = 0;
                if ((preDayBucketMonthFlags[i] == 1) || (preWeekBucketMonthFlags[i] == 1) || (preMonthBucketMonthFlags[i] == 1)) {
                    combined = 1;  // OR the flags: if any bucket has it, combined = 1
                }
                preMonthRecordFlags[i] = (byte) combined;
            }

            preMonthFlagsReady = true;
            Log.i("aliyunOssUtil", "dev:" + deviceId + "days:" + daysinmonth + "lastday:" + (daysinmonth - dayCutoff) + "--premonthrecordflag:" + bytesToHex(preMonthRecordFlags));  // log final flags
            // The range runs over the whole month; only flagged days are archived or cleaned.
            clearPreArchiveCache(daysinmonth, 1);     // 归档或清理上月缓存 / Archive or clean the previous month cache
        }
    }

    // 该天全部下载完成且非刷新中时，将六个 m3u8 交给监听 / Hands the six m3u8 playlists to the listener when all downloads of the day are done and no refresh is running
    private void notifyListenerIfReady(int day) {
        Log.i("aliyunOssUtil", "refreshcloudlist:" + day + "gettime:" + currentDownloadCounts[day - 1]);
        // The counter checked depends on whether the requested month is the current one; any other
        // month uses preDownloadCounts. Only an exact 0 triggers the listener, so each of the six
        // slots must be released exactly once.
        if(((currentYear == requestedYear)&&(currentMonth==requestedMonth))?(currentDownloadCounts[day - 1] == 0):(preDownloadCounts[day - 1] == 0)) {

            if((currentYear == requestedYear)&&(currentMonth==requestedMonth)&&(currentDay==requestedDay)){

            }

            if (listener != null) {
                // The six strings are whatever the downloads of this request left, and "" for
                // buckets that were not downloaded or failed.
                listener.onItemReady(morningDayM3u8, afternoonDayM3u8, morningWeekM3u8, afternoonWeekM3u8, morningMonthM3u8, afternoonMonthM3u8, true, day);
            }
        }
    }

    /**
     * Each call restarts the day's budget at 6 slots: 3 buckets times 2 halves. Every skipped half
     * subtracts 1, and every queued copy subtracts 1 when it finishes.
     */
    private void archiveDay(int day, int currentHour) {
        currentArchiveCounts[day - 1] = 6;
        if (bucketNames.contains("democam-store-3day-bucket")) {
            // The copy window is wider than the window parseMonthFlags uses to mark days. With
            // currentDay 10, this copies days 6..10 for the 3-day bucket, while the flags mark
            // only 7..10. The seven-day check below likewise allows a difference below 9, against
            // the flag cutoff of 8.
            if ((currentDay - day) < 5) {
                if (currentDay != day) {
                    copyArchiveHour(day, 0, "democam-store-3day-bucket");
                    copyArchiveHour(day, 12, "democam-store-3day-bucket");
                } else {
                    // Before noon, only the 00 half of today is copied, and the 12 slot is
                    // released at once.
                    if (currentHour < 12) {
                        copyArchiveHour(day, 0, "democam-store-3day-bucket");
                        currentArchiveCounts[day - 1]--;
                    } else {
                        // In the afternoon, the 00 half is copied only when it is not yet cached,
                        // and the 12 half is always copied.
                        String tag03_1200 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day));
                        if (tag03_1200.length() == 0) copyArchiveHour(day, 0, "democam-store-3day-bucket");
                        else currentArchiveCounts[day - 1]--;
                        copyArchiveHour(day, 12, "democam-store-3day-bucket");
                    }
                }
            } else {
                currentArchiveCounts[day - 1] = currentArchiveCounts[day - 1] - 2;
            }
        } else {
            currentArchiveCounts[day - 1] = currentArchiveCounts[day - 1] - 2;
        }

        if (bucketNames.contains("democam-store-seven-bucket")) {
            if ((currentDay - day) < 9) {
                if (currentDay != day) {
                    copyArchiveHour(day, 0, "democam-store-seven-bucket");
                    copyArchiveHour(day, 12, "democam-store-seven-bucket");
                } else {
                    if (currentHour < 12) {
                        copyArchiveHour(day, 0, "democam-store-seven-bucket");
                        currentArchiveCounts[day - 1]--;
                    } else {
                        String tag07_1200 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day));
                        if (tag07_1200.length() == 0) copyArchiveHour(day, 0, "democam-store-seven-bucket");
                        else currentArchiveCounts[day - 1]--;
                        copyArchiveHour(day, 12, "democam-store-seven-bucket");
                    }
                }
            } else {
                currentArchiveCounts[day - 1] = currentArchiveCounts[day - 1] - 2;
            }
        } else {
            currentArchiveCounts[day - 1] = currentArchiveCounts[day - 1] - 2;
        }

        if (bucketNames.contains("democam-store-month-bucket")) {
            // The month bucket has no range check; every flagged day of the current month is
            // copied.
            if (currentDay != day) {
                copyArchiveHour(day, 0, "democam-store-month-bucket");
                copyArchiveHour(day, 12, "democam-store-month-bucket");
            } else {
                if (currentHour < 12) {
                    copyArchiveHour(day, 0, "democam-store-month-bucket");
                    currentArchiveCounts[day - 1]--;
                } else {
                    String tag30_1200 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, day));
                    if (tag30_1200.length() == 0) copyArchiveHour(day, 0, "democam-store-month-bucket");
                    else currentArchiveCounts[day - 1]--;
                    copyArchiveHour(day, 12, "democam-store-month-bucket");
                }
            }
        } else {
            currentArchiveCounts[day - 1] = currentArchiveCounts[day - 1] - 2;
        }

    }

    private void copyArchiveHour(final int day, final int hour,
                                 final String strbucket) {
        Log.i("aliyunOssUtil", "archivecloudreordlistwithday:" + day + "hour:" + hour + "name:" + strbucket);

        if (!executor.isTerminated()) {
            executor.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {

                    // The target and source keys are built when the task runs, from the current
                    // date. For example, with day 7 and hour 12 the copy goes from
                    // <dev>/<tag>/Y05/07/12/120000.m3u8 to <dev>/<tag>/Y05/07/12/PLAY120000.m3u8
                    // in the same bucket.
                    String playM3u8 = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8",
                            deviceId, AppPrefs.lastRequestTag, currentYear, currentMonth, day, hour, hour);
                    String source = String.format("%s/%s/%d%02d/%02d/%02d/%02d0000.m3u8",
                            deviceId, AppPrefs.lastRequestTag, currentYear, currentMonth, day, hour, hour);
                    // 路径：设备ID/标识/年月/天/小时 / Path: device ID/tag/yyyyMM/day/hour
                    OSSClient ossClientCopy = (OSSClient) (hour == 0 ? clientsHour0.get(day - 1) : clientsHour12.get(day - 1));
                    CopyObjectRequest copyObj = new CopyObjectRequest(strbucket, source,
                            strbucket, playM3u8);

                    ObjectMetadata objectMetadata = new ObjectMetadata();

                    // The copy gets the HLS playlist content type instead of keeping the source's
                    // metadata.
                    objectMetadata.setContentType("application/vnd.apple.mpegurl");

                    // 更新对象元数据
                    copyObj.setNewObjectMetadata(objectMetadata);
                    try {
                        CopyObjectResult result = ossClientCopy.copyObject(copyObj);
                        // Every outcome (non-200, 200, exception) releases exactly one slot of the
                        // day's archive budget.
                        if (result.getStatusCode() != 200) {
                            decrementCount(currentArchiveCounts, day);
                            Log.i("aliyunOssUtil",
                                    "dev:" + deviceId
                                            + "--archivecloudreordlistwithday error:"
                                            + day
                                            + "time:"
                                            + currentArchiveCounts[day - 1]);
                        } else {
                            decrementCount(currentArchiveCounts, day);
                            // During a timer round, a successful copy for today marks today in the
                            // live monthRecordFlags array. Today then shows as recorded before the
                            // next listing.
                            if (monthRefreshing && (day == currentDay) && (monthRecordFlags != null))
                                monthRecordFlags[day - 1] = 1;
                            Log.i("aliyunOssUtil",
                                    "dev:" + deviceId
                                            + "--archivecloudreordlistwithday resp:"
                                            + day
                                            + "time:"
                                            + currentArchiveCounts[day - 1] + "-" + strbucket);
                        }
                    } catch (Exception e) {
                        decrementCount(currentArchiveCounts, day);
                        Log.i("aliyunOssUtil",
                                "archivecloudreordlistwithday error2:"
                                        + day
                                        + "time:"
                                        + currentArchiveCounts[day - 1]);
                    }
                    // Each of today's copies checks the counter after its own decrement. The copy
                    // that brings it to 0 clears monthRefreshing.
                    if (monthRefreshing && (day == currentDay)) {
                        if (currentArchiveCounts[day - 1] == 0)
                            monthRefreshing = false;
                        Log.i("aliyunOssUtil",
                                "refreshTimerMethod monthrecordflag:"
                                        + bytesToHex(monthRecordFlags));
                    }

                    return 0;
                }
            });
        }
    }

    /**
     * Returns the six cached M3U8 playlists of a day (3-day, seven-day and month bucket; 00 and 12 hours).
     * First waits until the pending archive copies of that day are done.
     * When nothing is cached, or the day is today, returns an empty list instead and downloads the
     * playlists from OSS; the listener receives them when all downloads are done.
     *
     * @param year The year.
     * @param month The month.
     * @param day The day.
     * @return The cached playlists, or an empty list while downloading.
     */
    public ArrayList getCloudList(int year, int month, int day) {
        boolean refresh = false;
        if((currentYear == year)&&(currentDay==day)&&(currentMonth==month))refresh=true;
        ArrayList list = new ArrayList();

        morningDayM3u8 = "";
        afternoonDayM3u8 = "";
        morningWeekM3u8 = "";
        afternoonWeekM3u8 = "";
        morningMonthM3u8 = "";
        afternoonMonthM3u8 = "";

        Log.i("aliyunOssUtil", "getcloudlistwithyearday:" + day + "--getday arc time:" + ((currentYear == year) && (currentMonth == month) ? currentArchiveCounts[day - 1] : preArchiveCounts[day - 1]));
        // This blocks the calling thread, polling every 100 ms until the archive copies of the day
        // are done. An interrupt is only logged and the wait goes on. A counter that was never set
        // is 0, so no wait happens.
        if ((currentYear == year) && (currentMonth == month)) {
            while (true) {
                if (currentArchiveCounts[day - 1] <= 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("aliyunOssUtil", "getcloudlistwithyear err:" + e);
                }
            }
        } else {
            while (true) {
                if (preArchiveCounts[day - 1] <= 0) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.i("aliyunOssUtil", "pregetcloudlistwithyear err:" + e);
                }
            }
        }

        // The requested date is a shared field. Copy tasks still queued on the pool read it when
        // they run, so a new request changes the keys those tasks build.
        requestedYear = year;
        requestedMonth = month;
        requestedDay = day;
        Log.i("aliyunOssUtil", "getcloudlistwithyear" + ":" + requestedYear + "month:" + requestedMonth + "day:" + requestedDay);

        String tag03_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag03_00);
        String tag03_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "03", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag03_12);
        String tag07_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag07_00);
        String tag07_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "07", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag07_12);
        String tag30_00 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_00", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag30_00);
        String tag30_12 = AppPrefs.getPref(context, String.format("%s_%s_%s_%d_%02d_%02d_12", "30", AppPrefs.lastRequestTag, deviceId, requestedYear, requestedMonth, requestedDay));
        list.add(tag30_12);

        // Today is always downloaded again, even when cached, because the download methods never
        // write today's playlists to the prefs. The empty list tells the caller to wait for
        // onItemReady.
        if ((tag03_00.isEmpty() &&
                tag03_12.isEmpty() &&
                tag07_00.isEmpty() &&
                tag07_12.isEmpty() &&
                tag30_00.isEmpty() &&
                tag30_12.isEmpty()) || refresh) {
            list.clear();
            Log.i("aliyunOssUtil", "get cloud list downloading");

            OSSClient ossClient0 = (OSSClient) clientsHour0.get(day - 1);
            OSSClient ossClient12 = (OSSClient) clientsHour12.get(day - 1);
            boolean isPreMonth = currentYear != year || currentMonth != month;

            // This is the same 6-slot budget as for archiving: 3 buckets times 2 halves, one slot
            // per download. Which array holds it decides which counter notifyListenerIfReady later
            // checks.
            if (!isPreMonth) currentDownloadCounts[day - 1] = 6;
            else preDownloadCounts[day - 1] = 6;

            // Downloads read the PLAY copies that copyArchiveHour and copyPreArchiveHour write.
            // This is why the archive counter of the day is waited on first: otherwise the
            // download could fetch a copy that is still being made.
            String morningStrbucket = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8",
                    deviceId, AppPrefs.lastRequestTag, requestedYear, requestedMonth, day, 0, 0);
            String afternoonStrbucket = String.format("%s/%s/%d%02d/%02d/%02d/PLAY%02d0000.m3u8",
                    deviceId, AppPrefs.lastRequestTag, requestedYear, requestedMonth, day, 12, 12);

            if (bucketNames.contains("democam-store-3day-bucket")) {
                // The download methods run synchronously on the calling thread, so onItemReady for
                // the day can fire before this method returns the empty list.
                downloadDayMorningM3u8(day, morningStrbucket, "democam-store-3day-bucket", ossClient0, isPreMonth);
                downloadDayAfternoonM3u8(day, afternoonStrbucket, "democam-store-3day-bucket", ossClient12, isPreMonth);
            } else {
                if (!isPreMonth) currentDownloadCounts[day - 1] -= 2;
                else preDownloadCounts[day - 1] -= 2;
            }

            if (bucketNames.contains("democam-store-seven-bucket")) {
                downloadWeekMorningM3u8(day, morningStrbucket, "democam-store-seven-bucket", ossClient0, isPreMonth);
                downloadWeekAfternoonM3u8(day, afternoonStrbucket, "democam-store-seven-bucket", ossClient12, isPreMonth);
            } else {
                if (!isPreMonth) currentDownloadCounts[day - 1] -= 2;
                else preDownloadCounts[day - 1] -= 2;
            }

            if (bucketNames.contains("democam-store-month-bucket")) {
                downloadMonthMorningM3u8(day, morningStrbucket, "democam-store-month-bucket", ossClient0, isPreMonth);
                downloadMonthAfternoonM3u8(day, afternoonStrbucket, "democam-store-month-bucket", ossClient12, isPreMonth);
            } else {
                if (!isPreMonth) currentDownloadCounts[day - 1] -= 2;
                else preDownloadCounts[day - 1] -= 2;
                // When the month bucket is in use, its own download notifies the listener. This
                // call covers the case where the budget was used up by subtractions alone, for
                // example when no bucket is in use and the counter is already 0.
                notifyListenerIfReady(day);
            }
            Log.i("aliyunOssUtil", "======get time:" + currentDownloadCounts[day - 1]);
            return list;
        } else {
            Log.i("aliyunOssUtil", "get cloud list have data");
            return list;
        }
    }

    /**
     * Gets the month record flag array for a given year and month.
     * Returns current or pre-month flags if ready, otherwise returns an empty 32-byte array.
     *
     * @param deviceId The device ID (not used).
     * @param year The year to query.
     * @param month The month to query.
     * @return The byte array of flags (1 for recorded days, 0 otherwise).
     */
    public byte[] getMonthRecordFlag(String deviceId, int year, int month) {
        // Returns the live flag array, not a copy. The listed previous month is answered with the
        // previous-month flags, and any other month with zeros.
        if ((year == currentYear) && (month == currentMonth)) {
            if ((monthRecordFlags != null) && monthFlagsReady) {
                Log.i("aliyunOssUtil", "getcloud monthrecordflag:" + bytesToHex(monthRecordFlags));     // byte string
                return monthRecordFlags;
            } else {
                Log.i("aliyunOssUtil", "getcloud isgetmonthflag:" + monthFlagsReady + "--monthrecordflag:" + bytesToHex(monthRecordFlags));
                // Before the flags are ready, callers get all zeros, which cannot be told apart
                // from a month with no records.
                return this.emptyFlags(DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", currentYear, currentMonth, 1)));
            }
        } else {
            if ((preMonthRecordFlags != null) && preMonthFlagsReady && (year == listYear) && (month == listMonth)) {
                Log.i("aliyunOssUtil", "getcloud premonthrecordflag:" + bytesToHex(preMonthRecordFlags));     // byte string
                return preMonthRecordFlags;
            } else {
                Log.i("aliyunOssUtil", "getcloud preisgetmonthflag:" + preMonthFlagsReady + "--premonthrecordflag:" + bytesToHex(preMonthRecordFlags));
                return this.emptyFlags(DateUtils.getDaysInMonth(String.format("%d-%02d-%02d", year, month, 1)));
            }
        }
    }

    /**
     * Returns the month record flag for a given year and month without waiting.
     * Returns the byte array if flags are ready for current or pre-month; otherwise, returns null.
     *
     * @param year The year to find.
     * @param month The month to find.
     * @return The byte array of flags if ready, or null.
     */
    public byte[] findMonthRecordFlag(int year, int month) {
        // Returns null instead of zeros, so callers can tell "not ready" from "no record".
        if ((year == currentYear) && (month == currentMonth)) {
            if ((monthRecordFlags != null) && monthFlagsReady) {
                Log.i("aliyunOssUtil", "getcloud monthrecordflag:" + bytesToHex(monthRecordFlags));     // byte string
                return monthRecordFlags;
            } else {
                Log.i("aliyunOssUtil", "getcloud isgetmonthflag:" + monthFlagsReady + "--monthrecordflag:" + bytesToHex(monthRecordFlags));
                return null;
            }
        } else {
            if ((preMonthRecordFlags != null) && preMonthFlagsReady && (year == listYear) && (month == listMonth)) {
                Log.i("aliyunOssUtil", "getcloud premonthrecordflag:" + bytesToHex(preMonthRecordFlags));     // byte string
                return preMonthRecordFlags;
            } else {
                Log.i("aliyunOssUtil", "getcloud preisgetmonthflag:" + preMonthFlagsReady + "--premonthrecordflag:" + bytesToHex(preMonthRecordFlags));
                return null;
            }
        }
    }

    // 记录当前日期；首次调用时保存上下文，启动定时线程并创建线程池 / Records the current date; on first call stores the context, starts the timer thread and creates the thread pool
    public void setup(Context context) {
        // dayChanged is set only when a date was recorded before and differs from today; on the
        // first call currentDay is still 0.
        if (currentDay != 0 && currentDay != DateUtils.getDayOfMonth(DateUtils.today()))
            dayChanged = true;
        currentDay = DateUtils.getDayOfMonth(DateUtils.today());
        Log.i("aliyunOssUtil", "initobs curday:" + currentDay);
        currentMonth = DateUtils.getMonth(DateUtils.today());
        currentYear = DateUtils.getYear(DateUtils.today());

        // The date above is updated on every call; the rest runs only until setCredentials has
        // initialised.
        if (initialized)
            return;

        requestedDay = currentDay;
        requestedMonth = currentMonth;
        requestedYear = currentYear;

        this.context = context;

        // The timer thread starts before the pool exists, but it first sleeps for a minute before
        // touching the pool. Both start only once.
        if (executor == null) {
            new Thread(refreshTimer).start();

            executor = Executors.newCachedThreadPool();
        }
    }

    public void setCredentials(String deviceId, String bucketNames, String accessKeyId,
                               String accessKeySecret,
                               String securityToken) {
        // The fields change before the initialized check, so the timer sees the new values on
        // every call.
        this.bucketNames = bucketNames;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;

        // After the first call, only credentials are swapped on the existing clients. The deviceId
        // argument is then ignored.
        if (initialized) {
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            //更新秘钥 // update secret
            Log.i("aliyunOssUtil", "refresh ak,sk,securitytoken");
            ossClient.updateCredentialProvider(credentialProvider);
            preOssClient.updateCredentialProvider(credentialProvider);

            for (int i = 0; i < 31; i++) {
                OSSClient ossClient0 = (OSSClient) clientsHour0.get(i);
                if (ossClient0 != null)
                    ossClient0.updateCredentialProvider(credentialProvider);
                OSSClient ossClient12 = (OSSClient) clientsHour12.get(i);
                if (ossClient12 != null)
                    ossClient12.updateCredentialProvider(credentialProvider);
            }

            // A day change seen by setup forces the month flags to be listed again with the new
            // date.
            if (dayChanged) {
                dayChanged = false;
                monthFlagsReady = false;
                queryMonthFlags(this.deviceId, currentYear, currentMonth);
            }

            return;
        }

        // deviceId must be set before initOss, whose queued listings read it.
        this.deviceId = deviceId;
        initialized = true;

        initOss(accessKeyId, accessKeySecret, securityToken);
    }

    public void setListener(StorageProxy.StorageListener listener) {
        this.listener = listener;
    }

    /**
     * M3U8专用生成签名URL（带 hls/sign 处理参数）
     * @param objectKey M3U8文件key
     * @return 带签名+process=hls/sign的URL
     */
    public String presignM3u8Url(String bucketName,String objectKey) {
        try {
            // The expiration is absolute epoch seconds: now plus 43200, that is 12 hours ahead.
            long expiryTimestamp = System.currentTimeMillis() / 1000 + presignExpirySeconds;
            GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(
                    bucketName,
                    objectKey
            );
            req.setExpiration(expiryTimestamp);

            // M3U8 添加 hls/sign 处理参数
            req.setProcess("hls/sign");

            // The URL is signed with ossClient's current credentials. null is returned on any
            // failure.
            return ossClient.presignConstrainedObjectURL(req);
        } catch (Exception e) {
            Log.e("OSS", "M3U8生成签名URL失败", e);
            return null;
        }
    }

    /**
     * TS专用生成签名URL（普通签名）
     * @param objectKey TS文件key
     * @return 普通签名URL
     */
    public String presignTsUrl(String bucketName,String objectKey) {
        try {
            long expiryTimestamp = System.currentTimeMillis() / 1000 + presignExpirySeconds;
            GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(
                    bucketName,
                    objectKey
            );
            // The expiration is the same 12 hours as for playlists, and no process parameter is
            // set.
            req.setExpiration(expiryTimestamp);

            // TS不需要加process参数
            return ossClient.presignConstrainedObjectURL(req);
        } catch (Exception e) {
            Log.e("OSS", "TS生成签名URL失败", e);
            return null;
        }
    }

}
