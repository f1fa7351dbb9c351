/*
 * Runs an HTML test report server and the client calls that feed it, both in one class. The
 * constructor opens a server socket on a free port and publishes that port in the launch
 * properties. It creates a time-stamped directory holding report.html, can serve that directory
 * over HTTP, and starts UpdateThread to rewrite the report. Each test instance connects once and
 * sends its log path, then typed messages; SockThread folds these into the shared per-case Entry
 * map and per-connection counters, while a FailThread copies the log of any case whose deadline
 * passes. The static report methods share one lazily opened socket and write the same message
 * layout.
 */
package dortanix.jwutils.test;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.logging.StdLogging;
import dortanix.updater.JWLaunchProperties;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.BatchingTimedThreadLock;
import utils.stream.TinyWebServer;
import utils.string.Normaliser;
import utils.swing.borders.SimpleShadowBorder;
import utils.swing.browser.Browser;

public class JWTesting
{
	/**
	 * Launch property keys: the port key carries the report socket's port to test instances, and a
	 * blank host value makes clients connect to localhost.
	 */
	public static String JWA_REPORT_PORT = "JWAutomation.ReportPort";
	public static String JWA_REPORT_HOST = "JWAutomation.ReportHost";
	
	/**
	 * The first int of each message; the client writers and SockThread.run must agree on these
	 * codes and on the fields that follow each one.
	 */
	private static int JWA_MSG_ATTEMPT = 1;
	private static int JWA_MSG_SUCCESS = 2;
	private static int JWA_MSG_FAIL    = 3;
	private static int JWA_MSG_SCREEN  = 4;
	private static int JWA_MSG_STATUS  = 5;
	
	private BatchingTimedThreadLock btlock = new BatchingTimedThreadLock(2000);
	
	private ServerSocket ssock;
	private JWAServer tws;
	/**
	 * Guards map, the per-case Entry table shared by every connection.
	 */
	private Object LOCK = new Object();
	private HashMap map = new HashMap();
	/**
	 * Names the report directory by creation time down to milliseconds, so runs started close
	 * together still get separate directories.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
	private File dir;
	private File report;
	/**
	 * Set only by terminateInternal; ends UpdateThread and every FailThread loop and switches the
	 * report to its final, non-refreshing form.
	 */
	private boolean finished = false;
	/**
	 * Automatic-finish window: finishAt 0 means no window is open, and finishCases holds the total
	 * attempt count recorded when the window opened.
	 */
	private long finishAt = 0;
	private long finishCases = 0;
	/**
	 * Set by noMoreTestcases; without it the report never ends on its own.
	 */
	private boolean noMoreCases = false;
	
	private Object status_LOCK = new Object();
	/**
	 * Case name to its latest status text, read and written under status_LOCK.
	 */
	private HashMap statuses = new HashMap();
	
	private UpdateThread updatey;
	
	/**
	 * Counters for one case, used both in the global map (summed over all connections) and in each
	 * SockThread's localmap (one instance only).
	 */
	private class Entry
	{
		String name;
		String details = "";
		/**
		 * The latest deadline of any attempt; each attempt only moves it later, to max(current,
		 * now + timeout).
		 */
		long allTimeoutAt;
		long attempts;
		long successes;
		
		byte[] screen;
		
		/**
		 * How many certain failures already had their log copied, so each failure is handled once.
		 */
		int failsHandled = 0;
		ArrayList failLogs = new ArrayList();
		
		/**
		 * Before the deadline this returns 0, because pending attempts may still succeed; after
		 * it, every attempt without a success counts, e.g. 3 attempts and 1 success give 2.
		 */
		public int getCertainFailures()
		{
			if (System.currentTimeMillis() > allTimeoutAt) return (int)(attempts - successes);
			return 0;
		}
	}
	
