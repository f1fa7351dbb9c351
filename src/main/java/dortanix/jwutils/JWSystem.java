package dortanix.jwutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import dortanix.jwutils.service.JWServiceApp;
import dortanix.jwutils.test.JWTesting;
import dortanix.logging.StdLogging;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

/**
 * What a virtual app knows of its DortaNix setting (bundle, version, folders, launch properties), and
 * how it starts other virtual apps of its bundle: forked, or through a saved launcher.
 */
public class JWSystem
{
	/** The launch property, or "" when there is none. */
	public static String getAppLaunchProperty(String key)
	{
		return JWLaunchProperties.getProperty(key);
	}

	public static String getAppBundleName()
	{
		return getAppLaunchProperty("app_bundle_name");
	}

	/** The version of the app bundle; throws when not running inside DortaNix. */
	public static String getAppBundleVersion()
	throws Exception
	{
		String version = getAppLaunchProperty("app_bundle_version");
		if (version.length() == 0) throw new Exception("Not running inside DortaNix (no app_bundle_version launch property)");
		return version;
	}

	/** The name of the virtual app now running, or null when unset. */
	public static String getMyAppName()
	{
		String name = getAppLaunchProperty("app_name");
		if (name.length() == 0) return null;
		return name;
	}

	/** This version's folder (its parent is the app's master folder); the working directory when not set. */
	public static File getAppFolder()
	{
		String folder = getAppLaunchProperty("app_folder");
		if (folder.length() == 0) return new File(System.getProperty("user.dir"));
		return new File(folder).getAbsoluteFile();
	}

	/** The folder that all versions of the app share (in the master folder), created when missing. */
	public static File getAllAppVersionsSharedFolder()
	{
		String name = JWTesting.FAKE_CONFIG_FOLDER;
		if (name == null) name = "JWAppsSharedConfig";
		File dir = new File(getAppFolder().getParentFile(), name);
		dir.mkdirs();
		return dir;
	}

	/** The update URL, or "" when none. */
	public static String getUpdateURL()
	{
		return getAppLaunchProperty("update_url");
	}

	/** Changes the update URL here and in every virtual app forked or saved after. */
	public static void overrideSourceLauncherUpdateURL(URL url)
	{
		JWLaunchProperties.overrideDynamicProperty("update_url", url.toString());
	}

	/** The file that StdLogging writes; when logging was not started, starts it into the temp folder. */
	public static synchronized File getMyLogFile()
	{
		if (StdLogging.getLogFile() == null)
			{
			StdLogging.startLogging(new File(System.getProperty("java.io.tmpdir")), "dortanix-"+ProcessHandle.current().pid());
			}
		return StdLogging.getLogFile();
	}

	/**
	 * Writes into dir a runnable launcher that starts the virtual app with this process's launch properties
	 * plus the given ones. Its launch properties are kept beside it, in shortcutName.properties.
	 * @param console on Windows, true runs java.exe (with a console), false javaw.exe
	 * @return the launcher
	 */
	public static File saveLauncherShortcutForVirtualApp(File dir, String shortcutName, String virtualApp, Properties properties, boolean console)
	throws IOException
	{
		dir.mkdirs();
		File launchFile = new File(dir, shortcutName+".properties");
		ArrayList command = getLaunchCommand(virtualApp, properties, launchFile, console);

		StringBuffer sb = new StringBuffer();
		if (OS.isWindows())
			{
			sb.append("@echo off\r\n");
			sb.append("rem Starts the DortaNix virtual app "+virtualApp+"\r\n");
			for (int i=0; i<command.size(); i++)
				{
				sb.append('"').append(((String)command.get(i)).replace("%", "%%")).append("\" ");
				}
			sb.append("%*\r\n");
			}
		else
			{
			sb.append("#!/bin/sh\n");
			sb.append("# Starts the DortaNix virtual app "+virtualApp+"\n");
			sb.append("exec");
			for (int i=0; i<command.size(); i++)
				{
				sb.append(" '").append(((String)command.get(i)).replace("'", "'\\''")).append("'");
				}
			sb.append(" \"$@\"\n");
			}

		File launcher = getLauncherLocationForVirtualApp(dir, shortcutName);
		OutputStream out = new FileOutputStream(launcher);
		try
			{
			out.write(sb.toString().getBytes("UTF-8"));
			}
		finally
			{
			out.close();
			}
		launcher.setExecutable(true);
		System.out.println("[JWSystem] Saved launcher "+launcher+" for virtual app "+virtualApp);
		return launcher;
	}

