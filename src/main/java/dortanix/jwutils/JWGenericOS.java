package dortanix.jwutils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Process and file-permission tools that work the same on every OS.
 */
public class JWGenericOS
{
	private static JWGenericOS instance = new JWGenericOS();

	public static JWGenericOS getInstance()
	{
		return instance;
	}

	public int getCurrentProcessID()
	{
		return (int)ProcessHandle.current().pid();
	}

	/**
	 * Ends the process with that pid (asks it to end, then forces it after 5 seconds).
	 * @return true when the process has ended
	 */
	public static boolean terminateProcess(int pid)
	{
		ProcessHandle process = ProcessHandle.of(pid).orElse(null);
		if (process == null) return false;
		if (!process.destroy()) return false;
		try
			{
			process.onExit().get(5, TimeUnit.SECONDS);
			}
		catch (Exception x)
			{
			System.out.println("[JWGenericOS] Process "+pid+" still running, forcing it to end");
			process.destroyForcibly();
			try {process.onExit().get(5, TimeUnit.SECONDS);} catch (Exception xx) {}
			}
		return !process.isAlive();
	}

	/**
	 * Makes f readable by every user; folders, and scripts (already runnable, or named *.sh), also become
	 * runnable by every user. With recursive, a folder's contents too.
	 */
	public static void setReadableForAllUsers(File f, boolean recursive)
	{
		f.setReadable(true, false);
		if (f.isDirectory())
			{
			f.setExecutable(true, false);
			File[] files = f.listFiles();
			if (recursive && files != null)
				{
				for (int i=0; i<files.length; i++) setReadableForAllUsers(files[i], true);
				}
			}
		else if (f.canExecute() || f.getName().endsWith(".sh"))
			{
			f.setExecutable(true, false);
			}
	}
}
