/*
 * macOS only: written for macOS (its osascript and the JDK's open-URI events), not run on other systems.
 */
package dortanix.jwutils;

import java.awt.Desktop;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;

import utils.ostools.RunCommandGetOutput;

/**
 * Custom URL schemes on macOS: makes an app bundle their handler, and passes the URLs that the OS opens
 * this app with to a listener.
 */
public class JWMacOS
{
	private static String requestedURL = "";

	/** Makes the app with that bundle identifier the handler of the URL scheme (through Launch Services). */
	public static void registerAppAsURLHandler(String scheme, String bundleID)
	{
		String script = "ObjC.import('CoreServices'); $.LSSetDefaultHandlerForURLScheme($('"+scheme+"'), $('"+bundleID+"'))";
		String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] {"osascript", "-l", "JavaScript", "-e", script});
		System.out.println("[JWMacOS] Made "+bundleID+" the handler of URL scheme "+scheme+" (result: "+output[0].trim()+" "+output[1].trim()+")");
	}

	/** Passes each URL that the OS opens this app with to the listener. */
	public static void setOSXEventListener(final JWOSXEventListener listener)
	{
		Desktop.getDesktop().setOpenURIHandler(new OpenURIHandler()
		{
			public void openURI(OpenURIEvent e)
			{
				String url = e.getURI().toString();
				synchronized (JWMacOS.class)
					{
					if (requestedURL.length() == 0) requestedURL = url;
					}
				listener.openURL(url);
			}
		});
	}

	/** The first URL that this launch was asked to open, or "" when none (yet). */
	public static synchronized String getRequestedURL()
	{
		return requestedURL;
	}
}
