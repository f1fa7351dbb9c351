package dortanix.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies this process's standard output and error into a log file as well.
 */
public class StdLogging
{
	private static PrintStream originalOut;
	private static PrintStream originalErr;
	private static OutputStream logOut;
	private static File logFile;

	/**
	 * From now on standard output and error also go to dir/name.log (a later call switches to another file).
	 */
	public static synchronized void startLogging(File dir, String name)
	{
		if (originalOut == null)
			{
			originalOut = System.out;
			originalErr = System.err;
			}

		File file = new File(dir, name+".log").getAbsoluteFile().toPath().normalize().toFile();
		logFile = file;
		OutputStream out;
		try
			{
			dir.mkdirs();
			out = new FileOutputStream(file);
			}
		catch (IOException x)
			{
			System.out.println("[StdLogging] Could not open log file "+file+": "+x);
			return;
			}

		OutputStream old = logOut;
		logOut = out;
		System.setOut(new PrintStream(new Tee(originalOut, out), true));
		System.setErr(new PrintStream(new Tee(originalErr, out), true));
		if (old != null)
			{
			try {old.close();} catch (IOException x) {x.printStackTrace();}
			}
		System.out.println("[StdLogging] Logging to "+file);
	}

	/** The log file of the latest startLogging call, or null when logging was never started. */
	public static synchronized File getLogFile()
	{
		return logFile;
	}

	/** Writes to the original stream and to the log file. */
	private static class Tee
	extends OutputStream
	{
		private OutputStream console;
		private OutputStream log;

		Tee(OutputStream console, OutputStream log)
		{
			this.console = console;
			this.log = log;
		}

		public void write(int b)
		throws IOException
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		public void write(byte[] b, int off, int len)
		throws IOException
		{
			console.write(b, off, len);
			synchronized (log)
				{
				log.write(b, off, len);
				}
		}

		public void flush()
		throws IOException
		{
			console.flush();
		}
	}
}
