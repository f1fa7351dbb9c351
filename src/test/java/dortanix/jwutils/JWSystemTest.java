/*
 * Runs Probe as a virtual app in a child process, by forking it, through a saved launcher, or as a
 * plain java command, and compares the properties it records with what the parent set up. Probe
 * writes to a .tmp file and renames it, so await, which polls for the final name, only loads a
 * complete file. Other tests check where the shared config folder lies, how permissions are
 * widened for launchers and scripts, and how a process is terminated. tearDown resets the fake
 * config folder, lets the child finish and then deletes the temp tree.
 */
package dortanix.jwutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dortanix.jwutils.test.JWTesting;
import dortanix.logging.StdLogging;
import dortanix.updater.JWLaunchProperties;

public class JWSystemTest
{
	/** A virtual app that writes what it sees into the file named by its first argument (and logs into args[1]). */
	public static class Probe
	{
		public static void main(String[] args)
		throws Exception
		{
			Properties p = new Properties();
			String[] keys = {"message", "plain", "dyn", "given", "update_url"};
			// Properties.setProperty rejects null, which is why unset keys must read as an empty
			// string, as the first test asserts.
			for (int i=0; i<keys.length; i++) p.setProperty(keys[i], JWSystem.getAppLaunchProperty(keys[i]));
			// Concatenating with "" turns a null app name into the text "null", which the
			// plain-java test expects.
			p.setProperty("name", ""+JWSystem.getMyAppName());
			p.setProperty("folder", JWSystem.getAppFolder().getPath());
			p.setProperty("pid", ""+ProcessHandle.current().pid());
			// Without a bundle version the getter throws; the probe records that as "throws"
			// instead of failing.
			try {p.setProperty("version", JWSystem.getAppBundleVersion());}
			catch (Exception x) {p.setProperty("version", "throws");}
			if (args.length > 1)
				{
				// A second argument starts logging into that folder under the name probe, so the
				// marker printed to stderr should end up in probe.log.
				StdLogging.startLogging(new File(args[1]), "probe");
				System.err.println("probe-marker");
				p.setProperty("log", JWSystem.getMyLogFile().getPath());
				}
			// Renaming only after the stream is closed keeps await from loading a half-written
			// file.
			File tmp = new File(args[0]+".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			p.store(out, null);
			out.close();
			tmp.renameTo(new File(args[0]));
		}
	}

	private File tmp;
	private Process child;

	@Before
	public void setUp()
	throws Exception
	{
		// Canonical, so that paths the child reports are not thrown off by symbolic links in the
		// temp path when compared with tmp.
		tmp = Files.createTempDirectory("jwsystem").toFile().getCanonicalFile();
	}

	@After
	public void tearDown()
	throws Exception
	{
		// Reset here so that a fake shared folder set by one test does not carry into the next.
		JWTesting.FAKE_CONFIG_FOLDER = null;
		// The child gets up to 10 s to finish before it is killed, so the temp folder is not
		// deleted under a running probe.
		if (child != null && !child.waitFor(10, TimeUnit.SECONDS)) child.destroyForcibly();
		delete(tmp);
	}

	private static void delete(File f)
	{
		File[] files = f.listFiles();
		// Children are deleted first because File.delete only removes an empty folder; for a plain
		// file listFiles gives null, which ends the recursion.
		for (int i=0; files != null && i<files.length; i++) delete(files[i]);
		f.delete();
	}

