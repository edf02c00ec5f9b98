/*
 * Wraps one date, given as a Date or as epoch milliseconds. Each call formats it with a fresh
 * SimpleDateFormat in the default locale, so no formatter is shared between threads.
 */
package cu.pyxel.dtaxidriver.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a date for the driver: day/month/year and 12-hour time.
 */
public class DateFormatter {

    private final Date mDate;

    public DateFormatter(Date date) {
        mDate = date;
    }

    public DateFormatter(long date) {
        this(new Date(date));
    }

    public String formatDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(mDate);
    }

    public String formatTime() {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(mDate);
    }
}
