import dortanix.jwutils.JWService;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.service.JWServiceApp;

/**
 * A short app that installs itself as an operating-system service (run as root / administrator).
 * Run as the controlling app it takes one command: install, status or remove. The service itself is
 * the virtual app ServiceExampleService (same class), which reports itself started and keeps running.
 */
public class ServiceExample
{
	/** The virtual app that runs as the service: virtual_app.ServiceExampleService in the launch properties. */
	public static final String SERVICE_VAPP = "ServiceExampleService";

	public static void main(String[] args) throws Exception
	{
		if (SERVICE_VAPP.equals(JWSystem.getMyAppName()))
		{
			runService();
			return;
		}

		String command = args.length > 0 ? args[0] : "";
		try
		{
			if (command.equals("install"))
			{
				JWService.installService(SERVICE_VAPP, false);
				System.out.println("[ServiceExample] Service installed");
				// the service takes a moment to start and take its lock
				for (int i = 0; i < 60 && !JWService.isServiceRunning(); i++)
					Thread.sleep(500);
			}
			else if (command.equals("remove"))
			{
				JWService.removeService();
				System.out.println("[ServiceExample] Service removed");
			}
			else if (!command.equals("status"))
			{
				System.out.println("[ServiceExample] Usage: ServiceExample install|status|remove");
				System.exit(2);
			}

			if (JWService.isServiceRunning())
				System.out.println("[ServiceExample] Service is running, PID " + JWService.getServicePID());
			else
				System.out.println("[ServiceExample] Service is not running");
		}
		catch (Exception x)
		{
			System.out.println("[ServiceExample] " + command + " failed: " + x.getMessage());
			System.exit(1);
		}
		// the message channel's reader thread would keep the JVM alive
		System.exit(0);
	}

	private static void runService() throws InterruptedException
	{
		final JWServiceApp app = new JWServiceApp();
		app.serviceStarted();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				System.out.println("[ServiceExample] Service stopping");
				app.serviceStopping();
			}
		});
		System.out.println("[ServiceExample] Service started, PID " + ProcessHandle.current().pid());
		while (true)
		{
			Thread.sleep(60000);
			System.out.println("[ServiceExample] Service still running");
		}
	}
}
