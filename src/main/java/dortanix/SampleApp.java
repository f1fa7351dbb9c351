package dortanix;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JOptionPane;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWOSXEventListener;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWWindowsOS;
import dortanix.updater.JWApp;

import utils.ostools.OS;

/**
 *
 * A basic app that registers a custom URL scheme, prints the system properties
 * and shows a message dialog.
 * 
 */
public class SampleApp
{
	public static void main(String[] args) throws Exception
	{
		System.out.println("Application Arguments Are: " + Arrays.toString(args));

		//On a Mac, register the app as the handler for the custom URL scheme
		if (OS.isMacOS())
		{
			//Register us to handle custom URL scheme "jwsample"  e.g.:  <a href='jwsample://xxx'>My Test Link</a>
			String appBundle =JWSystem.getAppBundleName();
			String bundleID = JWConstants.buildOsxDomainFromBundle(appBundle);
			JWMacOS.registerAppAsURLHandler("jwsample", bundleID);
			JWMacOS.setOSXEventListener(new JWOSXEventListener()
			{
				public void openURL(final String url)
				{
					new Thread()
					{
						@Override
						public void run()
						{
							System.out.println("[SampleApp] Showing URL dialog for "+url);
							JOptionPane.showMessageDialog(null, "Asked to handle URL '"+url+"'");	
						}
					}.start();
					
				}
			});
			/*
			 *  Check whether the app was launched to handle a URL.
			 */
			String url = JWMacOS.getRequestedURL();
			if (url!=null && url.length()>0)
			{
				JOptionPane.showConfirmDialog(null, "Sample App launched to process URL: '"+url+"'");				
			}




		}
		//On Windows, register the URL scheme for the virtual app
		else if (OS.isWindows())
		{
			//Register us to handle custom URL scheme "jwsample"  e.g.:  <a href='jwsample://xxx'>My Test Link</a>
			String vappName = JWApp.getMyVirtualApp().getUserVisibleName();
			JWWindowsOS.registerURLSchemeForVirtualApp("jwsample", vappName);

			String url = JWWindowsOS.getRequestedURL();
			if (url!=null && url.length()>0)
			{
				JOptionPane.showConfirmDialog(null, "Sample App launched to process URL: '"+url+"'");				
			}


		}

	
		//Print the system properties
		Properties p = System.getProperties();
		System.out.println("Number of system properties is "+p.size()); 
		for (Object key: p.keySet())
		{
			System.out.println(key+" - "+p.getProperty((String)key));
		}

		//Get the message that we are supposed to print (either from the launch properties or defaulting to a given string)
		String message = JWSystem.getAppLaunchProperty("message");
		if (message.length()==0) message = "Hello World";

		
		
		//Get our DortaNix version
		String myJwVersion = "";
		try
		{
			myJwVersion = JWSystem.getAppBundleVersion();
		}
		catch (Exception x)
		{
			myJwVersion = "(not running inside DortaNix)";
		}

		
		//Show the message dialog
		JOptionPane.showMessageDialog(null, "Example Minimal App ("+message+") "+myJwVersion);
		
		//Exit
		System.exit(0);
	}







	/**
	 *
	 * Creates a Desktop shortcut that launches the "SampleApp" virtual app
	 * with the 'message' launch property overridden.
	 *
	 */
	public static void saveShortcut() throws Exception
	{
		//Save the shortcut to the desktop
		File desktop = new File(System.getProperty("user.home"), "Desktop");

		Properties p = new Properties();
		//Replace the value of the 'message' property
		p.setProperty("message", "Goodbye!");
		JWSystem.saveLauncherShortcutForVirtualApp(desktop, "SampleAppGoodbye", "SampleApp", p, false);


	}
}
