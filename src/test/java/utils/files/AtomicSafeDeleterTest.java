/*
 * Checks that deleteIfNotInUse removes a folder together with its whole tree, reports success when
 * the folder does not exist, and also clears a leftover app.pending_deletion folder from an
 * earlier run, so that the parent ends up empty in both cases.
 */
package utils.files;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtomicSafeDeleterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletesFolderWithAllItHolds() throws Exception {
        File folder = new File(tmp.getRoot(), "app");
        FileUtil.writeFile(new File(folder, "a/b/c.txt"), "x".getBytes());
        assertTrue(AtomicSafeDeleter.deleteIfNotInUse(folder));
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }

    @Test
    public void targetGoneAndLeftoverFromEarlierRun() throws Exception {
        File folder = new File(tmp.getRoot(), "app");
        // A folder that does not exist counts as deleted.
        assertTrue(AtomicSafeDeleter.deleteIfNotInUse(folder));
        FileUtil.writeFile(new File(tmp.getRoot(), "app.pending_deletion/old/f"), "x".getBytes());
        FileUtil.writeFile(new File(folder, "f"), "y".getBytes());
        assertTrue(AtomicSafeDeleter.deleteIfNotInUse(folder));
        // The root is empty, so the leftover named after the target with the .pending_deletion
        // suffix went too.
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }
}
