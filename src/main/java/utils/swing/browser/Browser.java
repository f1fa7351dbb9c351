package utils.swing.browser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import utils.ostools.OS;

/**
 * Opens a URL in the desktop's browser: java.awt.Desktop when it can browse, else the OS's opener
 * (the macOS and Windows openers are written for those systems and not run here).
 */
public class Browser {

    public static void openURL(URL url) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(url.toURI());
                return;
            } catch (URISyntaxException x) {
                throw new IOException("Bad URL " + url + ": " + x.getMessage());
            }
        }
        String[] cmd;
        if (OS.isMacOS()) cmd = new String[] {"open", url.toString()};
        else if (OS.isWindows()) cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url.toString()};
        else cmd = new String[] {"xdg-open", url.toString()};
        System.out.println("[Browser] Opening " + url + " with " + cmd[0]);
        new ProcessBuilder(cmd).inheritIO().start();
    }
}
