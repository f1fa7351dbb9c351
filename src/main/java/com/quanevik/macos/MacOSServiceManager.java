/*
 * Installs, loads, unloads and removes launchd jobs on macOS. install writes the text from
 * PListCreator.getPList to a .plist in the agents or daemons directory and sets it to mode 644;
 * loading is a separate step. Daemons are loaded and unloaded by running launchctl directly. Agent
 * commands run once per console user: getAllConsoleUsers finds the users and getPid picks one of
 * each user's processes. runLaunchCtlCommandForAllConsoleUsers then runs the command through
 * launchctl bsexec in that process's context as that user. The load methods unload first, and the
 * remove methods unload before deleting, ignoring any exception from the unload.
 */
package com.quanevik.macos;

import com.quanevik.macos.uid.UidSetterUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.string.CharStack;

public class MacOSServiceManager {
    public static final String AGENTS_LOCATION = "/Library/LaunchAgents";
    public static final String DAEMONS_LOCATION = "/Library/LaunchDaemons";
    
    public static final String SESSION_TYPE_AQUA = "Aqua";
    public static final String SESSION_TYPE_LOGIN = "LoginWindow";
    
    public static String[] getAllConsoleUsers() {
    	// Users logged in on the console, taken from the output of "w -h"
		String output = RunCommandGetOutput.runCommandGetOutput(new String[] {
			"w",
			"-h"
		})[0];
		// Each line is split into whitespace-separated tokens: the first is taken as the user and
		// the second as the terminal, matched case-insensitively. E.g. a line starting "someuser
		// console ..." adds someuser. A user with several console lines is added once per line.
		String[] lines = output.split("\n");
		ArrayList users = new ArrayList();
		for (int i = 0; i < lines.length; i++) {
			CharStack cs = new CharStack(lines[i]);
			cs.popWhitespace();
			String user = cs.popText(true);
			cs.popWhitespace();
			String console = cs.popText(true);
			if (console.toLowerCase().startsWith("console")) {
				System.out.println("[MacOSServiceManager] Console user is " + user);
				users.add(user);
			} else {
				System.out.println("[MacOSServiceManager] Not using console: " + lines[i]);
			}
		}
		String[] all = new String[users.size()];
		users.toArray(all);
		return all;
    }
    
    /**
     * One candidate process of a user from ps output: its pid and full command line.
     */
    static class PidOption {
        int pid;
        String command;
    }
    
