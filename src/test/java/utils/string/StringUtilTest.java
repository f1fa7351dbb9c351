/*
 * Checks StringUtil's text-to-boolean parsing and its null-aware equality, and the Normaliser
 * helpers that drop, replace or strip characters in names.
 */
package utils.string;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void stringToBoolean() {
        assertTrue(StringUtil.stringToBoolean("Yes") && StringUtil.stringToBoolean("ON") && StringUtil.stringToBoolean("true"));
        assertFalse(StringUtil.stringToBoolean("off", true) || StringUtil.stringToBoolean("No", true));
        // With a default of true, unrecognised text and null both give true; the one-argument form
        // gives false for unrecognised text.
        assertTrue(StringUtil.stringToBoolean("maybe", true) && StringUtil.stringToBoolean(null, true));
        assertFalse(StringUtil.stringToBoolean("maybe"));
        assertTrue(StringUtil.equal(null, null) && !StringUtil.equal("a", null) && !StringUtil.equal(null, "a"));
    }

    @Test
    public void normaliser() {
        // normaliseShort drops spaces, dashes and dots, while normaliseLong turns spaces and dots
        // into underscores.
        assertEquals("Failrun1loglog", Normaliser.normaliseShort("Fail - run 1 - log.log"));
        assertEquals("a_b_c", Normaliser.normaliseLong("a b.c"));
        assertEquals("aGb", Normaliser.safeWithoutNormalising("a b"));
        assertEquals("it's", Normaliser.removeQuotes("\"'it's'\""));
        assertEquals("abc", Normaliser.stripChar("a-b-c", '-'));
    }
}
