package lunar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LunaDateUtils {
    /**
     * Zero-pads to two digits, for example 7 -> "07", so parseDate builds an eight-character
     * yyyyMMdd string.
     */
    public static String formatTwoDigits(int i) {
        return String.format(Locale.getDefault(), "%02d", i);
    }

    /**
     * Whole days, truncated toward zero: 36 hours apart gives 1, and -36 hours gives -1.
     */
    public static int daysBetween(Date start, Date end) {
        return (toIntExact(((end.getTime() - start.getTime()) / 86400000L)));
    }

    /**
     * Read in the default time zone.
     */
    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * Returns the {@code int} value that is equal to the argument; throwing an exception if this value overflows an {@code int}
     *
     * @param value the {@code long} value
     * @return the argument as an {@code int}
     * @throws IllegalArgumentException if the {@code argument} overflows an {@code int}
     */
    public static int toIntExact(long value) {
        if ((int) value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Gives midnight in the default time zone. Returns null after printing the stack trace if
     * parsing fails.
     */
    public static Date parseDate(int year, int month, int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        Date date;

        try {
            date = sdf.parse(String.valueOf(year) + formatTwoDigits(month) + formatTwoDigits(day));
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }

        return date;
    }
}
