package dortanix.updater;

import java.io.File;

import dortanix.jwutils.JWSystem;

/**
 * A virtual app of the bundle: a name whose main class the launch property virtual_app.&lt;name&gt; gives.
 */
public class JWApp
{
	private String name;

	private JWApp(String name)
	{
		this.name = name;
	}

	/** The virtual app now running (its name is null when not inside DortaNix). */
	public static JWApp getMyVirtualApp()
	{
		return new JWApp(JWSystem.getMyAppName());
	}

	public String getUserVisibleName()
	{
		return name;
	}

	/** The JWApps folder under the app's master folder, created when missing. */
	public static File getJWAppsFolder(File master)
	{
		File dir = new File(master, "JWApps");
		dir.mkdirs();
		return dir;
	}
}