	/** Where saveLauncherShortcutForVirtualApp puts the launcher. */
	public static File getLauncherLocationForVirtualApp(File dir, String shortcutName)
	{
		if (OS.isWindows()) return new File(dir, shortcutName+".bat");
		return new File(dir, shortcutName);
	}

	/**
	 * Starts the virtual app in a new JVM with this process's launch properties plus the given ones.
	 * @param args its arguments (null for none)
	 * @param inheritOutput true sends its output to this process's output; false discards it
	 * @param waitFor true waits for it to end
	 */
	public static Process forkVirtualApp(String virtualApp, Properties properties, String[] args, boolean inheritOutput, boolean waitFor)
	throws IOException, InterruptedException
	{
		final File launchFile = File.createTempFile("dortanix-launch", ".properties");
		ArrayList command;
		try
			{
			command = getLaunchCommand(virtualApp, properties, launchFile, true);
			}
		catch (IOException x)
			{
			launchFile.delete();
			throw x;
			}
		if (args != null)
			{
			for (int i=0; i<args.length; i++) command.add(args[i]);
			}

		ProcessBuilder pb = new ProcessBuilder(command);
		if (inheritOutput)
			{
			pb.redirectOutput(Redirect.INHERIT);
			pb.redirectError(Redirect.INHERIT);
			}
		else
			{
			pb.redirectOutput(Redirect.DISCARD);
			pb.redirectError(Redirect.DISCARD);
			}
		System.out.println("[JWSystem] Forking virtual app "+virtualApp);
		Process process = pb.start();
		process.getOutputStream().close();
		// the launch file is left for the app to read; removed when it ends
		process.onExit().thenRun(new Runnable()
		{
			public void run()
			{
				launchFile.delete();
			}
		});
		if (waitFor) process.waitFor();
		return process;
	}

	/**
	 * Writes the launch properties of a virtual app into launchFile (this process's launch properties as
	 * handed on, the given ones, app_name and the absolute app_folder) and gives the command that starts it:
	 * this JVM's java and class path by absolute paths, then the main class.
	 */
	static ArrayList getLaunchCommand(String virtualApp, Properties properties, File launchFile, boolean console)
	throws IOException
	{
		String mainClass;
		if (JWServiceApp.VAPP_NAME.equals(virtualApp)) mainClass = "dortanix.jwutils.service.ManageService";
		else mainClass = getAppLaunchProperty("virtual_app."+virtualApp);
		if (mainClass.length() == 0) throw new IOException("Unknown virtual app '"+virtualApp+"' (no virtual_app."+virtualApp+" launch property)");

		Properties p = JWLaunchProperties.getPropertiesToHandOn();
		if (properties != null) p.putAll(properties);
		p.setProperty("app_name", virtualApp);
		p.setProperty("app_folder", getAppFolder().getAbsolutePath());
		OutputStream out = new FileOutputStream(launchFile);
		try
			{
			p.store(out, "DortaNix launch properties of virtual app "+virtualApp);
			}
		finally
			{
			out.close();
			}

		String java = "java";
		if (OS.isWindows()) java = console ? "java.exe" : "javaw.exe";
		String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
		StringBuffer classPath = new StringBuffer();
		for (int i=0; i<cp.length; i++)
			{
			if (i > 0) classPath.append(File.pathSeparator);
			classPath.append(new File(cp[i]).getAbsolutePath());
			}

		ArrayList command = new ArrayList();
		command.add(new File(new File(System.getProperty("java.home"), "bin"), java).getAbsolutePath());
		command.add("-cp");
		command.add(classPath.toString());
		command.add("-D"+JWLaunchProperties.LAUNCH_PROPERTIES_FILE+"="+launchFile.getAbsolutePath());
		command.add(mainClass);
		return command;
	}
}