	/**
	 * Called every 2 s per local entry; each new certain failure copies this connection's log into
	 * the report directory and records the copy on the global entry, because the report reads only
	 * the global map.
	 */
	private void checkForLocalFailure(
		Entry local, 
		String logFile)
	{
		try
		{
			while (local.getCertainFailures() > local.failsHandled)
				{
				System.out.println(local.name + " has failed, will fetch logs and request a failure report");
				// Incremented before the copy, so a copy that throws is printed and not retried
				// for that failure.
				local.failsHandled++;
				
				// Must copy fail log file for this instance, and note in map
				System.out.println("Copying log file of failed instance "+logFile+" ("+new File(logFile).exists()+")");
				Entry fullEntry = getEntry(local.name);
				String logName = Normaliser.normaliseShort("Fail - "+local.name+" - "+new File(logFile).getName());
				System.out.println("Copying to "+logName);
				FileUtil.copy(new File(logFile), new File(dir, logName));
				// Locked on the entry because updateReport reads failLogs under the same monitor.
				synchronized (fullEntry) {fullEntry.failLogs.add(logName);}
				}
			}
		catch (Exception x)
			{
			x.printStackTrace();
			}
	}
	
	
	/**
	 * Creates the Entry on first use under LOCK, so connections reporting the same case name share
	 * one Entry.
	 */
	private Entry getEntry(String name)
	{
		synchronized (LOCK)
			{
			Entry entry = (Entry)map.get(name);
			if (entry == null)
				{
				entry = new Entry();
				entry.name = name;
				map.put(name, entry);
				}
			return entry;
			}
	}
	
