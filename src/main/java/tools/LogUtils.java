package tools;

import android.util.Log;

public class LogUtils {
    /**
     * Logcat gets the bare message, a null one as empty; the file gets the "[tag]: msg" form.
     */
    public static void i(String tag, String msg){
        String formatString = formatString(tag, msg);
        Log.i(tag, msg == null ? "" : msg);
        LogFileUtils.writeLogFile(formatString);
    }

    public static String formatString(String tag, String msg){
        String format;
        // A null tag logs the message alone, and a null message becomes empty.
        if(tag == null) {
            format = (msg == null) ? "" : msg;
        } else {
            msg = (msg == null) ? "" : msg;
            format = String.format("[%s]: %s", tag, msg);
        }
        return format;
    }
}
