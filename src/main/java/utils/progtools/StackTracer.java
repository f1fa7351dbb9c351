package utils.progtools;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns stack traces into strings.
 */
public class StackTracer {

	/** The stack trace as printStackTrace would print it. */
	public static String getStacktrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