	/**
	 * Sorts rows by case name so their order stays stable between refreshes.
	 */
	class EntryComparator
	implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			Entry e1 = (Entry)o1;
			Entry e2 = (Entry)o2;
			return e1.name.compareTo(e2.name);
		}
	}
	
	
	class JWAServer
	extends TinyWebServer
	{
		public JWAServer(int port, File base, boolean listDirs, String slashRedirect)
		throws IOException
		{
			super(port, base, listDirs, slashRedirect);
		}

		/**
		 * Handles only the resource "terminate": it ends the report and redirects to
		 * slashRedirect; any other name returns false.
		 */
		public boolean processResource(String res, boolean head)
		throws IOException
		{
			if (res.equals("terminate")) 
				{
				System.out.println("[JWAutomation] Terminating report");
				// Goes through terminate, so this web request waits for UpdateThread to exit
				// before the final report is written.
				JWTesting.this.terminate();
				respondRedirect(slashRedirect, head);
				return true;
				}
			return false;
		}
	}
	
	/**
	 * Report colours: row1/row2 for case rows, rowx1/rowx2 for status and screenshot rows, fail
	 * for settled failures, maybe for pending ones.
	 */
	String border = "#8EB9CE";
	String header = "#AACDDE";
	String row1 = "B4E7CA";
	String row2 = "A7D9BD";
	
	String rowx1 = "#DAF7BA";
	String rowx2 = "#D1EAB3";
	
	String fail = "#F2C5BA";
	String maybe = "#FFE3C3";
	
	/**
	 * Serialises report writing between UpdateThread and terminateInternal and guards finishAt and
	 * finishCases.
	 */
	private Object write_LOCK = new Object();
	
	/**
	 * Rebuilds the whole report from a snapshot of the map, then runs the automatic-finish check,
	 * which may call terminateInternal from inside this method.
	 */
	private void updateReport()
	{
		Object[] entries;
		synchronized (LOCK)
			{
			// Snapshot under LOCK, so connections can add cases while the file is written without
			// holding LOCK.
			entries = map.values().toArray();
			}
			
		synchronized (write_LOCK)
			{
			try
				{
				long totalCases = 0;
				boolean completeSuccess = false;
				
				PrintStream pout = new PrintStream(new BufferedOutputStream(new AtomicFileOutputStream(report)));
				pout.println("<html>");
				// Browsers reload the running report every 5 s; the final report has no refresh
				// and no cancel button.
				if (!finished) pout.println("<meta http-equiv=\"refresh\" content=\"5\">");
				pout.println("<body bgcolor='#FFFFFF' style='font-family: sans-serif'>");
				pout.println("<table style='background-color: "+border+"' cellspacing='0' cellpadding='10' ><tr><td>");
				if (finished)
					{
					pout.println("<h1 style='margin: 0; padding: 0; display: inline-block' >"+dir.getName()+" &nbsp; </h1><h3 style='display: inline'>(Ended) &nbsp; </h3>");
					}
				else
					{
					pout.print("<h1 style='margin: 0; padding: 0' >"+dir.getName()+"  ");
					// The button loads /terminate, which JWAServer turns into a terminate call.
					pout.println("&nbsp; <button formmethod='get' onclick='window.location=\"/terminate\"'>Cancel Test</button> &nbsp; ");
					pout.println("</h1>");
					}
				pout.println("</td></tr></table>");
				
				Arrays.sort(entries, new EntryComparator());
				
				pout.println("<table style='border: 20px solid "+border+";' border='0' cellspacing='0' cellpadding='5' width='100%'>");
				pout.println("<tr bgcolor='"+header+"' >");
				pout.println("<td>");
				pout.print("Case");
				pout.println("</td>");
				pout.println("<td>");
				pout.print("Details");
				pout.println("</td>");
				pout.println("<td align='center'>");
				pout.print("Attempts");
				pout.println("</td>");
				pout.println("<td align='center'>");
				pout.print("Successes");
				pout.println("</td>");
				pout.println("<td align='center'>");
				pout.print("Fails");
				pout.println("</td>");
				pout.println("</tr>");

				// completeSuccesses counts cases whose fails cell is settled at zero; flip carries
				// row colours on from the status rows into the case rows.
				int completeSuccesses = 0;
				boolean flip = true;

				boolean sflip = true;
				// Screenshot rows are buffered apart and printed after every case row, inside the
				// same table.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				PrintStream spout = new PrintStream(bout);
				
				synchronized (status_LOCK)
					{
					// Status rows only appear while running, sorted by name; blank statuses are
					// skipped.
					if (!finished)
						{
						Object[] keys = statuses.keySet().toArray();
						Arrays.sort(keys);
						for (Object key : keys)
							{
							String name = (String)key;
							String status = (String)statuses.get(name);
							if (status.trim().length() > 0)
								{
								if (flip) pout.println("<tr bgcolor='"+rowx1+"'>");
								else pout.println("<tr bgcolor='"+rowx2+"'>");
								flip = !flip;
					
								pout.println("<td>");
								pout.print(name);
								pout.println("</td>");
								pout.println("<td colspan='4'>");
								pout.print(status);
								pout.println("</td>");
								
								pout.println("</tr>");
								}
							}
						}
					}
				
				for (int i=0; i<entries.length; i++)
					{
					Entry entry = (Entry)entries[i];
					// Sum of all attempts, used to detect new activity during the finish window.
					totalCases += entry.attempts;
					
					if (flip) pout.println("<tr bgcolor='"+row1+"'>");
					else pout.println("<tr bgcolor='"+row2+"'>");
					flip = !flip;

					pout.println("<td><b>");
					pout.print(entry.name);
					pout.println("</b></td>");
					pout.println("<td>");
					pout.print(entry.details);
					pout.println("</td>");
					pout.println("<td align='center'>");
					pout.print(entry.attempts);
					pout.println("</td>");
					pout.println("<td align='center'>");
					pout.print(entry.successes);
					pout.println("</td>");
					
					// Settled when finished, past the deadline or with no outstanding attempt:
					// outstanding ones show red with log links, zero counts as success. Otherwise
					// amber with a countdown, e.g. 2 attempts, 1 success and 95000 ms left give
					// "1...? (1m 35s)".
					long inferred = entry.attempts - entry.successes;
					if (finished || System.currentTimeMillis() > entry.allTimeoutAt || inferred == 0)
						{
						if (inferred > 0)
							{
							pout.println("<td align='center' bgcolor='"+fail+"'><b style='font-size: 150%'>");
							pout.print(entry.attempts - entry.successes);
							pout.println("</b>");

							synchronized (entry)
								{
								for (int z=0; z<entry.failLogs.size(); z++)
									{
									pout.println("<br><a style='text-decoration: none' href='"+entry.failLogs.get(z)+"'>(log)</a>");
									}
								}
							pout.println("</td>");
							}
						else
							{
							pout.println("<td align='center'>");
							pout.print(entry.attempts - entry.successes);
							pout.println("</td>");
							completeSuccesses++;
							}
						}
					else
						{
						pout.println("<td align='center' bgcolor='"+maybe+"'>");
						long rem = entry.allTimeoutAt - System.currentTimeMillis();
						rem /= 1000;
						long mins = rem / 60;
						long secs = rem % 60;
						pout.print(inferred+"...? ("+mins+"m "+secs+"s)");
						pout.println("</td>");
						}
					pout.println("</tr>");
					
					// The screenshot is written as name.png only if that path resolves inside dir,
					// and it is rewritten on each refresh while screen is set.
					if (entry.screen != null && isInsideDir(new File(dir, entry.name+".png")))
						{
						if (sflip) spout.println("<tr bgcolor='"+rowx1+"'>");
						else spout.println("<tr bgcolor='"+rowx2+"'>");
						sflip = !sflip;
						
						spout.println("<td>");
						spout.print(entry.name);
						spout.println("</td>");
						spout.println("<td>");
						String fname = entry.name+".png";
						FileUtil.writeFile(new File(dir, fname), entry.screen);
						spout.println();
						spout.print("<a href='"+fname+"'><img border='0' height='250' src='"+fname+"'></a>");
						spout.println("</td>");
						spout.println("<td></td>");
						spout.println("<td></td>");
						spout.println("<td></td>");
						spout.println("</tr>");
						}
					}
				pout.println(new String(bout.toByteArray()));
				
				// With no cases, 0 == 0 makes completeSuccess true.
				if (completeSuccesses == entries.length) completeSuccess = true;
				pout.println("</table>");
				pout.println("</body>");
				pout.println("</html>");
				pout.close();
				
				// When every case is settled successful after noMoreTestcases, a 120 s window
				// opens; any change in total attempts resets it, and a stable total past finishAt
				// ends the run. No join is requested because this runs on UpdateThread, which
				// cannot join itself.
				if (!finished && completeSuccess && noMoreCases)
					{
					if (finishAt == 0)
						{
						finishAt = System.currentTimeMillis() + 120000;
						finishCases = totalCases;
						}
					else
						{
						if (finishCases != totalCases) finishAt = 0;
						else
							{
							if (System.currentTimeMillis() > finishAt)
								{
								terminateInternal(false);
								}
							}
						}
					}
				else
					{
					// Any pending or failed case, or no noMoreTestcases call, closes the window,
					// so the two-minute wait restarts.
					finishAt = 0;
					}
				}
			catch (Exception x){x.printStackTrace();}
			}
	}

	/**
	 * Compares canonical paths with a trailing separator, so names resolving outside dir, or into
	 * a sibling whose name starts with dir's name, are rejected.
	 */
	private boolean isInsideDir(File f)
	throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * finished is set first so loops stop; closing ssock makes accept throw and ends SSockThread.
	 * The final updateReport then writes the ended version.
	 */
	private void terminateInternal(boolean join)
	{
		finished = true;
		try {ssock.close();} catch (Exception x) {x.printStackTrace();}
		if (join)
			{
			try {updatey.join();}
			catch (Exception x){x.printStackTrace();}
			}
		updateReport();
	}
	
	private void ongoingUpdateReport()
	{
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if the property is not a number.
	 */
	static int getReportServerPort()
	{
		return Integer.parseInt(JWLaunchProperties.getProperty(JWA_REPORT_PORT));
	}

	/**
	 * Publishes the report port before anything else so instances launched from this process find
	 * it; the web server exists only when webPort is not -1, and the first report is written
	 * before UpdateThread starts.
	 */
	private JWTesting(int webPort)
	throws IOException
	{
		// Port 0 lets the system pick a free port.
		ssock = new ServerSocket(0);
		if (!JWLaunchProperties.isDortaNixSetup()) JWLaunchProperties.setUpTestProperties();
		JWLaunchProperties.overrideDynamicProperty(JWA_REPORT_PORT, ""+ssock.getLocalPort());
		
		System.out.println("[JWAutomation] Listening on "+ssock.getLocalPort());
		
		SSockThread sst = new SSockThread();
		sst.start();

		dir = new File("JWAutomation-"+sdf.format(new Date()));
		dir.mkdirs();
		
		report = new File(dir, "report.html");
		
		if (webPort != -1)
			{
			tws = new JWAServer(webPort, dir, false, "report.html");
			}
		
		updateReport();
		
		updatey = new UpdateThread();
		updatey.start();
	}
	
	/**
	 * Rebuilds every 500 ms; a build over 200 ms adds an equal extra sleep capped at 5 s, e.g. 800
	 * ms of building gives 1300 ms until the next build.
	 */
	private class UpdateThread
	extends Thread
	{
		boolean die = false;
		public void run()
		{
			try
				{
				while (!finished)
					{
					Thread.sleep(500);
					long T = System.currentTimeMillis();
					updateReport();
					T = System.currentTimeMillis() - T;
					if (T > 200)
						{
						System.out.println("Updatey "+T);
						// back off when building the report is slow
						Thread.sleep(Math.min(5000, T));
						}
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}
	}
	
	/**
	 * Starts one SockThread and one FailThread per connection; the loop ends when
	 * terminateInternal closes ssock.
	 */
	private class SSockThread
	extends Thread
	{
		public void run()
		{
			try
				{
				while (true)
					{
					Socket s = ssock.accept();
					SockThread st = new SockThread(s); 
					st.start();
					
					new FailThread(st).start();
					}
				}
			catch (Exception e)
				{
				// socket closed, just exit
				}
		}
	}
	
	/**
	 * Keeps checking after its connection closes, until finished, so deadlines that pass after a
	 * disconnect still produce failures.
	 */
	private class FailThread
	extends Thread
	{
		SockThread st;
		public FailThread(SockThread st)
		{
			this.st = st;
		}

		public void run()
		{
			try
				{
				while (!finished)
					{
					try {Thread.sleep(2000);} catch (Exception x) {}
					st.checkLocalFailures();
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
		}
	}
	
	/**
	 * Reads one instance's stream. Its own LOCK guards localmap, whose per-connection counters tie
	 * each failure to the log of the instance that reported it.
	 */
	private class SockThread
	extends Thread
	{
		Object LOCK = new Object();
		HashMap localmap = new HashMap();
		String runLogFile;
		
		private Entry getLocalEntry(String name)
		{
			synchronized (LOCK)
				{
				Entry entry = (Entry)localmap.get(name);
				if (entry == null)
					{
					entry = new Entry();
					entry.name = name;
					localmap.put(name, entry);
					}
				return entry;
				}
		}
		
		private void checkLocalFailures()
		{
			// Nothing to check until the first message, the log path, has arrived.
			if (runLogFile == null) return;
			
			synchronized (LOCK)
				{
				Object[] locals = localmap.values().toArray();
				for (int i=0; i<locals.length; i++)
					{
					Entry local = (Entry)locals[i];
					checkForLocalFailure(local, runLogFile);
					}
				}
		}
		
		
		Socket sock;
		public SockThread(Socket sock)
		{
			this.sock = sock;
		}
		
		public void run()
		{
			try
				{
				System.out.println("[Report] New instance connected back");
				DataInputStream din = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				
				// The first item on every connection is the client's log file path, sent by
				// loadSock.
				runLogFile = din.readUTF();
				
				while (true)
					{
					// Each message is an int type and a UTF name, then type-specific fields that
					// must be read in the exact order the client writes them.
					int type = din.readInt();
					String name = din.readUTF();
					
					// Status messages create no Entry, so status names never appear as cases.
					if (type == JWA_MSG_STATUS)
						{
						String status = din.readUTF();
						synchronized (status_LOCK)
							{
							statuses.put(name, status);
							}
						continue;
						}
					
					Entry entry = getEntry(name);
					Entry local = getLocalEntry(name);
					
					
					if (type == JWA_MSG_ATTEMPT)
						{
						// Each attempt replaces the case's details.
						entry.details = din.readUTF();
						
						int millis = din.readInt();
						synchronized (entry)
							{
							entry.attempts++;
							// The deadline only moves later: an attempt with 10000 ms followed a
							// second later by one with 2000 ms keeps the first deadline.
							entry.allTimeoutAt = Math.max(
								entry.allTimeoutAt, 
								System.currentTimeMillis() + millis);
							}
						
						local.attempts++;
						local.allTimeoutAt = Math.max(
							local.allTimeoutAt, 
							System.currentTimeMillis() + millis);
						}
					else if (type == JWA_MSG_SUCCESS)
						{
						synchronized (entry) {entry.successes++;}
						local.successes++;
						}
					else if (type == JWA_MSG_FAIL)
						{
						// Details are read only to keep the stream aligned; no counter changes, so
						// the case shows failed only once its deadline passes without a success.
						din.readUTF(); // its details
						}
					else if (type == JWA_MSG_SCREEN)
						{
						// Length-prefixed PNG; readFully blocks until every byte arrives, and only
						// the latest screenshot per case is kept.
						synchronized (LOCK)
							{
							byte[] dat = new byte[din.readInt()];
							din.readFully(dat);
							entry.screen = dat;
							}
						}
					
					ongoingUpdateReport();
					}
				}
			catch (Throwable tot)
				{
				// connection closed, just exit
				try {sock.close();} catch (Exception x) {x.printStackTrace();}
				}
		}
	}
	
	
	
	
	
	
	
	
//===================CLIENT STUFF
	
	private static Object reportSock_LOCK = new Object();
	/**
	 * One report connection per JVM; reportSockOK turns false after any failed connect and then
	 * every later loadSock returns at once.
	 */
	private static Socket reportSock;
	private static DataOutputStream reportDout;
	private static boolean reportSockOK = true;
	
	/**
	 * Closes any open socket, stores the new host and port as overrides and reconnects; after an
	 * earlier connect failure loadSock does nothing, so no reconnect happens.
	 */
	static void setSock(String host, int port)
	{
		synchronized (reportSock_LOCK)
			{
			if (reportSock != null)
				{
				try {reportSock.close();}
				catch (Throwable t)
					{
					
					}
				reportSock = null;
				}
			
			JWLaunchProperties.overrideProperty(JWA_REPORT_HOST, host);
			JWLaunchProperties.overrideProperty(JWA_REPORT_PORT, ""+port);
			
			loadSock();
			}
	}
	
	/**
	 * Connects on first use and sends the log path first, as SockThread expects; any failure,
	 * including a non-numeric port, is printed and disables reporting.
	 */
	private static void loadSock()
	{
		if (!reportSockOK) return;
		
		synchronized (reportSock_LOCK)
			{
			if (reportSock == null)
				{
				try
					{
					String host = JWLaunchProperties.getProperty(JWA_REPORT_HOST);
					if (host.trim().length() == 0) host = "localhost";
					int port = Integer.parseInt(JWLaunchProperties.getProperty(JWA_REPORT_PORT));
					
					System.out.println("[JWTesting] Creating socket to test report server at "+host+":"+port);
					reportSock = new Socket(host, port);
					reportDout = new DataOutputStream(new BufferedOutputStream(reportSock.getOutputStream()));
					reportDout.writeUTF(JWSystem.getMyLogFile().getAbsolutePath());
					System.out.println("[JWTesting] Socket to report server at "+host+":"+port+" set up and ready");
					}
				catch (Throwable t)
					{
					t.printStackTrace();
					reportSockOK = false;
					}
				}
			}
	}
	
	
	

	
	
	/**
	 * Sample run that reports to itself: the report port is copied into the test properties, two
	 * cases are attempted with 10 s timeouts and one succeeds, then a small Swing frame is driven
	 * and dumped.
	 */
	public static void main(String[] args)
	throws Exception
	{
		JWLaunchProperties tests = JWLaunchProperties.setUpTestProperties();
		Properties props = new Properties();
		JWTesting jwa = JWTesting.createReportServer();
		jwa.prepareTestInstance(props);
		tests.addStaticProperty(JWA_REPORT_PORT, props.getProperty(JWA_REPORT_PORT));
		StdLogging.startLogging(new File("."), "JWTestingSampleLog");
		
		// "Make Coffee" never gets a success, so after 10 s its fails cell turns from amber to
		// red.
		JWTesting.reportAttempt("Make Tea", "Will involve use of the kettle, could be risky", 10000);
		JWTesting.reportAttempt("Make Coffee", "Will involve use of the kettle, could be risky", 10000);
		
		JWTesting.reportSuccess("Make Tea");
		
		JFrame frame = new JFrame();
		
		JPanel panel = new JPanel();
		frame.getContentPane().add(panel);
		
		JButton jb = new JButton("Do Something");
		panel.add(jb);
		jb.addActionListener(new ButtonListener());
		
		frame.setBounds(0,0, 300, 150);
		frame.setVisible(true);
		
		final JPopupMenu men = new JPopupMenu();
		men.add("onemenu");
		men.add("twomenu");
		men.show(panel, 0, 0);
		
		JWAutomate.hitMenu(frame, "twomenu");
		
		JWAutomate.hitButton(frame.getContentPane(), "omething");
		
		JWAutomate.dumpScreenshots(
			new Component[] {frame, men}, 
			new File("dump.html"), 
			false, 
			new Class[] {}); 
		
		Thread.sleep(1000);
	}
	
	static class ButtonListener
	implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			System.out.println("Woot!");
		}
	}
	
	
	
	/**
	 * Null until one of the two methods below sets it.
	 */
	public static String FAKE_CONFIG_FOLDER = null;
	
	public static void createFakeAllAppVersionsSharedFolder()
	{
		// Combines the last five digits of the millisecond clock with a random int below
		// 1000000000.
		FAKE_CONFIG_FOLDER= "JWAppsSharedConfig_"+(System.currentTimeMillis() % 100000L)+"_"+((int)(Math.random() * 1000000000));
	}
	
	public static void createFakeAllAppVersionsSharedFolder(String name)
	{
		FAKE_CONFIG_FOLDER = "JWAppsSharedConfig_"+name;
	}
	
	/**
	 * tws is set only when the server was created with a web port other than -1.
	 */
	public int getHttpPort()
	{
		return tws.getPort();
	}
	
	public void openBrowser()
	throws IOException
	{
		Browser.openURL(new URL("http://localhost:"+getHttpPort()));
	}
	
	/**
	 * Required for the report to end by itself.
	 */
	public void noMoreTestcases()
	{
		noMoreCases = true;
	}
	
	/**
	 * Joins UpdateThread, so it must not be called from that thread.
	 */
	public void terminate()
	{
		terminateInternal(true);
	}

	public static JWTesting createReportServer()
	throws IOException
	{
		// Serves the report over HTTP on port 5555.
		return createReportServer(5555);
	}
	
	public static JWTesting createReportServer(int webPort)
	throws IOException
	{
		return new JWTesting(webPort);
	}

	/**
	 * Gives an instance about to be launched the port it must report to.
	 */
	public void prepareTestInstance(Properties launchProperties)
	throws IOException
	{
		launchProperties.setProperty(JWA_REPORT_PORT, ""+ssock.getLocalPort());
	}
	
	/**
	 * True only when launch properties are set up and the report port property is non-empty.
	 */
	public static boolean amTesting()
	{
		if (!JWLaunchProperties.isDortaNixSetup())
			{
			return false;
			}
		
		if (JWLaunchProperties.getProperty(JWA_REPORT_PORT).length() == 0) return false;
		
		// else OK
		return true;
	}

	/**
	 * Quotes become underscores because names end up in single-quoted href and src attributes and
	 * in file names.
	 */
	private static String normalise(String s)
	{
		return s.replace('\'', '_').replace('"', '_');
	}
	
	/**
	 * timeoutFailMillis is how long the server waits for a success before counting a failure.
	 * Writing under reportSock_LOCK keeps messages from different threads whole; with no
	 * connection the call only prints.
	 */
	public static void reportAttempt(String name, String details, int timeoutFailMillis)
	{
		System.out.println("[JWTesting] Reporting attempt of "+name);
		name = normalise(name);
		
		if (details == null) details = "";
		
		loadSock();
		synchronized (reportSock_LOCK)
			{
			try
				{
				if (reportDout != null)
					{
					reportDout.writeInt(JWA_MSG_ATTEMPT);
					reportDout.writeUTF(name);
					reportDout.writeUTF(details);
					reportDout.writeInt(timeoutFailMillis);
					reportDout.flush();
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}
	}
	
	/**
	 * An attempt with a 90 s deadline followed at once by its success.
	 */
	public static void reportStandaloneSuccess(String name)
	{
		JWTesting.reportAttempt(name, "", 90000);
		JWTesting.reportSuccess(name);
	}
	
	public static void reportSuccess(String name)
	{
		System.out.println("[JWTesting] Reporting success of "+name);
		name = normalise(name);
		
		loadSock();
		synchronized (reportSock_LOCK)
			{
			try
				{
				if (reportDout != null)
					{
					reportDout.writeInt(JWA_MSG_SUCCESS);
					reportDout.writeUTF(name);
					reportDout.flush();
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}
	}
	
	public static void reportFail(String name, String details)
	{
		System.out.println("[JWTesting] Reporting FAILURE of "+name);
		name = normalise(name);

		loadSock();
		synchronized (reportSock_LOCK)
			{
			try
				{
				if (reportDout != null)
					{
					reportDout.writeInt(JWA_MSG_FAIL);
					reportDout.writeUTF(name);
					reportDout.writeUTF(details);
					reportDout.flush();
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}		
	}
	
	/**
	 * Blocks for mins minutes, one status per minute: 3 sends "in 3 mins", "in 2 mins" and "in 1
	 * mins"; zero or less sends nothing, and the last text stays shown.
	 */
	public static void countdownStatus(String name, String nextAction, int mins)
	{
		for (int zz=mins; zz>0; zz--)
			{
			reportStatus(name, nextAction+" in "+zz+" mins");
			JWAutomate.sleepMins(1);
			}
	}
	
	/**
	 * Replaces the previous status for this name; a blank status hides its row.
	 */
	public static void reportStatus(String name, String status)
	{
		System.out.println("[JWTesting] Reporting status: "+name+" = "+status);
		name = normalise(name);

		loadSock();
		synchronized (reportSock_LOCK)
			{
			try
				{
				if (reportDout != null)
					{
					reportDout.writeInt(JWA_MSG_STATUS);
					reportDout.writeUTF(name);
					reportDout.writeUTF(status);
					reportDout.flush();
					}
				}
			catch (Exception x)
				{
				x.printStackTrace();
				}
			}		
	}
	
	public static void reportScreenshot(String name, JFrame frame, boolean standaloneSuccess)
	{
		reportScreenshot(name, frame.getContentPane(), standaloneSuccess);
	}
	
	/**
	 * Runs paintAll on the event thread through invokeAndWait.
	 */
	private static class Painter
	implements Runnable
	{
		Component comp;
		Graphics g;
		
		Painter(Component comp, Graphics g)
		{
			this.comp = comp;
			this.g = g;
		}
		
		public void run()
		{
			comp.paintAll(g);
		}
	}
	
	/**
	 * The PNG is encoded before taking the lock; with standaloneSuccess, an attempt with a 5 s
	 * deadline, the screenshot and the success go in one flush under one lock hold, so no other
	 * message interleaves.
	 */
	public static void reportScreenshot(String name, Component comp, boolean standaloneSuccess)
	{
		if (standaloneSuccess)
			{
			System.out.println("[JWTesting] Reporting success of "+name);
			}
		
		loadSock();

		name = normalise(name);
		// Two pixels of margin on each side, e.g. a 300x150 component gives a 304x154 image.
		BufferedImage bimg = new BufferedImage(comp.getWidth() + 4, comp.getHeight() + 4, BufferedImage.TYPE_INT_ARGB);
		// The painter gets a child graphics offset by one pixel and clipped to the component's
		// size.
		Graphics g = bimg.getGraphics();
		
		try
			{
			// paint on the EDT
			SwingUtilities.invokeAndWait(new Painter(comp, g.create(1, 1, comp.getWidth(), comp.getHeight())));
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}
		
		// add a shadow border around the captured image
		SimpleShadowBorder ssb = new SimpleShadowBorder(false);
		// Drawn after the component, so the shadow sits over the one-pixel margin around it.
		ssb.paintBorder(null, g, 0, 0, comp.getWidth() + 1, comp.getHeight() + 1); 
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
			{
			ImageIO.write(bimg, "PNG", bout);
			
			synchronized (reportSock_LOCK)
				{
				if (reportDout != null)
					{
					if (standaloneSuccess)
						{
						reportDout.writeInt(JWA_MSG_ATTEMPT);
						reportDout.writeUTF(name);
						reportDout.writeUTF("");
						reportDout.writeInt(5000);
						}
					
					reportDout.writeInt(JWA_MSG_SCREEN);
					reportDout.writeUTF(name);
					reportDout.writeInt(bout.size());
					
					reportDout.write(bout.toByteArray());
					
					if (standaloneSuccess)
						{
						reportDout.writeInt(JWA_MSG_SUCCESS);
						reportDout.writeUTF(name);
						}
					
					reportDout.flush();
					}
				}
			}
		catch (Exception x)
			{
			x.printStackTrace();
			}
	}
}
