package cu.pyxel.dtaxidriver.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions of the server's dates.
 */
public class DateConverter {

    private static final String[] MONTHS = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * Parses a date as JavaScript writes it in UTC, with or without milliseconds, e.g.
     * "2019-05-04T15:00:00.000Z" or "2019-05-04T15:00:00Z".
     */
    public static Date convertFromJS(String jsDate) throws ParseException {
        if (jsDate == null)
            throw new ParseException("No date", 0);
        // The pattern is picked by the dot, which appears only in the millisecond form. Locale.US
        // keeps the digits and the 'T' parsed the same on any device locale.
        SimpleDateFormat format = new SimpleDateFormat(jsDate.contains(".")
                ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // 'Z' is matched as a literal, so the zone must be set here; without UTC the time would be
        // read as local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(jsDate);
    }

    /**
     * Spanish name of the month, 0 being January as in Calendar.MONTH.
     */
    public static String getMonthString(int month) {
        // month must be 0 to 11; any other value throws ArrayIndexOutOfBoundsException.
        return MONTHS[month];
    }
}
