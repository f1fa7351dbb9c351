/*
 * Windows only: written for Windows and its reg.exe, not run on other systems.
 */
package dortanix.jwutils;

import java.io.File;
import java.util.ArrayList;

import utils.ostools.RunCommandGetOutput;

/**
 * Registers URL schemes for the current user (HKCU\Software\Classes\<scheme>), so that opening such a URL
 * starts a virtual app, which then finds the URL through getRequestedURL().
 */
public class JWWindowsOS
{
	/** System property that the registered command sets to the URL that Windows was asked to open. */
	private static final String REQUESTED_URL = "dortanix.requested.url";

	/**
	 * Registers the scheme for the current user: opening such a URL starts the virtual app (with this
	 * process's launch properties) and hands it the URL.
	 */
	public static void registerURLSchemeForVirtualApp(String scheme, String virtualApp)
	{
		try
			{
			File launchFile = new File(JWSystem.getAllAppVersionsSharedFolder(), scheme+"URLHandler.properties");
			ArrayList command = JWSystem.getLaunchCommand(virtualApp, null, launchFile, false);
			// the URL (%1) goes in as a system property, before the main class
			command.add(command.size() - 1, "-D"+REQUESTED_URL+"=%1");
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<command.size(); i++)
				{
				if (i > 0) sb.append(' ');
				sb.append("\\\"").append(command.get(i)).append("\\\"");
				}

			String key = "HKCU\\Software\\Classes\\"+scheme;
			reg(new String[] {"reg", "add", key, "/ve", "/d", "URL:"+scheme+" Protocol", "/f"});
			reg(new String[] {"reg", "add", key, "/v", "URL Protocol", "/d", "", "/f"});
			reg(new String[] {"reg", "add", key+"\\shell\\open\\command", "/ve", "/d", sb.toString(), "/f"});
			System.out.println("[JWWindowsOS] Registered URL scheme "+scheme+" for virtual app "+virtualApp);
			}
		catch (Exception x)
			{
			System.out.println("[JWWindowsOS] Could not register URL scheme "+scheme+": "+x);
			}
	}

	private static void reg(String[] command)
	{
		String[] output = RunCommandGetOutput.runCommandGetOutput(command);
		System.out.println("[JWWindowsOS] "+output[0]+output[1]);
	}

	/** The URL that this launch was started to open, or "" when none. */
	public static String getRequestedURL()
	{
		return System.getProperty(REQUESTED_URL, "");
	}
}
