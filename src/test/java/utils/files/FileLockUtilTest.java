/*
 * Tests FileLockUtil in one JVM and across processes. This class's main runs as a child JVM that
 * takes an exclusive lock and signals LOCKED on stderr, and it keeps the lock until its stdin is
 * closed. The other tests cover a shared lock held within the same JVM, a lock file that does not
 * exist, a missing parent folder, and read permission for others after locking.
 */
package utils.files;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLockUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** child JVM: locks args[0] until stdin closes */
    public static void main(String[] args) throws Exception {
        FileLockUtil.LockResult lock = FileLockUtil.lockFile(new File(args[0]));
        System.err.println("LOCKED");
        // The loop ends only when the parent closes the pipe and read returns -1.
        while (System.in.read() >= 0) {}
        FileLockUtil.releaseLock(lock);
    }

    @Test(timeout = 10000)
    public void sharedLockIsSeenAsLockedAsInMain() throws Exception {
        File file = new File(tmp.getRoot(), "test.lock");
        FileUtil.writeFile(file, "1234".getBytes());
        FileLockUtil.LockResult result = FileLockUtil.sharedLockFile(file, false);
        assertTrue(result.lock.isShared());
        assertTrue(FileLockUtil.isFileCurrentlyLocked(file)); // held on another channel
        // Taking the shared lock leaves the file's content unchanged.
        assertEquals("1234", new String(Files.readAllBytes(file.toPath())));
        FileLockUtil.releaseLock(result);
        assertFalse(FileLockUtil.isFileCurrentlyLocked(file));
    }

    @Test(timeout = 10000)
    public void lockHeldByAnotherProcess() throws Exception {
        File file = tmp.newFile("svc.lock");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), FileLockUtilTest.class.getName(), file.getPath()).start();
        try {
            byte[] buf = new byte[6];
            // readFully blocks until all six bytes arrive, so the child holds the lock before the
            // checks run; the test timeout guards against a child that never signals.
            new java.io.DataInputStream(p.getErrorStream()).readFully(buf);
            assertEquals("LOCKED", new String(buf));
            assertTrue(FileLockUtil.isFileCurrentlyLocked(file));
            // tryLockFile gives null instead of waiting while another process holds the lock.
            assertNull(FileLockUtil.tryLockFile(file));
            // Closing stdin ends the child's loop, so it releases the lock and exits; destroy in
            // finally only matters when a check fails first.
            p.getOutputStream().close();
            p.waitFor();
        } finally {
            p.destroy();
        }
        assertFalse(FileLockUtil.isFileCurrentlyLocked(file));
    }

    @Test
    public void missingLockFileAndReadableForAll() throws Exception {
        File file = new File(tmp.getRoot(), "none.lock");
        // Checking a missing file does not create it.
        assertFalse(FileLockUtil.isFileCurrentlyLocked(file));
        assertFalse(file.exists());
        // A missing parent folder gives null, not an exception.
        assertNull(FileLockUtil.lockFile(new File(tmp.getRoot(), "nodir/x.lock")));

        Files.createFile(file.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        FileLockUtil.LockResult lock = FileLockUtil.tryLockFile(file);
        assertNotNull(lock);
        FileLockUtil.releaseLock(lock);
        // Locking a file that was rw------- leaves it readable by others.
        assertTrue(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }
}
