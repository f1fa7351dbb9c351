package dortanix.jwutils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import dortanix.jwutils.service.JWServiceApp;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.OS;

public class JWServiceTest
{
	private static final String SERVICE_VAPP = "JWServiceTestService";

	private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

	private File master;
	private String appName;
	private List tmpBefore;

	@Before
	public void setUp() throws Exception
	{
		master = Files.createTempDirectory("jwservicetest").toFile();
		tmpBefore = Arrays.asList(TMP.list());
		JWTesting.FAKE_CONFIG_FOLDER = null;
		useApp("JWServiceTest" + ProcessHandle.current().pid());
	}

	private JWLaunchProperties useApp(String name)
	{
		appName = name;
		JWLaunchProperties p = JWLaunchProperties.setUpTestProperties();
		p.addStaticProperty("app_bundle_name", "JWServiceTest");
		p.addStaticProperty("app_bundle_version", "1.0");
		p.addStaticProperty("app_name", name);
		p.addStaticProperty("app_folder", new File(master, "app").getAbsolutePath());
		p.addStaticProperty("virtual_app." + SERVICE_VAPP, JWServiceTestService.class.getName());
		return p;
	}

	@After
	public void tearDown() throws Exception
	{
		// whatever the test left installed: the init script stops its service tree
		new ProcessBuilder("sh", "-c", "[ -f /etc/init.d/$1 ] && /etc/init.d/$1 stop; "
				+ "rm -f /etc/init.d/$1 /etc/rc?.d/[SK]*$1 /var/run/$1.pid /var/log/$1.log", "sh",
				appName.toLowerCase()).inheritIO().start().waitFor();
		new ProcessBuilder("rm", "-rf", master.getAbsolutePath()).start().waitFor();
		// the channel files that JWService made for its talks with ManageService, and its launch files
		String[] tmp = TMP.list();
		for (int i = 0; i < tmp.length; i++)
			if ((tmp[i].startsWith("managera") || tmp[i].startsWith("dortanix-launch")) && !tmpBefore.contains(tmp[i]))
				new File(TMP, tmp[i]).delete();
	}

	@Test
	public void installRunAndRemoveAsLinuxService() throws Exception
	{
		Assume.assumeTrue(OS.isLinux() && "root".equals(System.getProperty("user.name")));
		String name = appName.toLowerCase();

		JWService.installService(SERVICE_VAPP, false);
		for (int i = 0; i < 100 && !JWService.isServiceRunning(); i++)
			Thread.sleep(200);
		assertTrue(JWService.isServiceRunning());
		long pid = Long.parseLong(JWService.getServicePID());
		String command = ProcessHandle.of(pid).get().info().commandLine().orElse("");
		assertTrue(command, command.contains(JWServiceTestService.class.getName()));
		assertTrue(new File("/etc/init.d/" + name).canExecute());
		assertTrue(Files.isSymbolicLink(new File("/etc/rc2.d/S99" + name).toPath()));
		assertTrue(Files.isSymbolicLink(new File("/etc/rc6.d/K0" + name).toPath()));

		JWService.removeService();
		assertFalse(JWService.isServiceRunning());
		assertFalse(new File("/etc/init.d/" + name).exists());
		assertFalse(Files.exists(new File("/etc/rc2.d/S99" + name).toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
	}

	/** ManageService replies COMMAND_ERROR, which installService throws with the failure's details. */
	@Test
	public void failedInstallIsThrown() throws Exception
	{
		useApp(appName).addStaticProperty("virtual_app.Broken", "no.such.MainClass");
		try
			{
			JWService.installService("Broken", false);
			fail("installed a service that cannot start");
			}
		catch (JWService.ServiceManagementException x)
			{
			// as root the service does not start; otherwise /etc/init.d cannot be written
			assertTrue(x.getMessage(), x.getMessage().startsWith("Service installation failed (java.io.IOException: "));
			}
	}

	@Test
	public void removingServiceNotInstalledFails() throws Exception
	{
		assertNull(JWService.getServicePID());
		try
			{
			JWService.removeService();
			fail("removed a service that is not installed");
			}
		catch (JWService.ServiceManagementException x)
			{
			assertTrue(x.getMessage(), x.getMessage().contains("is not installed"));
			}
	}

	/** The service's shared lock on its lock file is what tells it is running; the PID stays in the file. */
	@Test
	public void runningWhileLockFileHeld() throws Exception
	{
		useApp(appName).addStaticProperty(JWServiceApp.JWSERVICE_APP_FILE_PARAMETER, appName);
		assertFalse(JWService.isServiceRunning());
		JWServiceApp app = new JWServiceApp();
		app.serviceStarted();
		try
			{
			assertTrue(JWService.isServiceRunning());
			assertEquals(Long.toString(ProcessHandle.current().pid()), JWService.getServicePID());
			}
		finally
			{
			app.serviceStopping();
			}
		assertFalse(JWService.isServiceRunning());
		assertEquals(Long.toString(ProcessHandle.current().pid()), JWService.getServicePID());
	}

	/** A lock file with no PID in it, as after a failed write, gives -1. */
	@Test
	public void servicePidOfLockFileWithoutPid() throws Exception
	{
		useApp(appName).addStaticProperty(JWServiceApp.JWSERVICE_APP_FILE_PARAMETER, appName);
		File lockFile = new File(JWSystem.getAllAppVersionsSharedFolder(), appName + ".lock");
		Files.write(lockFile.toPath(), new byte[0]);
		assertEquals(-1, new JWServiceApp().getServicePid());
	}
}

/** The service virtual app of the test: reports itself started, then ends itself after a minute at most. */
class JWServiceTestService
{
	public static void main(String[] args) throws Exception
	{
		new JWServiceApp().serviceStarted();
		Thread.sleep(60000);
		System.exit(0);
	}
}
