/*
 * Appends timestamped lines to a fixed log file under the app's external-storage files folder.
 * Each write takes a shared lock, creates the folder if needed, appends "[MM-dd HH:mm:ss] message"
 * plus CRLF, and closes the file. Errors are printed and swallowed, so logging never throws to
 * callers.
 */
package tools;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogFileUtils {
    private static String fileName = "operationLog-log.log";
    private static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Android/data/com.example.clockIn/files/";
    /**
     * A single static monitor serializes writers in this process, so lines from different threads
     * don't interleave.
     */
    private static Object lock = new Object();

    public static void writeLogFile(final String message) {
        synchronized (lock) {
            try {
                createFile();
                File file = new File(filePath + fileName);
                FileWriter fileWriter;
                if (file.exists()){
                    fileWriter = new FileWriter(file,true);
                }else{
                    fileWriter = new FileWriter(file,false);
                }
                try {
                    // The pattern has no year, so entries from different years cannot be told
                    // apart.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
                    fileWriter.write(String.format("[%s] %s",sdf.format(new Date()),message));
                    fileWriter.write('\r');
                    fileWriter.write('\n');
                    fileWriter.flush();
                } finally {
                    fileWriter.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void createFile() {
        File file = new File(filePath);
        if (!file.exists()) {
            // mkdirs also creates the missing parents.
            file.mkdirs();
        }
    }
}
