package dortanix.updater;

import java.io.File;

/**
 * Where the files that DortaNix installs with an app bundle stand.
 */
public class GenericUpdater
{
	/** The bundle's SimpleService.exe (the Windows service wrapper), in the app's master folder. */
	public static File getSimpleServiceExe(File master)
	{
		return new File(master, "SimpleService.exe");
	}
}
