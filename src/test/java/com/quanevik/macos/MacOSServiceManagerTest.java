/*
 * Checks that PListCreator builds launchd property-list text with the label, program arguments,
 * keep-alive flag, working directory and session types in a fixed tab-indented layout, with markup
 * characters in values escaped, and that CharStack splits a line of "w -h" output into its user
 * and terminal fields.
 */
package com.quanevik.macos;

import static org.junit.Assert.*;

import org.junit.Assume;
import org.junit.Test;

import utils.string.CharStack;

public class MacOSServiceManagerTest {

    @Test
    public void pListForAgent() {
        String plist = PListCreator.getPList("com.example.svc", null, new String[] {"open", "-W"}, true, "/opt/svc",
                new String[] {"Aqua", "LoginWindow"}, false);
        // The keys are matched as exact substrings, so the tabs, newlines and key order are all
        // part of what is checked.
        assertTrue(plist, plist.endsWith("</plist>\n") && plist.contains("<key>Label</key>\n\t<string>com.example.svc</string>\n\t<key>ProgramArguments</key>\n"
                + "\t<array>\n\t\t<string>open</string>\n\t\t<string>-W</string>\n\t</array>\n"));
        assertTrue(plist.contains("<key>KeepAlive</key>\n\t<true/>\n\t<key>WorkingDirectory</key>\n\t<string>/opt/svc</string>\n"
                + "\t<key>LimitLoadToSessionType</key>\n\t<array>\n\t\t<string>Aqua</string>\n\t\t<string>LoginWindow</string>\n"));
        // With the last argument false, the output carries no AbandonProcessGroup key.
        assertFalse(plist.contains("AbandonProcessGroup"));
    }

    @Test
    public void pListEscapesMarkupInValues() {
        String plist = PListCreator.getPList("com.example.svc", null, new String[] {"open", "/Apps/A&B <1>.app"}, true,
                "/opt/R&D", null, false);
        // The ampersand and angle brackets are escaped both in program arguments and in the
        // working directory.
        assertTrue(plist, plist.contains("\t\t<string>/Apps/A&amp;B &lt;1&gt;.app</string>\n")
                && plist.contains("\t<string>/opt/R&amp;D</string>\n"));
    }

    /** as getAllConsoleUsers reads a line of "w -h" */
    @Test
    public void consoleUsersFromW() {
        CharStack cs = new CharStack("  alice    console  -     Mon09   2days -");
        cs.popWhitespace();
        assertEquals("alice", cs.popText(true));
        cs.popWhitespace();
        assertEquals("console", cs.popText(true));
        // An empty stack gives an empty string, not null.
        assertEquals("", new CharStack("").popText(true));
        // On any other system, Assume skips the rest of the test rather than failing it; the
        // CharStack checks above have already run by then.
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
        assertEquals(0, MacOSServiceManager.getAllConsoleUsers().length); // Linux terminals are never "console"
    }
}
