/*
 * Checks that AtomicFileOutputStream leaves the file's old content in place through writes and
 * flush, swaps in the new content only on close, and leaves no temporary file beside the target.
 */
package utils.files;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtomicFileOutputStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void targetReplacedOnlyOnClose() throws Exception {
        File report = new File(tmp.getRoot(), "report.html");
        FileUtil.writeFile(report, "old".getBytes());
        AtomicFileOutputStream out = new AtomicFileOutputStream(report);
        out.write("new report".getBytes());
        out.flush();
        assertEquals("old", new String(Files.readAllBytes(report.toPath())));
        out.close();
        assertEquals("new report", new String(Files.readAllBytes(report.toPath())));
        // Only the target remains in the folder, so no temporary file was left next to it.
        assertArrayEquals(new String[] {"report.html"}, tmp.getRoot().list());
    }
}
