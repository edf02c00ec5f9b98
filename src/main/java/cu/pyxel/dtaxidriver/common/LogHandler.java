package cu.pyxel.dtaxidriver.common;

import android.util.Log;

import cu.pyxel.dtaxidriver.utils.TextEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogHandler {

    /*This file name should be specify with extension and the '-' character as part of its name,
    * this character is used to replace the date information in its name*/
    public static String APP_LOG_FILE_NAME = "logs-.log";

    private static void writeLog(String level, String tag, String message) {
        String logPath = Variables.getTheInstance().getStoragePath();

        if (FileHandler.isExternalStorageWritable()) {
            File logDir = new File(logPath + "/Dtaxi/Driver/logs/");
            if (!logDir.exists()) {
                FileHandler.createDirectory(logPath + "/Dtaxi/Driver/logs/");
            }
            String newLine = System.getProperty("line.separator");
            Calendar cal = Calendar.getInstance();
            DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Locale.ENGLISH);
            String date = format.format(cal.getTime());
            int monthItem = cal.get(Calendar.MONTH) + 1;
            int dayItem = cal.get(Calendar.DAY_OF_MONTH);
            // The '-' in the name is replaced by "_" and the date as yyyyMMdd, e.g. 5 March 2024
            // gives "logs_20240305.log"; the padding keeps month and day at two digits. The static
            // field keeps its '-', so each day writes to its own file.
            String logFileName = APP_LOG_FILE_NAME.replace("-", "_" + cal.get(Calendar.YEAR) + ( monthItem < 10 ? "0" + monthItem : monthItem) + (dayItem < 10 ? "0" + dayItem : dayItem));

            try {
                // The stream is opened in append mode, so each entry is added after earlier
                // entries in the same file.
                FileOutputStream fOutStream = new FileOutputStream(new File((logPath + "/Dtaxi/Driver/logs/"), logFileName), true);
                OutputStreamWriter osWriter = new OutputStreamWriter(fOutStream);
                osWriter.append(newLine);
                // Each entry is a header line with the full English date, the tag and the level,
                // followed by the message on its own line.
                osWriter.append("<< ").append(date).append(" ").append(tag).append(" ").append(level);
                osWriter.append(newLine);
                osWriter.append(message);
                osWriter.append(newLine);
                osWriter.flush();
                osWriter.close();
                fOutStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("DTAXI_DRIVER", "External storage can't been written.");
        }
    }

    public static void writeInfoLog(String tag, String log) {
        writeLog("INFO: ", tag, log);
        Log.i("DTAXI_DRIVER", log);
    }

    public static void writeWarningLog(String tag, String log) {
        writeLog("WARNING: ", tag, log);
        Log.w("DTAXI_DRIVER", log);
    }

    public static void writeErrorLog(String tag, String log) {
        // Only error messages go through TextEncryption for the file; when it returns null the
        // plain text is written instead. Logcat always receives the plain text.
        String encLog = TextEncryption.encryptText(log, "PLACEHOLDERKEY16");
        if(null!=encLog) {
            writeLog("ERROR: ", tag, encLog);
        } else {
            writeLog("ERROR: ", tag, log);
        }
        Log.e("DTAXI_DRIVER", log);
    }
}
