/*
 * Checks that a logged line is appended to operationLog-log.log in LogFileUtils' folder, and how
 * formatString treats a null tag or message.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void logLineIsAppendedInTheAppFolderThatItCreates() throws Exception {
        // LogFileUtils fixes its folder when it first loads, in the external storage of that test.
        Field filePath = LogFileUtils.class.getDeclaredField("filePath");
        filePath.setAccessible(true);
        File folder = new File((String) filePath.get(null));

        LogUtils.i("Clock", "in at 9:00");

        // The last line is taken because the file is appended to and may hold earlier lines.
        List<String> lines = Files.readAllLines(new File(folder, "operationLog-log.log").toPath());
        String last = lines.get(lines.size() - 1);
        assertTrue(last, last.matches("\\[\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[Clock]: in at 9:00"));
    }

    @Test
    public void formatStringTakesNullTagAndMessage() {
        // A null tag leaves the message bare, and a null message becomes empty. A tag alone still
        // gets its brackets, colon and space.
        assertEquals("msg", LogUtils.formatString(null, "msg"));
        assertEquals("", LogUtils.formatString(null, null));
        assertEquals("[tag]: ", LogUtils.formatString("tag", null));
    }
}
