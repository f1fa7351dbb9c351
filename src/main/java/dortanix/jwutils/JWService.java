/*
 * Installs and removes the app as an operating-system service by forking a management virtual app
 * and waiting for its reply, and reports the service's lock state and PID. Install first saves
 * Start and Stop launcher shortcuts under a per-app folder in the shared all-versions folder. It
 * then passes their paths, with an action, to initManageServiceVirtualApp, which forks the
 * management app and links to it over a pair of mapped temp files. A ServiceMessageHandler
 * receives the reply on that channel and wakes the caller, which waits on a shared monitor for up
 * to 30 seconds. On Windows, restart-on-failure settings are written to the registry.
 */
package dortanix.jwutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import dortanix.jwutils.service.ManageService;

import utils.files.FileLockUtil;
import utils.files.PermissionsUtil;
import utils.message.Message;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.stream.MappedChannel;
import utils.stream.StreamUtils;

public class JWService {

	/**
	 * Reports the lock state of the same lock file, in the same shared folder, that getServicePID
	 * reads.
	 */
	public static boolean isServiceRunning() {
		File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
		File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
		return utils.files.FileLockUtil.isFileCurrentlyLocked(lockFile);
	}

	/**
	 * The returned base name plus .lock names the lock file in the shared folder. The same base is
	 * given to each launcher as jwservice_lockfile, so the launched service and these checks use
	 * one file.
	 */
	private static String getServiceLockFileName() {
		// Use the app name, falling back to the bundle name when there is none.
		String name = JWSystem.getMyAppName();
		if (name == null || name.length() == 0)
			name = JWSystem.getAppBundleName();
		return name;
	}

	/**
	 * Returns the whole lock-file contents as the PID string, or null when the file is missing or
	 * reading fails; an IOException is printed, not thrown.
	 */
	public static String getServicePID() {
		File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
		File lockFile = new File(parentDirectory, getServiceLockFileName() + ".lock");
		if (lockFile.exists()) {
			// Hold a shared lock on the lock file while reading the PID from it.
			FileLockUtil.LockResult lock = FileLockUtil.sharedLockFile(lockFile, false);
			try {
				FileInputStream fin = new FileInputStream(lockFile);
				try {
					return StreamUtils.readAllAsString(fin);
				} finally {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the return inside the try, so the shared lock is
				// always given back.
				FileLockUtil.releaseLock(lock);
			}
		}
		return null;
	}

	/**
	 * Both install and removal locate the launchers in this folder, so its name must stay the same
	 * between the two.
	 */
	private static File getServiceLauncherShortcutDirectory() {
		File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
		return new File(parentDirectory, JWSystem.getMyAppName());
	}

	private static File getOrCreateServiceStartLauncher(String startServiceVirtualApp) throws IOException {
		// The Start and Stop prefixes must match the names removeService uses to find these
		// shortcuts.
		return getOrCreateServiceLauncher("Start" + JWSystem.getMyAppName(), startServiceVirtualApp);
	}

	private static File getOrCreateServiceStopLauncher(String stopServiceVirtualApp) throws IOException {
		return getOrCreateServiceLauncher("Stop" + JWSystem.getMyAppName(), stopServiceVirtualApp);
	}

	private static File getOrCreateServiceLauncher(String shortcutName, String vapp) throws IOException {
		File targetDirectory = getServiceLauncherShortcutDirectory();
		if (!targetDirectory.exists()) {
			// Create the shortcut directory and make it readable for all users.
			targetDirectory.mkdirs();
			JWGenericOS.setReadableForAllUsers(targetDirectory, true);
		}

		// Extra properties saved with the shortcut and applied when the virtual app is run through
		// it.
		Properties serviceProperties = new Properties();

		// Flag to DortaNix that when running CLI containg this property we don't want any dialogs
		// shown.
		serviceProperties.setProperty("show_no_ui", "true");

		// Name of the lock file that is checked to tell whether the service is running.
		serviceProperties.setProperty("jwservice_lockfile", getServiceLockFileName());
		System.out.println("[JWService] Creating " + shortcutName + " launcher shortcut for virtual app (" + vapp
				+ ")");
		File launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties,
				false);
		// The returned file is the saved shortcut whose canonical path install passes to the
		// management app.
		JWGenericOS.setReadableForAllUsers(launcher, true);
		return launcher;
	}

	/**
	 * Installs a service using the default service name.
	 * 
	 * @throws ServiceManagementException
	 * @throws Exception
	 */
	public static void installService(String startVirtualApp, boolean requiresUI) throws Exception {
		// Delegates with no stop launcher and no update URL override.
		installService(startVirtualApp, null, null, requiresUI);
	}

	/**
	 * Installs a service using the default service name.
	 * 
	 * @throws ServiceManagementException
	 * @throws Exception
	 */
	public static void installService(String startVirtualApp, String stopVirtualApp, boolean requiresUI) throws Exception {
		// Delegates with no update URL override.
		installService(startVirtualApp, stopVirtualApp, null, requiresUI);
	}

