/*
 * Writes numbered lines through a CheapTimingPrintStream into a CircularLogStream file until the
 * log shows its third lap, then checks the layout. The file should hold a linear start of more
 * than 300 bytes, a marker, and a ring whose first line after the marker is the last line written,
 * tagged ##3##.
 */
package utils.progtools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CircularLogStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void linearStartThenCirclesTwice() throws Exception {
        File file = new File(tmp.getRoot(), "clog.log");
        CircularLogStream clog = new CircularLogStream(file, 300, 700);
        PrintStream pout = new CheapTimingPrintStream(clog);
        int lines = 0;
        String log = "";
        // Rereads the whole file after each line and stops once a line tagged ##3## appears, or
        // after 1000 lines so that a broken stream cannot loop forever.
        while (!log.contains("##3## | ") && lines < 1000) {
            pout.println("line " + lines++);
            log = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        }
        clog.close();
        // Each line starts with eight digits and a "+" number in parentheses, both added by
        // CheapTimingPrintStream.
        assertTrue(log, log.matches("(?s)\\d{8} \\(\\+ *\\d+\\) line 0\n\\d{8} \\(\\+ *\\d+\\) line 1\n.*"));
        // Adds 8, the length of the marker, so that chop points just past it.
        int chop = log.indexOf("'.--.'\n\n") + 8;
        assertTrue(chop > 300);
        String first = log.substring(chop).trim(); // the circle begins where the linear start ended
        first = first.substring(0, first.indexOf('\n'));
        assertTrue(first, first.matches("##3## \\| \\d{8} \\(\\+ *\\d+\\) line " + (lines - 1)));
        // The previous lap's lines keep a --2-- tag, the first lap's tag is gone, and no tagged
        // line is empty.
        assertTrue(log.contains("\n--2-- | ") && !log.contains("##1##") && !log.contains("| \n"));
        // The file stays within 1000 bytes (300 + 700) plus one line and its newline.
        assertTrue(log.length() <= 1000 + first.length() + 1);
    }
}
