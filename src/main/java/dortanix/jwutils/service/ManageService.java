/*
 * Runs in its own JVM to install or remove a service for the host OS, driven entirely by launch
 * properties, with all work done in the constructor. It optionally opens a mapped-file channel to
 * a parent process, dispatches the chosen action, and records any failure in the error field. It
 * then sends exactly one COMMAND_COMPLETE or COMMAND_ERROR message, waits briefly, and lets main
 * exit. Windows uses a SimpleService executable with a .service file, macOS uses launchd agents or
 * daemons, and Linux uses an init-style service started through a generated shell script. The
 * service name property is reformatted into a short form for Windows and Linux and a dotted form
 * for macOS.
 */
package dortanix.jwutils.service;

import com.quanevik.linux.LinuxServiceManager;
import com.quanevik.macos.MacOSServiceManager;
import com.quanevik.windows.WindowsServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.GenericUpdater;
import dortanix.updater.JWApp;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.stream.MappedChannel;

/**
 * You use this utility to install a service into whatever OS it is running within.
 */
public class ManageService implements MessageHandler
{
    /**
     * Message codes sent to the parent at the end of a run; an error message also carries a
     * summary string and the exception text appended after the code.
     */
    public static final int COMMAND_COMPLETE = 0xa0001;
    public static final int COMMAND_ERROR = 0xa0002;

    /**
     * The service name
     */
    public static String PROPERTY_SERVICE_NAME = "ServiceName";
    /**
     * The pid of the service to kill if its still running
     */
    public static String PROPERTY_SERVICE_PID = "ServicePid";
    /**
     * Does the service need access to the UI?
     */
    public static String PROPERTY_SERVICE_NEEDS_UI = "ServiceNeedsUI";
    /**
     * The launcher file to start the service
     */
    public static String PROPERTY_START_LAUNCHER_PATH = "ServiceStartLauncherPath";
    /**
     * The launcher file to stop the service
     */
    public static String PROPERTY_STOP_LAUNCHER_PATH = "ServiceStopLauncherPath";
    /**
     * Where the service should be installed
     */
    public static String PROPERTY_SERVICE_DIR = "ServiceTargetDir";
    /**
     * Which action to perform
     */
    public static String PROPERTY_ACTION = "ServiceAction";
    /**
     * MappedFile channel to tell parent process about installation progress
     */
    public static String PROPERTY_CHANNEL_SERVER = "ServiceChannelServer";
    /**
     * MappedFile channel the parent process listens to
     */
    public static String PROPERTY_CHANNEL_CLIENT = "ServiceChannelClient";

    /**
     * Action value to install the service
     */
    public static String VALUE_ACTION_INSTALL = "ServiceInstall";
    /**
     * Action value to remove the service
     */
    public static String VALUE_ACTION_REMOVE = "ServiceRemove";    

    /**
     * Stays null when no channel properties are given or opening the channel threw; println and
     * printStackTrace then fall back to the console, and closed() resets it to null.
     */
    private MFMessageHandler messenger = null;
    /** The COMMAND_ERROR reply (message and details) sent in place of COMMAND_COMPLETE when the action failed */
    private Message error = null;
    
    /**
     * Prints a line of text to the current messenger in use (if any).  Otherwise prints to sysout.
     * @param s 
     */
    private void println(String s)
    {
        if (messenger != null)
            messenger.println(s);
        else
            System.out.println(s);
    }
    
    /**
     * Prints a stack trace to the current messenger in use (if any).  Otherwise prints to stderr.
     * @param t 
     */
    private void printStackTrace(Throwable t)
    {
        if (messenger != null)
            messenger.printStackTrace(t);
        else
            t.printStackTrace();
    }    
    
