package app.ui;

import android.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Chinese lunar dates for the clock header, the flip clock and the phone settings page. The lunar
 * text is "农历" followed by the month and day names (for example "农历腊月初五"); callers drop the
 * first two characters where they show only the month and day. The lunar month and day come from
 * ICU's ChineseCalendar at the calendar's own time and zone.
 */
public final class DateFormatter {
    private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月",
            "冬月", "腊月"};
    private static final String[] TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private DateFormatter() {}

    private static ChineseCalendar lunarOf(Calendar calendar) {
        ChineseCalendar lunar = new ChineseCalendar(android.icu.util.TimeZone.getTimeZone(calendar.getTimeZone().getID()));
        lunar.setTimeInMillis(calendar.getTimeInMillis());
        return lunar;
    }

    private static String dayName(int day) {
        if (day == 10) return "初十";
        if (day == 20) return "二十";
        if (day == 30) return "三十";
        return TENS[day / 10] + DIGITS[day % 10 - 1];
    }

    /** "农历" plus the lunar month (with "闰" for a leap month) and day of the calendar's date. */
    public static String lunarDateOf(Calendar calendar) {
        ChineseCalendar lunar = lunarOf(calendar);
        int month = lunar.get(ChineseCalendar.MONTH);
        boolean leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        return "农历" + (leap ? "闰" : "") + MONTHS[month] + dayName(lunar.get(ChineseCalendar.DAY_OF_MONTH));
    }

    public static String format(Calendar calendar) {
        return lunarDateOf(calendar);
    }

    public static String formatLunar(Calendar calendar) {
        return lunarDateOf(calendar);
    }

    /** The calendar's local date as yyyy-MM-dd. */
    public static String formatDateKey(Calendar calendar) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Days of the calendar's Gregorian month on which a lunar month begins (lunar day 1). */
    public static List<Integer> monthStarts(Calendar calendar) {
        ArrayList<Integer> days = new ArrayList<>();
        Calendar day = (Calendar) calendar.clone();
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= last; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            if (lunarOf(day).get(ChineseCalendar.DAY_OF_MONTH) == 1) days.add(d);
        }
        return days;
    }

    public static List<Integer> markedDaysOf(Calendar calendar) {
        return monthStarts(calendar);
    }
}