	/**
	 * Installs a service using the default service name.
	 * 
	 * @throws ServiceManagementException
	 * @throws Exception
	 */
	public static void installService(String startVirtualApp, String stopVirtualApp, URL overrideUpdateURL,
			boolean requiresUI) throws Exception {

		System.out.println("[JWService] Install service requested");

		// 1. In the common shortcut folder, create the launcher shortcuts that will be used to start
		// and stop the service.
		File starter = getOrCreateServiceStartLauncher(startVirtualApp);
		// Stays null when no stop app is given, so no stop launcher path is sent.
		File stopper = null;
		if (stopVirtualApp != null)
			stopper = getOrCreateServiceStopLauncher(stopVirtualApp);

		// The override is applied only when an override is given and the current update URL is at
		// most one character long; a longer URL is never replaced.
		if (JWSystem.getUpdateURL().length() <= 1 && overrideUpdateURL != null)
			JWSystem.overrideSourceLauncherUpdateURL(overrideUpdateURL);

		// 2. Create and initialise the mapped message channel for communicating with the CLI
		// component that will do the actual install.
		final Object lock = new Object();
		// The monitor is held through the fork and channel setup, and the handler notifies only
		// inside synchronized on it. A reply that arrives early therefore blocks until wait
		// releases the monitor, so it cannot be lost.
		synchronized (lock) {

			System.out.println("[JWService] Initialising manage service virtual app");

			// Properties to use to initialise the manage-service launcher tool.
			Properties lprops = new Properties();
			lprops.setProperty(ManageService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
			if (stopper != null)
				lprops.setProperty(ManageService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
			lprops.setProperty(ManageService.PROPERTY_SERVICE_NEEDS_UI, Boolean.toString(requiresUI));

			ServiceMessageHandler handler = new ServiceMessageHandler(lock);
			initManageServiceVirtualApp(lprops, ManageService.VALUE_ACTION_INSTALL, handler);

			// Wait up to 30 seconds for the management app to report the result.
			lock.wait(30000);

			// The flag is true only after the success message. An error message fills error, while
			// a timeout or a channel close leaves both unset and gives the timeout exception.
			if (!handler.serviceInstallUninstallResult) {
				if (handler.error != null)
					throw handler.error;
				else
					throw new Exception("Service installation timed out.");
			}
		}
	}

	/**
	 * Removes the installed service.
	 */
	public static void removeService() throws ServiceManagementException, IOException, Exception {

		// 1. The shortcuts should be in the our standard "service" shortcuts directory.
		File targetDirectory = getServiceLauncherShortcutDirectory();
		// Built from the same Start and Stop names used at install time. The stop shortcut is
		// optional, so its path is sent only if it exists.
		File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Start" + JWSystem.getMyAppName());
		File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Stop" + JWSystem.getMyAppName());

		// 2. Create and initialise the mapped message channel for communicating with the CLI
		// component that will do the actual removal.
		final Object lock = new Object();
		synchronized (lock) {

			// Properties to use to initialise the manage-service launcher tool.
			Properties lprops = new Properties();
			lprops.setProperty(ManageService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
			if (stopper.exists())
				lprops.setProperty(ManageService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());

			// Pass the service PID read from its lock file, when there is one.
			String pid = getServicePID();
			if (pid != null)
				lprops.setProperty(ManageService.PROPERTY_SERVICE_PID, pid);

			ServiceMessageHandler handler = new ServiceMessageHandler(lock);
			initManageServiceVirtualApp(lprops, ManageService.VALUE_ACTION_REMOVE, handler);

			// Wait up to 30 seconds for the management app to report the result.
			lock.wait(30000);

			// Same result handling as installService.
			if (!handler.serviceInstallUninstallResult) {
				if (handler.error != null)
					throw handler.error;
				else
					throw new Exception("Service removal timed out.");
			}
		}
	}

	/**
	 * Completes the property set, forks the management app with it, and connects to it as channel
	 * server; the management app's reply is delivered to handler.
	 */
	private static void initManageServiceVirtualApp(Properties properties, String action, MessageHandler handler)
			throws Exception {

		File targetDirectory = getServiceLauncherShortcutDirectory();
		properties.setProperty(ManageService.PROPERTY_ACTION, action);
		properties.setProperty(ManageService.PROPERTY_SERVICE_DIR, targetDirectory.getCanonicalPath());

		// Pass the service name too.
		if (JWSystem.getMyAppName() != null)
			properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getMyAppName());
		else
			properties.setProperty(ManageService.PROPERTY_SERVICE_NAME, JWSystem.getAppBundleName());

		// Don't show any UI, of course. This is carried through to the virtual-application.
		properties.setProperty("show_no_ui", "true");

		// Two temp files, named server and client, back the mapped channel. Both are made readable
		// for all users before their paths reach the forked app, and are deleted when this JVM exits.
		File serverFile = File.createTempFile("managera", "server");
		serverFile.deleteOnExit();
		PermissionsUtil.setReadableForAll(serverFile.getAbsolutePath());
		File clientFile = File.createTempFile("managera", "client");
		clientFile.deleteOnExit();
		PermissionsUtil.setReadableForAll(clientFile.getAbsolutePath());

		properties.setProperty(ManageService.PROPERTY_CHANNEL_SERVER, serverFile.getAbsolutePath());
		properties.setProperty(ManageService.PROPERTY_CHANNEL_CLIENT, clientFile.getAbsolutePath());

		System.out.println("[JWService] Forking manage remote access service virtual app");
		// The channel paths must already be in the properties here, since the forked app receives
		// them when it is launched.
		JWSystem.forkVirtualApp("DortaNix Service Management App", properties, null, true, false);

		System.out.println("[JWService] Opening communication channel as server");
		// Opened after the fork so the management app can join the same files; 30000 is passed as
		// the open timeout.
		MappedChannel channel = MappedChannel.openAsServer(serverFile, clientFile, 30000);

		System.out.println("[JWService] Initialising message handler");
		// The new handler reads messages from the channel and passes them to handler; no reference
		// to it is kept here.
		new MFMessageHandler(channel, handler);
	}

	/**
	 * Carries the message and details reported by the management app when it fails.
	 */
	public static class ServiceManagementException extends Exception {
		public ServiceManagementException(String reason) {
			super(reason);
		}
	}

	/**
	 * Bridges channel messages to the thread waiting in installService or removeService. Its
	 * fields are public so that thread can read them after wait returns.
	 */
	public static class ServiceMessageHandler implements MessageHandler {

		/**
		 * The same monitor the caller waits on; every notify here happens while synchronized on
		 * it.
		 */
		private Object lock;

		public boolean serviceInstallUninstallResult = false;
		public ServiceManagementException error = null;

		public ServiceMessageHandler(Object lock) {
			this.lock = lock;
		}

		public void handleMessage(Message m) {

			// Message types other than these two are ignored and do not wake the caller.
			switch (m.getType()) {

				case ManageService.COMMAND_COMPLETE: {

					// The CLI app reported success, set the result true.
					synchronized (lock) {
						serviceInstallUninstallResult = true;
						lock.notify();
					}
					break;
				}

				case ManageService.COMMAND_ERROR: {

					// The CLI app returned that an error occurred, set the result false.
					String message = m.getAsString(0);
					String details = m.getAsString(1);
					// Set before taking the lock. For example, message Access denied with details
					// exit 5 gives Access denied (exit 5).
					error = new ServiceManagementException(message + " (" + details + ")");

					synchronized (lock) {
						serviceInstallUninstallResult = false;
						lock.notify();
					}
					break;
				}
			}

		}

		/**
		 * A closed channel wakes the caller at once with a false result, so it fails without
		 * waiting out the 30 seconds.
		 */
		public void closed() {
			synchronized (lock) {
				System.out.println("[ServiceMessageHandler] Closing channel");
				serviceInstallUninstallResult = false;
				lock.notify();
			}
		}
	}

	/**
	 * Gets the name that DortaNix will use to install the service.
	 * 
	 * @return the app name, or the bundle name if there is no app name
	 */
	public static String getDefaultServiceName() {
		// Only null falls back to the bundle name, the same choice initManageServiceVirtualApp
		// makes for the service name.
		if (JWSystem.getMyAppName() != null)
			return JWSystem.getMyAppName();
		return JWSystem.getAppBundleName();
	}

	/**
	 * serviceName must be the service's key name under the services registry path; on other
	 * systems the call does nothing.
	 */
	public static void setServiceRestartOnFailure(String serviceName, boolean on, boolean neverGiveUp) {

		// Only applies on Windows.

		if (OS.isWindows()) {

			if (on) {

				// Only the third action depends on neverGiveUp; every other field is fixed.
				byte[] dat = new byte[] { // FailureActions binary value, little-endian DWORDs
						(byte) 0x80, 0x51, 0x01, 0, // Reset period
						0, 0, 0, 0, // Reboot message offset
						0, 0, 0, 0, // Command offset
						3, 0, 0, 0, // 3 actions
						20, 0, 0, 0, // Offset of the actions

						1, 0, 0, 0, // Action 1 - restart
						96, (byte) 234, 0, 0, // delay (60s * 1000)

						1, 0, 0, 0, // Action 2 - restart
						96, (byte) 234, 0, 0, // delay (60s * 1000)

						(byte) (neverGiveUp ? 1 : 0), 0, 0, 0, // Action 3 - restart only if never giving up
						0, 0, 0, 0, // delay
				};

				try {
					// Written as a REG_BINARY value on the service's key under HKEY_LOCAL_MACHINE.
					// Any failure is printed and the call returns normally.
					JWWindowsRegistry
							.regSetBinary("HKEY_LOCAL_MACHINE", "SYSTEM\\CurrentControlSet\\services\\" + serviceName, "FailureActions", dat, "REG_BINARY");
				} catch (Exception x) {
					x.printStackTrace();
				}

			} else {

				try {
					JWWindowsRegistry.deleteValue("HKEY_LOCAL_MACHINE", "SYSTEM\\CurrentControlSet\\services\\" + serviceName, "FailureActions");
				} catch (Exception x) {
					x.printStackTrace();
				}

			}
		}
	}

}