    public ManageService()
    {
        // listen for the other JVM to send stuff over the channel (if present)
        String server = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_SERVER);
        String client = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT);
        // Both channel properties empty means the process was started without a parent to report
        // to, so only console output is used.
        if (server.length() == 0 && client.length() == 0)
            System.out.println("[ManageService] Initialised with no communication");
        else
        {
            File serverFile = new File(server);
            File clientFile = new File(client);

            System.out.println("[ManageService] ServerFile = "+serverFile.getAbsolutePath()+" (exists = "+serverFile.exists()+")");
            System.out.println("[ManageService] ClientFile = "+clientFile.getAbsolutePath()+" (exists = "+clientFile.exists()+")");

            try {
                System.out.println("[ManageService] Initialising communication channel as client");
                // Waits up to 30 000 ms for the channel; any Throwable here is printed and startup
                // continues without a messenger rather than aborting the action.
                MappedChannel mappedFile = MappedChannel.openAsClient(serverFile, clientFile, 30_000L); // 30 seconds

                System.out.println("[ManageService] Initialising message handler");
                // Passing this registers the instance for handleMessage and closed callbacks from
                // the channel.
                messenger = new MFMessageHandler(mappedFile, this) ;

            } catch (Throwable t) {
                System.out.println("[ManageService] messenger failed:");
                t.printStackTrace();
            }
        }

        println("[ManageService] Starting up service manager");
   
        String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);

        println("[ManageService] Action is '"+action+"'. Processing...");
        
        // A missing action returns before any message is sent, so the parent gets no completion
        // notice in this case.
        if (action == null)
        {
            println("[ManageService] No action specified. Returning.");
            return;
        }

        if (action.equals(VALUE_ACTION_INSTALL))
        {
            String needsUIString = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NEEDS_UI);
            boolean needsUI = false;
            // Boolean.parseBoolean is true only for "true" in any letter case, so values such as
            // "yes" or "1" leave needsUI false.
            if (needsUIString != null)
                needsUI = Boolean.parseBoolean(needsUIString);

            println("[ManageService] Service needsUI is "+ needsUI);

            installService(needsUI);
        }
        else if (action.equals(VALUE_ACTION_REMOVE))
            removeService();
        
        println("[ManageService] Finished. Sending complete notification.");
        // error is set only by the catch blocks of removeService and installService, so any other
        // outcome reports COMPLETE.
        if (messenger != null)
            messenger.sendMessage(error != null ? error : new Message(COMMAND_COMPLETE));
        
        // Pause to allow the message to be sent
        try {
            // Gives the channel time to deliver the final message before main calls System.exit.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    public static void main(String[] args)
    {
        // Exit status is 0 even when the action failed; failures reach the parent only through the
        // COMMAND_ERROR message.
        new ManageService();
        // After the constructor completes, explicitly exit.
        System.exit(0);
    }
    
    /**
     * Copies the SimpleService executable into the shared JWApps folder.
     * @return the location of the copied executable
     */
    public static File getSimpleServiceExe()
    {
        // master is the parent of the app folder, and the executable is copied into the shared
        // JWApps folder beneath it, overwriting any earlier copy.
        File master = JWSystem.getAppFolder().getParentFile();
        File shared = JWApp.getJWAppsFolder(master);

        File targetFile = new File(shared, "SimpleService.exe") ;
        
        File simpleServiceFile = GenericUpdater.getSimpleServiceExe(master) ;
        
        try {
            FileUtil.copy(simpleServiceFile, targetFile);
        } catch (Throwable t) {
            // do nothing
        }
        // The target path is returned whether or not the copy succeeded, because every copy
        // failure is swallowed above.
        return targetFile;
    }

    // ----------------------------------------------------------------------------------   
    
    private static String getShortName()
    {
        // Example: "My Service" becomes "myservice"; this form names the Windows .service file and
        // the Linux service.
        String serviceName = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
        // reformat suitably into the appropriate short name variant
        return serviceName.replace(" ", "").toLowerCase();
    }

    private static String getDotName()
    {
        String serviceName = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
        // Example: "My Service" becomes "my.service"; this form is the launchd label used for the
        // macOS agent and daemon.
        return serviceName.replace(" ", ".").toLowerCase();
    }

    private static String getFullName()
    {
        return JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_NAME);
    }    

    // ----------------------------------------------------------------------------------   

    private void removeService()
    {
        // Runs the removal steps for the host OS; any Throwable from them is turned into a
        // COMMAND_ERROR, and the process kill further down is attempted either way.
        println("[ManageService] Removing service");
        
        String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR); 
        
        try { 
            if (OS.isWindows())
            {
                File dotServiceFile = new File(serviceDir, getShortName()+".service");
                // need the simple service executable
                File simpleServiceFile = getSimpleServiceExe();

                WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
                manager.removeService(dotServiceFile);               
                // The .service file is deleted only after removeService returns; if removal
                // throws, the file stays in serviceDir.
                dotServiceFile.delete();
            }
            else if (OS.isMacOS())
            {
                // Unload and remove the launchctl agent or daemon
                try {
                    // Unloading is attempted first, and the finally block removes both the agent
                    // and the daemon definitions even if unloading throws; that exception still
                    // reaches the outer catch and is reported.
                    MacOSServiceManager.unloadAgent(getDotName(), System.out);
                } finally {
                    MacOSServiceManager.removeAgent(getDotName(), System.out);
                    MacOSServiceManager.removeDaemon(getDotName(), System.out);
                }
            } else {
                // Linux. Remove service.
                LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99","0");
                try {
                    // remove runs in a finally block, so the service definition is removed even
                    // when stopping it throws.
                    manager.stop(getShortName());
                } finally {
                    manager.remove(getShortName());
                }
            }
        } catch (Throwable t) {
            printStackTrace(t);
            error = new Message(COMMAND_ERROR);
            error.append("Service removal failed");
            error.append(t.toString());
        }
        
        // Terminate the service process if it is still running (not on Windows)
        try {
            // Sits outside the removal try block so the kill is attempted even after a removal
            // error; a missing or non-numeric pid only prints a stack trace to the console and
            // does not set error.
            String pid = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_PID);
            if (!OS.isWindows())
            {
                System.out.println("[ManageService] Service pid is "+pid);
                System.out.println("[ManageService] Attempting to terminate process..."); 
                // Output here goes to System.out rather than the messenger, so it is not forwarded
                // to the parent.
                System.out.println("[ManageService] Did terminate complete? "+JWGenericOS.terminateProcess(Integer.parseInt(pid)));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the service liveness file, creating it if it does not exist.
     * @return the liveness file, or null if it could not be created
     */
    public static File getLivenessFile()
    {
        // An empty marker file named servicealive in the shared JWApps folder; an existing file is
        // returned untouched.
        File livenessFile = new File(JWApp.getJWAppsFolder(JWSystem.getAppFolder().getParentFile()),  "servicealive");
        if (!livenessFile.exists())
        {
            try {
                livenessFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // null is returned only when createNewFile throws; if it returns false because
                // another process created the file first, the file is still returned.
                return null;
            }
        }
        return livenessFile;
    }

    private void installService(boolean needsUI)
    {
        try {
            println("[ManageService] Installing service");
            String starterPath = JWSystem.getAppLaunchProperty(PROPERTY_START_LAUNCHER_PATH);
            String stopperPath = JWSystem.getAppLaunchProperty(PROPERTY_STOP_LAUNCHER_PATH);
            String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);

            // No liveness file is passed, so the Windows .service file is written without one.
            installService(starterPath, stopperPath, serviceDir, null, needsUI);

        } catch (Throwable t) {
            // Any failure, including one from an OS tool, is reported to the parent as
            // COMMAND_ERROR with the exception text.
            printStackTrace(t);
            error = new Message(COMMAND_ERROR);
            error.append("Service installation failed");
            error.append(t.toString());
        }
    }

    // ----------------------------------------------------------------------------------   

    private static void uninstallService(String serviceDir) throws Exception
    {
        // Windows: removes the registered service using the .service file but leaves that file in
        // serviceDir.
        if (OS.isWindows())
        {
            File dotServiceFile = new File(serviceDir, getShortName()+".service");
            // need the simple service executable
            File simpleServiceFile = getSimpleServiceExe();

            WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
            manager.removeService(dotServiceFile);               
        }
        else if (OS.isMacOS())
        {
            File master = JWSystem.getAppFolder().getParentFile();
            // Makes the whole master tree readable, and its directories traversable, by all users
            // before the launchd definitions are removed.
            RunCommandGetOutput.runCommandGetOutput(new String[]{"chmod","-R","a+rX", master.getCanonicalPath()});

            try {
                MacOSServiceManager.removeAgent(getDotName(), System.out);
            } finally {
                MacOSServiceManager.removeDaemon(getDotName(), System.out);
            }
        } 
        else
        {
            // Linux 
            LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99","0");
            // Unlike removeService, stop is not in a try/finally here, so a failed stop skips
            // remove and propagates.
            manager.stop(getShortName());
            manager.remove(getShortName());
        }
    }
    /**
     * Installs the service for the current OS using the given start and stop launchers.
     * On OSX and Linux the needsUI parameter selects a UI-aware agent or launch script.
     * @param launcherPath
     * @param stopPath
     * @param serviceDir
     * @param livenessFile - optional liveness file (Windows only)
     * @param needsUI
     * @throws Exception 
     */
    private static void installService(String launcherPath, String stopPath, String serviceDir, File livenessFile, boolean needsUI) throws Exception
    {
        // Windows: the new .service file is written first, and that same file is then used to
        // remove any service already registered under the name, before installing again.
        if (OS.isWindows())
        {
            File dotServiceFile = new File(serviceDir, getShortName()+".service");
            // need the simple service executable
            File simpleServiceFile = getSimpleServiceExe();

            WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
            manager.writeDotServiceFile(dotServiceFile, getShortName(), getFullName(), new File(serviceDir), launcherPath, new File(serviceDir), stopPath, false, false, livenessFile);
            try {
                // Remove any existing service before installing it again.
                System.out.println("[ManageService] Removing any existing Windows service");
                manager.removeService(dotServiceFile);
                System.out.println("[ManageService] Done removing any existing Windows service");
            } catch (Throwable t) {
                // ignore. may not exist yet
            }
            try {
                // Pause between removal and reinstall; an interrupt simply ends the wait early.
                Thread.sleep(500); // ensure the service is totally gone
            } catch (Throwable t){
            }
            System.out.println("[ManageService] Installing Windows service");
            manager.installService(dotServiceFile);
            System.out.println("[ManageService] Done installing Windows service");
        }
        else if (OS.isMacOS())
        {
            File master = JWSystem.getAppFolder().getParentFile();
            // Grants read access to all users across the master tree, plus execute on directories,
            // so the launchd-started process can read the app files.
            RunCommandGetOutput.runCommandGetOutput(new String[]{"chmod","-R","a+rX", master.getCanonicalPath()});

            System.out.println("[ManageService] Installing OSX agent");
            if (needsUI)
            {
                // A UI service becomes a launchd agent limited to the Aqua and LoginWindow session
                // types; "open -W -a" keeps the job alive until the launched app exits.
                MacOSServiceManager.installAgent(getDotName(), new String[]{"open", "-W", "-a", launcherPath}, new File(serviceDir), new String[]{ "Aqua" , "LoginWindow" }, System.out, false);

                System.out.println("[ManageService] Loading OSX agent");
                MacOSServiceManager.loadAgent(getDotName(), System.out);
                System.out.println("[ManageService] Loaded OSX agent");
            } else {
                // A service without UI is installed and loaded as a daemon with no session types.
                MacOSServiceManager.installDaemon(getDotName(), new String[]{"open", "-W", "-a", launcherPath}, new File(serviceDir),  null, System.out);

                System.out.println("[ManageService] Loading OSX daemon");
                MacOSServiceManager.loadDaemon(getDotName(), System.out);
                System.out.println("[ManageService] Loaded OSX daemon");
            }
        }
        else // Linux...
        {
            File waitForXLauncherScript;
            try {
                if (needsUI)
                    waitForXLauncherScript = createWaitForXScript(serviceDir, launcherPath);
                else
                    waitForXLauncherScript = createLaunchScriptWithoutWaitForX(serviceDir, launcherPath);
            } catch (IOException ex) {
                ex.printStackTrace();
                // If writing the script fails, the raw launcher path is registered instead, so the
                // service still installs but without the wrapper.
                waitForXLauncherScript = new File(launcherPath);
            }
            System.out.println("[ManageService] Installing Linux service");
            LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99","0");
            // The script path and service directory are wrapped in double quotes so paths
            // containing spaces survive in the generated service definition.
            manager.installAndStart(getShortName(), getShortName(), "\""+waitForXLauncherScript.getAbsolutePath()+"\"", null, "\""+serviceDir+"\"", false);
            System.out.println("[ManageService] Installed Linux service");
        }

    }

    /**
     * This creates a Bash script that causes the service to launch *after* the X server has started.
     * @param serviceDir
     * @param startExec
     * @return
     * @throws IOException 
     */
    private static File createWaitForXScript(String serviceDir, String startExec) throws IOException
    {
        // Builds a bash wrapper that relaunches the service each time a new X server appears.
        // getXPid polls ps up to 180 times, one second apart, for an X or Xorg process with "auth"
        // in its line. The main loop compares that pid with the last one seen and sleeps 5 seconds
        // if it is unchanged. When it changes, the loop exports XAUTHORITY and DISPLAY and runs
        // the launcher in the foreground. For example, an X server started with "-auth
        // /var/run/xauth :0" gives XAUTHORITY=/var/run/xauth and DISPLAY=:0.
        StringBuffer buffer = new StringBuffer();
        buffer.append("#!/bin/bash\n");
        buffer.append("##############\n");
        buffer.append("# Pick up the X server pid, and sleep if it not up yet\n");
        buffer.append("##############\n");
        buffer.append("\n");
        // oldXPid starts as -1, so the first pid read, even an empty one after the 180-try limit,
        // differs from it and the launcher runs on the first pass.
        buffer.append("oldXPid=\"-1\"\n");
        buffer.append("newXPid=\"\"\n");
        buffer.append("\n");
        buffer.append("getXPid()\n");
        buffer.append("{\n");
        buffer.append("\tXPid=` `\n");
        buffer.append("\tcounter=0\n");
        buffer.append("\twhile [  -z \"$XPid\" ]\n");
        buffer.append("\tdo \n");
        buffer.append("\t\tXPid=`ps ww -C X,Xorg | grep auth | awk '{ print $1 }'`\n");
        buffer.append("\t\t\n");
        buffer.append("\t\t##############\n");
        buffer.append("\t\t# Timeout after 3 minutes\n");
        buffer.append("\t\t##############\n");
        buffer.append("\t\tcounter=$(( $counter + 1 ))\n");
        buffer.append("\t\tif [ \"$counter\" -eq 180 ]\n");
        buffer.append("\t\tthen\n");
        buffer.append("\t\t\tbreak\n");
        buffer.append("\t\tfi\n");
        buffer.append("\t\tsleep 1\n");
        buffer.append("\tdone\n");
        buffer.append("\tsleep 1\n");
        buffer.append("\techo $XPid\n");
        buffer.append("}\n");
        buffer.append("\n");
        buffer.append("getXAuthority()\n");
        buffer.append("{\n");
        buffer.append("\t##############\n");
        buffer.append("\t# Pickup the auth magic cookie from a ps scan\n");
        buffer.append("\t##############\n");
        // The Java string escapes produce \B and \s in the script; --sort=-stime with grep -m 1
        // picks the newest X server's -auth argument.
        buffer.append("\txauthority=`ps ww -C X,Xorg -o args= --sort=-stime | grep -m 1 -o '\\B[-]auth\\s*/\\S*' |  cut -d ' ' -f 2`\n");
        buffer.append("\techo $xauthority\n");
        buffer.append("}\n");
        buffer.append("\n");
        buffer.append("getDisplay()\n");
        buffer.append("{\n");
        buffer.append("\tdisplay=`ps ww -C X,Xorg -o args= --sort=-stime | grep -m 1 '\\B[-]auth\\s*/\\S*' | grep -o '\\B[:][0-9]*' | head -n 1`\n");
        buffer.append("\techo $display\n");
        buffer.append("}\n");
        buffer.append("\n");
        buffer.append("while [ 1 ]\n");
        buffer.append("do\n");
        buffer.append("\tnewXPid=`getXPid`\n");
        buffer.append("\t\t\t\n");
        buffer.append("\texport XAUTHORITY=`getXAuthority`\n");
        buffer.append("\tif [ \"A$newXPid\" = \"A$oldXPid\" ]\n");
        buffer.append("\tthen\n");
        buffer.append("\t\techo \"Sleeping '$newXPid' '$oldXPid'\"\n");
        buffer.append("\t\tsleep 5\n");
        buffer.append("\telse\n");
        buffer.append("\t\toldXPid=$newXPid\n");
        buffer.append("\t\t\t\t\n");
        buffer.append("\t\techo \"Detected XAuthority as $XAUTHORITY\"\n");
        buffer.append("\t\t\n");
        buffer.append("\t\t##############\n");
        buffer.append("\t\t# Export to connect to correct display\n");
        buffer.append("\t\t##############\n");
        buffer.append("\t\texport DISPLAY=`getDisplay`\n");
        buffer.append("\t\t\t\t\n");
        // The launcher path is inserted inside double quotes, so a path with spaces runs as a
        // single word; the loop resumes only after this command exits.
        buffer.append("\t\t\""+startExec+"\"\n");
        buffer.append("\tfi\n");
        buffer.append("done\n");
        
        File serviceDirectory = new File(serviceDir);
        // Both script builders write the same file name, service_launch.sh, in serviceDir,
        // overwriting any earlier script.
        File launcherFile = new File(serviceDirectory, "service_launch.sh") ;
        FileOutputStream fout = new FileOutputStream(launcherFile);
        try {
            // The script is written as ISO-8859-1 bytes; characters in startExec outside that set
            // are replaced during encoding.
            fout.write(buffer.toString().getBytes("ISO-8859-1"));
        } finally {
            fout.close();
        }
        
        JWGenericOS.setReadableForAllUsers(launcherFile, false);
        return launcherFile;
    }

    /**
     * This creates a script to launch the service without waiting for X,
     * for the case where we do not need X info.
     * @param serviceDir
     * @param startExec
     * @return
     * @throws IOException
     */
    private static File createLaunchScriptWithoutWaitForX(String serviceDir, String startExec) throws IOException
    {
        // Writes a short script that runs the quoted launcher once, for services that need no
        // display settings.
        StringBuffer buffer = new StringBuffer();
        buffer.append("#/bin/sh\n");
        buffer.append("\n");
        buffer.append("\""+startExec+"\"");
        buffer.append("\n");
        
        File serviceDirectory = new File(serviceDir);
        File launcherFile = new File(serviceDirectory, "service_launch.sh") ;
        
        FileOutputStream fout = new FileOutputStream(launcherFile);
        try {
            fout.write(buffer.toString().getBytes("ISO-8859-1"));
        } finally {
            fout.close();
        }
        
        JWGenericOS.setReadableForAllUsers(launcherFile, false);
        return launcherFile;
    }
    
    @Override
    public void handleMessage(Message m)
    {
    }

    @Override
    public void closed()
    { 
        // Called when the channel closes; clearing messenger makes later println and
        // printStackTrace calls write to the console and skips the final sendMessage.
        if (messenger != null)
            messenger.close();
        messenger = null;
    }
}
