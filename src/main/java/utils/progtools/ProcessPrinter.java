package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process's standard output and standard error to the given streams. The constructor
 * returns once both have been copied to their end.
 */
public class ProcessPrinter {

	public ProcessPrinter(Process p, OutputStream out, OutputStream err) {
		// standard error goes on its own thread so neither pipe can fill up and stall the process
		Thread errCopier = startCopy(p.getErrorStream(), err);
		copy(p.getInputStream(), out);
		boolean interrupted = false;
		while (true) {
			try {
				errCopier.join();
				break;
			} catch (InterruptedException x) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	private static Thread startCopy(final InputStream in, final OutputStream out) {
		Thread t = new Thread("ProcessPrinter stderr") {
			public void run() {
				copy(in, out);
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		} catch (IOException x) {
			System.out.println("[ProcessPrinter] Copy stopped: " + x);
		} finally {
			try { in.close(); } catch (IOException x) {}
		}
	}
}