	/** Waits (at most 10 s) for the probe's output file and reads it. */
	private static Properties await(File f)
	throws Exception
	{
		// 200 polls of 50 ms make up the 10-second limit.
		for (int i=0; i<200 && !f.exists(); i++) Thread.sleep(50);
		assertTrue("the virtual app wrote nothing", f.exists());
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/** A fresh set of launch properties for a bundle whose virtual app Probe runs the probe. */
	private JWLaunchProperties probeBundle()
	{
		JWLaunchProperties lp = JWLaunchProperties.setUpTestProperties();
		lp.addStaticProperty("virtual_app.Probe", Probe.class.getName());
		lp.addStaticProperty("app_bundle_version", "1.0");
		lp.addStaticProperty("message", "Hello");
		lp.addStaticProperty("app_folder", new File(tmp, "master/v1").getPath());
		return lp;
	}

	@Test
	public void forkGetsHandedOverGivenAndDynamicPropertiesButNotPlainOverrides()
	throws Exception
	{
		probeBundle();
		// A plain override is seen by this process but is not handed to the fork, where "message"
		// falls back to its static value Hello; the dynamic override is handed over.
		JWLaunchProperties.overrideProperty("plain", "p");
		JWLaunchProperties.overrideProperty("message", "changed");
		JWLaunchProperties.overrideDynamicProperty("dyn", "d");
		assertEquals("changed", JWSystem.getAppLaunchProperty("message"));
		assertEquals("p", JWSystem.getAppLaunchProperty("plain"));
		assertEquals("d", JWSystem.getAppLaunchProperty("dyn"));
		assertEquals("", JWSystem.getAppLaunchProperty("absent"));

		Properties given = new Properties();
		given.setProperty("given", "g");
		File out = new File(tmp, "fork.out");
		// The given properties are passed in explicitly, so the child sees "given" as g.
		child = JWSystem.forkVirtualApp("Probe", given, new String[] {out.getPath()}, false, false);
		Properties seen = await(out);
		assertEquals("Hello", seen.getProperty("message"));
		assertEquals("", seen.getProperty("plain"));
		assertEquals("d", seen.getProperty("dyn"));
		assertEquals("g", seen.getProperty("given"));
		assertEquals("Probe", seen.getProperty("name"));
		assertEquals("1.0", seen.getProperty("version"));
	}

	@Test
	public void savedLauncherStartsVirtualAppFromAnotherFolderInItsOwnPid()
	throws Exception
	{
		// A relative app folder; the child is later started in another folder yet reports rel/v1
		// resolved against this test's working directory.
		probeBundle().addStaticProperty("app_folder", "rel/v1");
		// The update URL is stored in the launcher, and the probe reads it back as update_url.
		JWSystem.overrideSourceLauncherUpdateURL(new URL("http://localhost/update"));
		Properties given = new Properties();
		given.setProperty("message", "Goodbye!");
		File dir = new File(tmp, "Desktop");
		File launcher = JWSystem.saveLauncherShortcutForVirtualApp(dir, "Go", "Probe", given, false);
		// The file that was saved must equal the location computed for the same folder and
		// shortcut name.
		assertEquals(JWSystem.getLauncherLocationForVirtualApp(dir, "Go"), launcher);

		File other = new File(tmp, "elsewhere");
		other.mkdirs();
		File out = new File(tmp, "launcher.out");
		child = new ProcessBuilder(new String[] {launcher.getPath(), out.getPath()}).directory(other).start();
		Properties seen = await(out);
		assertEquals("Goodbye!", seen.getProperty("message"));
		assertEquals("http://localhost/update", seen.getProperty("update_url"));
		assertEquals("Probe", seen.getProperty("name"));
		assertEquals(new File("rel/v1").getAbsolutePath(), seen.getProperty("folder"));
		// Equal PIDs mean the launcher ends by replacing its own process with the JVM, so waitFor
		// in tearDown follows the app itself.
		assertEquals("java runs in the launcher's process", ""+child.pid(), seen.getProperty("pid"));
	}

	@Test
	public void withoutLaunchPropertiesNothingIsSetAndOutputIsLogged()
	throws Exception
	{
		File out = new File(tmp, "plain.out");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Started with no launch properties at all, with tmp as both log folder and working
		// directory.
		child = new ProcessBuilder(new String[] {java, "-cp", System.getProperty("java.class.path"), Probe.class.getName(),
			out.getPath(), tmp.getPath()}).directory(tmp).start();
		Properties seen = await(out);
		assertEquals("", seen.getProperty("message"));
		assertEquals("null", seen.getProperty("name"));
		assertEquals("throws", seen.getProperty("version"));
		// Without app_folder, the app folder is the working directory.
		assertEquals(tmp.getPath(), seen.getProperty("folder"));

		File log = new File(tmp, "probe.log");
		assertEquals(log.getPath(), seen.getProperty("log"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("probe-marker"));
	}

	@Test
	public void sharedFolderIsInMasterFolderOrTheFakeOne()
	{
		probeBundle();
		File master = new File(tmp, "master");
		// The shared folder lies in the parent of app_folder (master/v1 gives master), and the
		// getter creates it.
		assertEquals(new File(master, "JWAppsSharedConfig"), JWSystem.getAllAppVersionsSharedFolder());
		assertTrue(new File(master, "JWAppsSharedConfig").isDirectory());

		// The fake suffix t gives JWAppsSharedConfig_t in the same parent.
		JWTesting.createFakeAllAppVersionsSharedFolder("t");
		assertEquals(new File(master, "JWAppsSharedConfig_t"), JWSystem.getAllAppVersionsSharedFolder());
		assertTrue(new File(master, "JWAppsSharedConfig_t").isDirectory());
	}

	@Test
	public void readableForAllUsersKeepsLaunchersAndScriptsRunnable()
	throws Exception
	{
		File dir = new File(tmp, "svc");
		String[] names = {"StartApp", "service_launch.sh", "data.txt"};
		String[] before = {"rwx------", "rw-------", "rw-------"};
		// StartApp keeps its execute bits and gains read and execute for everyone;
		// service_launch.sh gains execute even for its owner; data.txt only gains read.
		String[] after = {"rwxr-xr-x", "rwxr-xr-x", "rw-r--r--"};
		dir.mkdirs();
		for (int i=0; i<names.length; i++)
			{
			File f = new File(dir, names[i]);
			f.createNewFile();
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(before[i]));
			}
		// The folder is locked down as well, and afterwards it needs execute for others, since a
		// folder without execute cannot be entered.
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));

		JWGenericOS.setReadableForAllUsers(dir, true);
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
		for (int i=0; i<names.length; i++)
			{
			assertEquals(names[i], after[i], PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, names[i]).toPath())));
			}
	}

	@Test
	public void terminateProcessEndsItAndSaysWhetherItDid()
	throws Exception
	{
		child = new ProcessBuilder(new String[] {"sleep", "30"}).start();
		// The process is alive here, so the call returns true; by the time it returns the process
		// has ended, and a second call on the same PID returns false.
		assertTrue(JWGenericOS.terminateProcess((int)child.pid()));
		assertFalse(child.isAlive());
		assertFalse(JWGenericOS.terminateProcess((int)child.pid()));
	}
}
