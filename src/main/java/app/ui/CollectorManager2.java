package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads the child-mode rules' day stamps ("yyyy-MM-dd", local time, as ChildModeStore.todayDate
 * writes them) back into a calendar, so a rule can tell which weekday a stored day was.
 */
public final class CollectorManager2 {
    private CollectorManager2() {
    }

    /** The start of {@code day} in the default time zone; a malformed day throws. */
    public static Calendar parseDay(String day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(day));
        } catch (ParseException error) {
            throw new IllegalArgumentException("儿童模式日期无效", error);
        }
        return calendar;
    }
}
