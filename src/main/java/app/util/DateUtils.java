/*
 * Date helpers built around the "yyyy-MM-dd" string form. parseDate turns such a string into a
 * Date, falling back to the current time when parsing fails. Most string-taking methods load that
 * Date into a default-zone Calendar to read or shift fields, and formatDate turns the result back
 * into a string. A second group formats either the current clock or a millisecond count; the
 * millisecond methods use a Calendar fixed to GMT that can be moved back one month before
 * formatting. Two unrelated helpers convert dp to pixels and map the device locale to a short
 * language flag. Every call creates its own SimpleDateFormat, so no formatter instance is shared
 * between calls.
 */
package app.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public abstract class DateUtils {


    /**
     * Any exception makes this return null. A string that merely fails to parse does not, since
     * parseDate then hands back the current time.
     */
    public static Calendar toCalendar(String dateString) {
        try {
            Calendar c = Calendar.getInstance();
            Date date = parseDate(dateString);
            c.setTime(date);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The default formatter is lenient, so an out-of-range month or day rolls into the next month
     * or year instead of failing. A ParseException is logged and replaced by the current moment,
     * so callers cannot tell a bad string from today.
     */
    public static Date parseDate(String dateString) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Formats in the default time zone, which is the inverse of parseDate for day-level values.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }


    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
        return (int) (dp * density + 0.5f);
    }


    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static String nowDateTime() {
        // The pattern starts with a space, so the result carries a leading space before the year.
        return new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static int currentHour() {
        String str = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss").format(new Date());
        // The indexes rely on that leading space: characters 1–4 are the year and 12–13 are the
        // two hour digits, giving 0–23.
        return Integer.parseInt(str.substring(12, 14));
    }

    public static String currentYearMonth() {
        return new SimpleDateFormat("yyyy-MM").format(new Date());
    }

    public static int currentSecondOfDay() {
        String str = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss").format(new Date());
        // With the same leading-space layout, characters 12–19 hold "HH:mm:ss", whose parts are
        // then read at offsets 0, 3 and 6.
        str = str.substring(12, 20);
        int hour = Integer.parseInt(str.substring(0, 2));
        int minute = Integer.parseInt(str.substring(3, 5));
        int second = Integer.parseInt(str.substring(6, 8));
        // Example: 13:05:09 gives 13*3600 + 5*60 + 9 = 47109, always within 0–86399.
        return hour * 60 * 60 + minute * 60 + second;
    }


    public static int getDayOfMonth(String dateString) {
        try {
            Calendar c = Calendar.getInstance();
            Date date = parseDate(dateString);
            c.setTime(date);
            return c.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if an exception escapes; unparseable text gives today's day of month
        // instead.
        return -1;
    }


    public static String addDays(String dateString, int days) {
        try {
            Calendar c = Calendar.getInstance();
            Date date = parseDate(dateString);
            c.setTime(date);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // This relies on the lenient Calendar: day 30 of a 31-day month plus 5 sets day 35,
            // which normalizes to day 4 of the next month, and negative values roll backwards the
            // same way.
            c.set(Calendar.DAY_OF_MONTH, day + days);
            return formatDate(c.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Tests run in order and check substring containment, so the first listed code found in the
     * language string wins; anything unmatched becomes "en".
     */
    public static String getLanguageCode(Context context) {

        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        String flag;
        if (language.toLowerCase().contains("zh")) {
            // Chinese is split by country only: TW or HK yield "tw", and any other or empty
            // country yields "ch".
            if ("TW".equals(country) || "HK".equals(country))    //台湾和香港
                flag = "tw";
            else
                flag = "ch";
        } else if (language.toLowerCase().contains("de"))        //de,德语
            flag = "de";
        else if (language.toLowerCase().contains("es"))        //es,西班牙语
            flag = "es";
        else if (language.toLowerCase().contains("fr"))        //fr,法语
            flag = "fr";
        else if (language.toLowerCase().contains("in"))        //in,印尼语
            flag = "in";
        else if (language.toLowerCase().contains("it"))        //it,意大利语
            flag = "it";
        else if (language.toLowerCase().contains("ko"))        //ko,韩语
            flag = "ko";
        else if (language.toLowerCase().contains("pt"))        //pt,葡萄牙语
            flag = "pt";
        else if (language.toLowerCase().contains("ru"))        //ru,俄语
            flag = "ru";
        else if (language.toLowerCase().contains("tr"))        //tr,土耳其语
            flag = "tr";
        else if (language.toLowerCase().contains("vi"))        //vi,越南语
            flag = "vi";
        else
            flag = "en";

        return flag;
    }


    /**
     * Prints GMT wall-clock time. When isClient is true it first subtracts one calendar month,
     * which Calendar clamps at month end, so a 31st whose previous month is shorter lands on that
     * month's last day.
     */
    public static String formatGmtDateTime(long tickCount, boolean isClient) {
        Calendar oneMonthAgo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        oneMonthAgo.setTimeInMillis(tickCount);
        SimpleDateFormat formatoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatoDate.setTimeZone(TimeZone.getTimeZone("gmt"));
        if (isClient) {
            oneMonthAgo.add(Calendar.MONTH, -1);
        }
        return formatoDate.format(oneMonthAgo.getTime());
    }

    /**
     * Uses the same month shift as formatGmtDateTime, but the formatter keeps the default zone, so
     * only the month arithmetic happens in GMT and the printed fields are local.
     */
    public static String formatLocalDateTime(long tickCount, boolean isClient) {
        Calendar oneMonthAgo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        oneMonthAgo.setTimeInMillis(tickCount);
        SimpleDateFormat formatoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (isClient) {
            oneMonthAgo.add(Calendar.MONTH, -1);
        }
        return formatoDate.format(oneMonthAgo.getTime());
    }

    /**
     * Prints only the GMT time of day; subtracting a month in a GMT calendar leaves that time
     * unchanged.
     */
    public static String formatGmtTime(long tickCount, boolean isClient) {
        Calendar oneMonthAgo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        oneMonthAgo.setTimeInMillis(tickCount);
        SimpleDateFormat formatoDate = new SimpleDateFormat("HH:mm:ss");
        formatoDate.setTimeZone(TimeZone.getTimeZone("gmt"));
        if (isClient) {
            oneMonthAgo.add(Calendar.MONTH, -1);
        }
        return formatoDate.format(oneMonthAgo.getTime());
    }

    /**
     * Prints eight digits (year, month, day with no separators) in GMT, after the optional
     * one-month shift.
     */
    public static String formatGmtCompactDate(long tickCount, boolean isClient) {
        Calendar oneMonthAgo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        oneMonthAgo.setTimeInMillis(tickCount);
        SimpleDateFormat formatoDate = new SimpleDateFormat("yyyyMMdd");
        formatoDate.setTimeZone(TimeZone.getTimeZone("gmt"));
        if (isClient) {
            oneMonthAgo.add(Calendar.MONTH, -1);
        }
        return formatoDate.format(oneMonthAgo.getTime());
    }

    /**
     * The body matches formatLocalDateTime: the month shift happens in GMT and the output is in
     * the default zone.
     */
    public static String formatLocalDateTimeNoZone(long tickCount, boolean isClient) {
        Calendar oneMonthAgo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        oneMonthAgo.setTimeInMillis(tickCount);
        SimpleDateFormat formatoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (isClient) {
            oneMonthAgo.add(Calendar.MONTH, -1);
        }
        return formatoDate.format(oneMonthAgo.getTime());
    }


    /**
     * 获取月份
     */
    public static int getMonth(String dateString) {
        Calendar c = Calendar.getInstance();
        c.setTime(parseDate(dateString));
        // Calendar.MONTH counts from 0, so adding 1 gives 1–12.
        return c.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取月份天数
     */
    public static int getDaysInMonth(String dateString) {
        Calendar calendar = Calendar.getInstance();
        Date parsedDate = parseDate(dateString);
        calendar.setTime(parsedDate);
        // Moving to day 1 before asking for the maximum reads the length of the parsed month, 28
        // to 31, e.g. 29 for February in a leap year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取星期值
     */
    public static int getWeekdayIndex(String dateString) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(dateString));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 for Sunday up
        // to 6 for Saturday; the modulo leaves that range unchanged.
        return (dayOfWeek - 1) % 7;
    }

    /**
     * 获取日期星期号，0~6
     */
    public static int getWeekdayOfDate(int year, int month, int day) {
        // Zero-pads month and day so the string matches parseDate's pattern. The month is 1-based
        // here, so 3 and 5 become "-03-05".
        String dateString = String.format("%d-%02d-%02d", year, month, day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(dateString));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return (dayOfWeek - 1) % 7;
    }

    /**
     * 获取年份
     */
    public static int getYear(String dateString) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(dateString));
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 获取某月天数
     */
    public static int getDaysInMonthAlt(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Same computation as getDaysInMonth.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

    }
}
