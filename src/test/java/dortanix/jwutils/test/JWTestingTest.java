/*
 * Starts a JWTesting report server on a free port, with logging into a temp folder, reports
 * several attempts, results and a status, and polls /report.html until the failed attempt's log
 * link appears. It then checks the report's text, fetches the log through that link, and tests the
 * root redirect, a refused path that climbs out of the served folder, and /terminate ending the
 * run. The finally block removes the JWAutomation- folders that the run created in the working
 * directory, together with the log folder.
 */
package dortanix.jwutils.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import dortanix.logging.StdLogging;
import utils.files.FileUtil;

public class JWTestingTest
{
	/** "code location\nbody" of a GET, redirects not followed */
	private static String get(int port, String path)
	throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"+port+path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		int code = c.getResponseCode();
		// For codes of 400 and above, getInputStream throws, and the body is read from the error
		// stream instead.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
		in.close();
		// A response without a Location header gives "null", which is why a plain page starts with
		// "200 null".
		return code+" "+c.getHeaderField("Location")+"\n"+bout.toString("UTF-8");
	}

	/** the report's text without its tags, spaces collapsed */
	private static String text(String html)
	{
		// Tags become spaces, so table cells read as space-separated words, for example "Make Tea
		// kettle 1 1 0".
		return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
	}

	@Test
	public void reportServerFollowsTestInstances()
	throws Exception
	{
		File logs = Files.createTempDirectory("jwtesting").toFile();
		List before = Arrays.asList(new File(".").list());
		try
			{
			StdLogging.startLogging(logs, "instance");
			// Port 0 lets the system pick a free port, which getHttpPort then reports.
			JWTesting jwa = JWTesting.createReportServer(0);
			int port = jwa.getHttpPort();
			assertTrue(JWTesting.amTesting());

			JWTesting.reportAttempt("Make Tea", "kettle", 60000);
			JWTesting.reportSuccess("Make Tea");
			JWTesting.reportAttempt("Make Coffee", "machine", 200);
			JWTesting.reportFail("Make Coffee", "no beans");
			JWTesting.reportAttempt("Bake Cake", "oven", 60000);
			JWTesting.reportStatus("Oven", "preheating");

			String report = "";
			long end = System.currentTimeMillis() + 8000;
			// The report is not ready at once, so this waits up to 8 s for the log link of the
			// failed attempt.
			while (!report.contains("(log)") && System.currentTimeMillis() < end)
				{
				Thread.sleep(200);
				report = get(port, "/report.html");
				}
			String t = text(report);
			assertTrue(t, t.startsWith("200 null"));
			// The columns after the name and target are attempts, successes and fails.
			assertTrue(t, t.contains("Make Tea kettle 1 1 0 "));
			assertTrue(t, t.contains("Make Coffee machine 1 0 1 (log)"));
			assertTrue(t, t.contains("Bake Cake oven 1 0 1...? (0m 5")); // still within its timeout
			assertTrue(t, t.contains("Oven preheating")); // messages after a fail are still read

			Matcher m = Pattern.compile("href='([^']+)'>\\(log\\)").matcher(report);
			assertTrue(m.find());
			String log = get(port, "/"+m.group(1));
			assertTrue(log, log.startsWith("200 ") && log.contains("Reporting attempt of Make Coffee"));

			assertTrue(get(port, "/").startsWith("302 report.html\n"));
			String outside = "/";
			// Thirty encoded ".." segments, followed by the log file's absolute path without its
			// leading slash, would climb to the root; the server must answer 404.
			for (int i=0; i<30; i++) outside += "%2e%2e/";
			outside += new File(logs, "instance.log").getAbsolutePath().substring(1);
			assertTrue(get(port, outside).startsWith("404 "));

			assertTrue(get(port, "/terminate").startsWith("302 report.html\n"));
			t = text(get(port, "/report.html"));
			// After terminate, the attempt that was still open counts as a fail (1 0 1) and the
			// status line is gone.
			assertTrue(t, t.contains("(Ended)") && !t.contains("preheating") && t.contains("Bake Cake oven 1 0 1 "));
			}
		finally
			{
			String[] now = new File(".").list();
			for (int i=0; i<now.length; i++)
				if (now[i].startsWith("JWAutomation-") && !before.contains(now[i])) FileUtil.deleteDir(new File(now[i]));
			FileUtil.deleteDir(logs);
			}
	}
}
