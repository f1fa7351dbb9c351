/*
 * Checks, on Linux only, that OS detection reports Linux and nothing else, and that OSDirs places
 * the Documents and Desktop folders directly under the user's home.
 */
package utils.ostools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

public class OSDirsTest {

    @Test
    public void linuxDirsUnderHome() {
        // On other systems the test is skipped rather than failed.
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        assertTrue(OS.isLinux() && !OS.isWindows() && !OS.isMacOS());
        String home = System.getProperty("user.home");
        assertEquals(new File(home, "Documents"), OSDirs.getDocumentsDir());
        assertEquals(new File(home, "Desktop"), OSDirs.getDesktopDir());
    }
}
