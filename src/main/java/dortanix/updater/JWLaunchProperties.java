package dortanix.updater;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launch properties that DortaNix's launcher hands to this virtual app: a Java properties file
 * named by the system property dortanix.launch.properties, read on first use.
 * Plain overrides change a value in this process only; dynamic overrides are also handed on to every
 * virtual app that this process forks or saves a launcher for.
 */
public class JWLaunchProperties
{
	/** System property naming the launch-properties file. */
	public static final String LAUNCH_PROPERTIES_FILE = "dortanix.launch.properties";

	private static JWLaunchProperties current;
	private static boolean setUp = false;

	/** The properties as handed over (or added as static ones). */
	private Properties handedOver = new Properties();
	/** The dynamic overrides, handed on to forks and launchers. */
	private Properties dynamic = new Properties();
	/** What this process sees: handed over + every override. */
	private Properties values = new Properties();

	private static synchronized JWLaunchProperties getCurrent()
	{
		if (current == null)
			{
			current = new JWLaunchProperties();
			String fileName = System.getProperty(LAUNCH_PROPERTIES_FILE);
			if (fileName != null && fileName.length() > 0)
				{
				try
					{
					InputStream in = new FileInputStream(fileName);
					try
						{
						current.handedOver.load(in);
						}
					finally
						{
						in.close();
						}
					current.values.putAll(current.handedOver);
					setUp = true;
					}
				catch (IOException x)
					{
					System.out.println("[JWLaunchProperties] Could not read launch properties "+fileName+": "+x);
					}
				}
			}
		return current;
	}

	/** True once launch properties were handed over, or test properties were set up. */
	public static synchronized boolean isDortaNixSetup()
	{
		getCurrent();
		return setUp;
	}

	/** Makes an empty set of launch properties current and returns it. */
	public static synchronized JWLaunchProperties setUpTestProperties()
	{
		current = new JWLaunchProperties();
		setUp = true;
		return current;
	}

	public void addStaticProperty(String key, String value)
	{
		synchronized (JWLaunchProperties.class)
			{
			handedOver.setProperty(key, value);
			values.setProperty(key, value);
			}
	}

	/** The value of a launch property, or "" when there is none. */
	public static synchronized String getProperty(String key)
	{
		return getCurrent().values.getProperty(key, "");
	}

	/** Changes a launch property in this process only. */
	public static synchronized void overrideProperty(String key, String value)
	{
		getCurrent().values.setProperty(key, value);
	}

	/** Changes a launch property in this process and in every virtual app forked or saved after. */
	public static synchronized void overrideDynamicProperty(String key, String value)
	{
		getCurrent().values.setProperty(key, value);
		current.dynamic.setProperty(key, value);
	}

	/** The launch properties to hand on to a forked or launched virtual app: the handed-over ones plus the dynamic overrides. */
	public static synchronized Properties getPropertiesToHandOn()
	{
		Properties p = new Properties();
		p.putAll(getCurrent().handedOver);
		p.putAll(current.dynamic);
		return p;
	}
}