    /**
     * Picks one of the user's processes as the target for launchctl bsexec. Among the user's
     * processes other than launchd, it returns the first whose command ends with /loginwindow,
     * else /pboard, else "/distnoted agent". Each suffix is tried across all candidates before the
     * next; if none matches, it returns the last candidate in ps order. With no candidates,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private static int getPid(String username) throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec("ps -axo user,pid,command");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ProcessPrinter(p, bout, System.out);
        p.waitFor();
        byte[] barray = bout.toByteArray();
        String s = new String(barray);
        String[] lines = s.split("\\n");
        ArrayList options = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            // The trailing space keeps a user name from matching a longer name that begins with
            // it.
            if (lines[i].trim().startsWith(username + " ")) {
                try {
                    String line = lines[i];
                    // E.g. for "someuser   412 /usr/sbin/distnoted agent", the text after the
                    // first space, trimmed, is "412 /usr/sbin/distnoted agent", so pid is 412 and
                    // command is "/usr/sbin/distnoted agent". A line that fails to parse is logged
                    // and skipped.
                    int firstSpace = line.indexOf(' ');
                    String lineWithNoUsername = line.substring(firstSpace).trim();
                    int secondSpace = lineWithNoUsername.indexOf(' ');
                    int pid = Integer.parseInt(lineWithNoUsername.substring(0, secondSpace).trim());
                    String command = lineWithNoUsername.substring(secondSpace).trim();
                    if (!command.endsWith("/launchd")) {
                        PidOption option = new PidOption();
                        option.pid = pid;
                        option.command = command;
                        options.add(option);
                    }
                } catch (Throwable t) {
                    System.out.println("[MacOSServiceManager] Skipping " + lines[i] + ": " + t.getMessage() + " [" + t.getClass().getName() + "]");
                }
            }
        }
        
        String[] preferredOptions = new String[] {
            "/loginwindow",
            "/pboard",
            "/distnoted agent"
        };
        
        for (int option = 0; option < preferredOptions.length; option++) {
            for (int i  = 0; i < options.size(); i++) {
                PidOption pidOption = (PidOption)options.get(i);
                if (pidOption.command.endsWith(preferredOptions[option])) {
                    return pidOption.pid;
                }
            }
        }
        
        return ((PidOption)options.get(options.size() - 1)).pid;
    }
    
    /**
     * Prints the pid that getPid chooses for a fixed user name, for checking by hand.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(getPid("quanevik"));
    }

    /**
     * Returns 0 when every run exits with 0 or there are no console users; otherwise it returns
     * the exit code of the last run that failed. The uid setter file is deleted afterwards,
     * whether the loop completes or throws.
     */
    private static int runLaunchCtlCommandForAllConsoleUsers(String[] command) throws IOException, InterruptedException {
        int nonzero = 0;
        
        String[]  users = getAllConsoleUsers();
        File uidSetter = UidSetterUtil.getUidSetter();
        try {
            for (int i = 0; i < users.length; i++) {
                int pid = getPid(users[i]);
                
                // Eight prefix elements come before the command, e.g. {setter, launchctl, bsexec,
                // 412, sudo, -S, -u, someuser, launchctl, unload, ...}. The array size and the
                // arraycopy offset of 8 must change together with the prefix.
                String[] ucmd = new String[command.length + 8];
                int index = 0;
                ucmd[index++] = uidSetter.getAbsolutePath();
                ucmd[index++] = "launchctl";
                ucmd[index++] = "bsexec";
                ucmd[index++] = pid + "";
                ucmd[index++] = "sudo";
                ucmd[index++] = "-S";
                ucmd[index++] = "-u";
                ucmd[index++] = users[i];
                System.arraycopy(command, 0, ucmd, 8, command.length);
                int ret = runCommand(ucmd);
                if (ret != 0) {
                    nonzero = ret;
                }
            }
            return nonzero;
        } finally {
            if (uidSetter != null) {
                uidSetter.delete();
            }
        }
    }
    
    /**
     * Echoes the command, relays the process output through ProcessPrinter and blocks until the
     * process exits, returning its exit code.
     */
    private static int runCommand(String[] command) throws IOException, InterruptedException {
        System.out.println("[MacOSServiceManager] Running command " + Arrays.toString(command));
        Process p = Runtime.getRuntime().exec(command);
        new ProcessPrinter(p, System.out, System.err);
        return p.waitFor();
    }
    
    private static File install(
            String fullyQualifiedName,  /* e.g. "com.quanevik.foo" */
            String[] command, /* e.g. {"/path/to/java", "-jar", "jfd.jar"} */
            File workingDir, /* e.g. directory containing jfd.jar */
            String[] sessionType, /* e.g. "Aqua" for GUI, or "LoginWindow" for non-gui */
            boolean isDaemon, /*  true to install as a LaunchDaemon, false to install as a LaunchAgent */
            PrintStream printStream /* Stream to print text messages to */
            , boolean abandonProcessGroup
    )
            throws Exception {
        
        // programName is null, so command supplies every ProgramArguments entry; KeepAlive is
        // always true here.
        final String plist = PListCreator.getPList(
                fullyQualifiedName,
                null,
                command,
                true,
                workingDir.getAbsolutePath(),
                sessionType,
                abandonProcessGroup
        );
        
        if (isDaemon) {
            printStream.println("[ServiceManager] Writing Launch Daemon");
        } else {
            printStream.println("[ServiceManager] Writing Launch Agent");
        }
        
        final File outFile ;
        // E.g. "com.example.foo" as a daemon gives /Library/LaunchDaemons/com.example.foo.plist;
        // an existing file with that name is overwritten.
        if (isDaemon) {
            outFile = new File(DAEMONS_LOCATION+File.separator+fullyQualifiedName+".plist");
        } else {
            outFile = new File(AGENTS_LOCATION+File.separator+fullyQualifiedName+".plist");
        }
        FileOutputStream fout = new FileOutputStream(outFile);
        // The bytes are UTF-8 to match the encoding declared in the plist header.
        fout.write(plist.getBytes("UTF-8"));
        fout.close();
        
        
        // Mode 644 makes the file readable by everyone and writable only by its owner.
        runCommand(new String[] { "chmod", "644", outFile.getAbsolutePath() });
        
        return outFile;
    }
    
