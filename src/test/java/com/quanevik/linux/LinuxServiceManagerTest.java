/*
 * JUnit tests for LinuxServiceManager that run against the real system. As root on Linux, one test
 * installs, starts, stops and removes a service and checks its processes through /proc. Otherwise,
 * the other test checks that installing is refused.
 */
package com.quanevik.linux;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import utils.ostools.OS;

public class LinuxServiceManagerTest
{
	/**
	 * The pid in the name keeps concurrent test runs from using the same service name.
	 */
	private static final String NAME = "lsmtest" + ProcessHandle.current().pid();

	private LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");

	private static boolean isRoot()
	{
		return OS.isLinux() && "root".equals(System.getProperty("user.name"));
	}

	/** True while the process exists and is not a zombie. */
	private static boolean alive(long pid) throws IOException
	{
		File stat = new File("/proc/" + pid + "/stat");
		if (!stat.exists())
			return false;
		String s = new String(Files.readAllBytes(stat.toPath()));
		// The state letter comes two chars after the last ')', because the command name in
		// parentheses may itself contain ')'; e.g. "42 (sleep) S ..." gives 'S'. A zombie has
		// ended but has not been reaped.
		return s.charAt(s.lastIndexOf(')') + 2) != 'Z';
	}

	/** stop ends the service with what it started, even a process that left its session. */
	@Test
	public void stopEndsTheServiceProcessTree() throws Exception
	{
		Assume.assumeTrue(isRoot());
		long leader = -1, child = -1;
		try
			{
			// setsid moves the sleep out of the shell's session, and the test then checks that
			// stop still ends it.
			manager.installAndStart(NAME, "test service", "\"/bin/sh\"", "-c 'setsid sleep 300 & wait'", "\"/tmp\"", false);
			leader = Long.parseLong(new String(Files.readAllBytes(new File("/var/run/" + NAME + ".pid").toPath())).trim());
			Object[] children = ProcessHandle.of(leader).get().children().toArray();
			assertEquals(1, children.length);
			child = ((ProcessHandle)children[0]).pid();
			assertTrue(alive(leader) && alive(child));

			manager.stop(NAME);
			assertFalse(alive(leader));
			assertFalse(alive(child));
			// The init script's status action must exit with 3, the code it uses for a service
			// that is not running.
			assertEquals(3, new ProcessBuilder("/etc/init.d/" + NAME, "status").start().waitFor());
			}
		finally
			{
			try
				{
				manager.stop(NAME);
				}
			catch (IOException x)
				{
				// not installed
				}
			manager.remove(NAME);
			// If stop did not end the detached sleep, it is killed here so that it does not
			// outlive the test.
			ProcessHandle left = ProcessHandle.of(child).orElse(null);
			if (left != null)
				left.destroyForcibly();
			}
		assertFalse(new File("/etc/init.d/" + NAME).exists());
	}

	@Test
	public void installWithoutRootFails() throws Exception
	{
		Assume.assumeFalse(isRoot());
		try
			{
			manager.installAndStart(NAME, "test service", "\"/bin/true\"", null, "\"/tmp\"", false);
			fail("installed without root");
			}
		catch (IOException x)
			{
			assertTrue(x.getMessage(), x.getMessage().contains("needs root"));
			}
	}
}
