/*
 * Converts between day indexes, which count whole days since 1 January 1970, and dates, labels and
 * times of day. The current day and time are found by shifting the clock by the device's timezone
 * offset. After that, every conversion and formatter works in UTC, so a day index and its label
 * stay fixed in any timezone. Times of day are minutes since midnight, turned into an instant on
 * day zero so that the locale's time format can render or parse them.
 */
package com.rarepebble.dietdiary;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Dates {
    static final int SECS_IN_DAY = 60 * 60 * 24;
    private static final int SECS_IN_MIN = 60;
    static final long MSEC_IN_SEC = 1000;
    /**
     * 1439 minutes, which is 23:59.
     */
    public static final int TIME_OF_DAY_MINS_NEARLY_MIDNIGHT = 24 * 60 - 1;
    private static final TimeZone utcTz = TimeZone.getTimeZone("UTC");

    // Formatters
    private static final SimpleDateFormat formatDayOfWeek3 = new SimpleDateFormat("EEE", Locale.getDefault());
    private static final SimpleDateFormat formatDayOfMonth = new SimpleDateFormat("d", Locale.getDefault());
    private static final SimpleDateFormat formatMonthYear = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat formatMonth = new SimpleDateFormat("MMM", Locale.getDefault());

    static {
        // All formatters work in UTC
        formatDayOfWeek3.setTimeZone(utcTz);
        formatDayOfMonth.setTimeZone(utcTz);
        formatMonthYear.setTimeZone(utcTz);
        formatMonth.setTimeZone(utcTz);
    }


    public static String textForDayIndex(Context context, int dayIndex) {
        final Date date = dateForDayIndex(dayIndex);

        final int today = todayIndex();
        String dayText;
        // Days next to today get relative labels and the rest use the locale's short date format;
        // every label has the full weekday name on a second line.
        if(dayIndex == today)
            dayText = context.getString(R.string.today);
        else if (dayIndex == today - 1)
            dayText = context.getString(R.string.yesterday);
        else if (dayIndex == today + 1)
            dayText = context.getString(R.string.tomorrow);
        else
            dayText = formatDateNoTimezone(context, date);

        return dayText + "\n" + dayNameNoTimezone(date);
    }

    /**
     * Day 0 is Thursday 1 January 1970 at midnight UTC.
     */
    private static Date dateForDayIndex(int dayIndex) {return new Date(dayIndex * SECS_IN_DAY * MSEC_IN_SEC); }
    private static String formatDateNoTimezone(Context context, Date date) {
        final DateFormat fmt = android.text.format.DateFormat.getDateFormat(context);
        // UTC keeps the shown date equal to the index's date: index 1 is 2 January 1970 at 00:00
        // UTC, which a UTC-5 formatter would show as 1 January.
        fmt.setTimeZone(utcTz);
        return fmt.format(date);
    }

    private static CharSequence dayNameNoTimezone(Date date) {
        final Calendar calendar = new GregorianCalendar(utcTz, Locale.getDefault());
        calendar.setTime(date);
        return android.text.format.DateFormat.format("EEEE", calendar);
    }

    public static String longTextForDayIndex(Context context, int dayIndex) {
        final DateFormat fmt = android.text.format.DateFormat.getMediumDateFormat(context);
        fmt.setTimeZone(utcTz);
        return fmt.format(dateForDayIndex(dayIndex));
    }

    public static String dayLetterForDayIndex(int dayIndex) {
        Date date = dateForDayIndex(dayIndex);
        // First letter of the abbreviated weekday, so English Tuesday and Thursday both give 'T'.
        return formatDayOfWeek3.format(date).substring(0, 1);
    }

    public static String dayOfMonthForDayIndex(int dayIndex) {
        Date date = dateForDayIndex(dayIndex);
        return formatDayOfMonth.format(date);
    }

    public static boolean isMonday(int dayIndex) {
        Calendar calendar = calendarForDayIndex(dayIndex);
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    public static boolean isFirstOfMonth(int dayIndex) {
        Calendar calendar = calendarForDayIndex(dayIndex);
        return calendar.get(Calendar.DAY_OF_MONTH) == 1;
    }

    public static String monthAndYearForDayIndex(int dayIndex) {
        Date date = dateForDayIndex(dayIndex);
        return formatMonthYear.format(date);
    }

    public static String monthForDayIndex(int dayIndex) {
        Date date = dateForDayIndex(dayIndex);
        return formatMonth.format(date);
    }


    /**
     * Local wall-clock time as seconds since the epoch. getOffset at the current instant includes
     * daylight saving, so 23:30 UTC on day N in UTC+2 becomes 01:30 on day N+1.
     */
    private static long timezoneSecondsSinceEpochNow() {
        long timeSinceEpoch = System.currentTimeMillis();
        long timeZoneOffset = TimeZone.getDefault().getOffset(timeSinceEpoch);
        return (timeSinceEpoch + timeZoneOffset) / MSEC_IN_SEC;
    }

    public static int daysSinceEpoch(long timeSinceEpoch) {
        return (int) (timeSinceEpoch / SECS_IN_DAY);
    }

    public static int todayIndex() {
        return daysSinceEpoch(timezoneSecondsSinceEpochNow());
    }

    public static int timeOfDayMinsNow() {
        // Seconds into the local day, then whole minutes: 13:45:30 gives 49530 seconds and 825
        // minutes.
        int timeOfDaySecs = (int) (timezoneSecondsSinceEpochNow() % SECS_IN_DAY);
        return timeOfDaySecs / SECS_IN_MIN;
    }

    public static int dayIndexForMonthOffset(int dayIndex, int monthOffset) {
        Calendar cal = calendarForDayIndex(dayIndex);
        // GregorianCalendar clamps to the end of a shorter month, so 31 January plus one month
        // gives the last day of February.
        cal.add(Calendar.MONTH, monthOffset);
        return dayIndexForCalendar(cal);
    }

    public static int dayIndexForCalendar(Calendar calendar) {
        // Integer division drops any time within the day, so any instant on a UTC day maps to that
        // day's index.
        return (int)(calendar.getTimeInMillis() / SECS_IN_DAY / MSEC_IN_SEC);
    }

    public static Calendar calendarForDayIndex(int dayIndex) {
        // UTC calendar, so its fields are those of the index's own date.
        Calendar result = new GregorianCalendar(utcTz, Locale.getDefault());
        result.setTimeInMillis(dayIndex * SECS_IN_DAY * MSEC_IN_SEC);
        return result;
    }

    /**
     * formatTimeOfDayMins(context, minsSinceMidnight) is similar to
     * android.text.format.DateFormat.getTimeFormat(context).format(date), except that it
     * ignores timezone.
     */
    public static String formatTimeOfDayMins(Context context, int minsSinceMidnight) {
        java.text.DateFormat fmt = android.text.format.DateFormat.getTimeFormat(context);
        fmt.setTimeZone(utcTz);
        // The minutes become an instant on 1 January 1970 UTC, so 825 renders as 13:45 or 1:45 PM
        // depending on the device's 12/24-hour setting.
        return fmt.format(new Date(minsSinceMidnight * SECS_IN_MIN * MSEC_IN_SEC));
    }

    /**
     * timeOfDayMinsFromString(context, inferredTimeString) is similar to
     * android.text.format.DateFormat.getTimeFormat(context).parse(text).getTime(), except that it
     * ignores timezone and returns noon on unparsable dates rather than throwing an exception.
     */
    public static int timeOfDayMinsFromString(Context context, String inferredTimeString) {
        java.text.DateFormat fmt = android.text.format.DateFormat.getTimeFormat(context);
        fmt.setTimeZone(utcTz);
        try {
            // A time-only pattern parses to that time on 1 January 1970 UTC, so dividing the
            // milliseconds gives minutes since midnight: '1:45 PM' gives 825.
            return (int) (fmt.parse(inferredTimeString).getTime() / MSEC_IN_SEC / SECS_IN_MIN);
        } catch (ParseException e) {
            return 12 * 60; // ignore error; just return noon
        }
    }
}
