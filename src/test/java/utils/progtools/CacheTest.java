/*
 * Checks that a Cache with room for two entries drops the first-added key when a third is added,
 * and that ProcessPrinter copies a child process's standard output and standard error into
 * separate streams.
 */
package utils.progtools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CacheTest {

    @Test
    public void dropsTheOldestFirst() {
        Cache cache = new Cache("test", 2);
        cache.addToCache("a", "a");
        cache.addToCache("b", "b");
        cache.addToCache("c", "c");
        assertFalse(cache.containsKey("a"));
        assertTrue(cache.containsKey("b") && cache.containsKey("c"));
    }

    /** MacOSServiceManager reads ps output right after this */
    @Test(timeout = 10000)
    public void processPrinterCopiesBothStreamsToTheEnd() throws Exception {
        // The sleep makes the output arrive after ProcessPrinter is constructed, so the asserts
        // right after the constructor only pass if it waits for both streams to end.
        Process p = Runtime.getRuntime().exec(new String[] {"sh", "-c", "sleep 0.3; echo out; echo err >&2; echo more"});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        new ProcessPrinter(p, out, err);
        assertEquals("out\nmore\n", out.toString());
        assertEquals("err\n", err.toString());
        p.waitFor();
    }
}