    /**
     * Writes the agent plist only; loadAgent must be called to start it.
     */
    public static File installAgent(String fullyQualifiedName, String[] command,
            File workingDir, String[] sessionType,
            PrintStream printStream,
            boolean abandonProcessGroup
            ) throws Exception {
        return install(fullyQualifiedName, command, workingDir, sessionType, false, printStream,abandonProcessGroup);
    }
    
    
    
    /**
     * Same as installAgent but for the daemons directory, and AbandonProcessGroup is never set;
     * loadDaemon starts it.
     */
    public static File installDaemon(String fullyQualifiedName, String[] command,
            File workingDir, String[] sessionType,
            PrintStream printStream) throws Exception {
        return install(fullyQualifiedName, command, workingDir, sessionType, true, printStream, false);
    }
    
    /**
     * Removes any previous versions if they exist.
     */
    public static void removeAgent(String fullyQualifiedName, PrintStream printStream) {
        // Unload errors are swallowed so the file is still deleted; when no file exists, nothing
        // is run.
        File plistPath = new File(AGENTS_LOCATION+"/"+fullyQualifiedName+".plist");
        if (plistPath.exists()) {
            try { unloadAgent(fullyQualifiedName, printStream); } catch (Throwable t){}
            plistPath.delete();
        }
    }
    
    /**
     * Runs in each console user's context, with the session type fixed to Aqua whatever types were
     * given at install. Exit codes are discarded; only exceptions reach the caller.
     */
    public static void unloadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception {
        File plist = new File(AGENTS_LOCATION+"/"+fullyQualifiedName+".plist");
        printStream.println("[ServiceManager] Unloading previous agent.");
        runLaunchCtlCommandForAllConsoleUsers(new String[] { "launchctl", "unload", "-F", "-S", SESSION_TYPE_AQUA, plist.getAbsolutePath() });
    }
    
    public static void loadAgent(String fullyQualifiedName, PrintStream printStream) throws Exception {
        // Any exception from the unload is ignored so the load still runs.
        try {
            unloadAgent(fullyQualifiedName, printStream);
        } catch (Throwable t) {}
        
        printStream.println("[ServiceManager] Loading new agent.");
        File plist = new File(AGENTS_LOCATION+"/"+fullyQualifiedName+".plist");
        runLaunchCtlCommandForAllConsoleUsers(new String[] { "launchctl", "load", "-F", "-S", SESSION_TYPE_AQUA, plist.getAbsolutePath() });
    }
    
    /**
     * Removes any previous versions if they exist.
     */
    public static void removeDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception {
        File plist = new File(DAEMONS_LOCATION+"/"+fullyQualifiedName+".plist");
        if (plist.exists()) {
            try { unloadDaemon(fullyQualifiedName, printStream); } catch (Throwable e){}
            plist.delete();
        }
    }
        
    public static void unloadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception {
        printStream.println("[ServiceManager] Unloading previous daemon.");
        File plist = new File(DAEMONS_LOCATION+"/"+fullyQualifiedName+".plist");
        // Runs launchctl directly in the calling process's context, without the per-user wrapping
        // that agents use.
        runCommand(new String[] { "launchctl", "unload", "-F", plist.getAbsolutePath() });
    }
    
    public static void loadDaemon(String fullyQualifiedName, PrintStream printStream) throws Exception {
        try {
            unloadDaemon(fullyQualifiedName, printStream);
        } catch (Throwable t){}
        printStream.println("[ServiceManager] Loading new daemon.");
        File plist = new File(DAEMONS_LOCATION+"/"+ fullyQualifiedName + ".plist");
        runCommand(new String[] { "launchctl", "load", "-F", plist.getAbsolutePath() });
    }
    
}
