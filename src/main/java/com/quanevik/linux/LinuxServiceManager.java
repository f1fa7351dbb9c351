package com.quanevik.linux;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import utils.progtools.ProcessPrinter;

/**
 * Installs a command as a System V init script service on Linux (needs root). The script
 * /etc/init.d/<name> starts the command detached in a session of its own, keeps the session
 * leader's PID in /var/run/<name>.pid and its output in /var/log/<name>.log, and stops it together
 * with every process it started in turn. Links in /etc/rc<level>.d start and stop it with the run
 * levels. The script is run directly, so no init system needs to be running.
 */
public class LinuxServiceManager {
    private static final String INIT_DIR = "/etc/init.d";
    private static final String PID_DIR = "/var/run";
    private static final String LOG_DIR = "/var/log";

    private String[] startRunlevels;
    private String[] stopRunlevels;
    private String startPriority;
    private String stopPriority;

    /**
     * @param startRunlevels e.g. "2 3 4 5"
     * @param stopRunlevels e.g. "0 1 6"
     * @param startPriority number put after S in the start links, e.g. "99"
     * @param stopPriority number put after K in the stop links, e.g. "0"
     */
    public LinuxServiceManager(String startRunlevels, String stopRunlevels, String startPriority, String stopPriority) {
        this.startRunlevels = startRunlevels.trim().split("\\s+");
        this.stopRunlevels = stopRunlevels.trim().split("\\s+");
        this.startPriority = startPriority.trim();
        this.stopPriority = stopPriority.trim();
    }

    private static File getScript(String name) {
        return new File(INIT_DIR, name);
    }

    /**
     * Writes the init script, links it into the run-level folders and starts the service, replacing
     * (after stopping it) any service of the same name.
     *
     * @param name the service (and script) name
     * @param description shown in the script's LSB header
     * @param command the program to run, already quoted for the shell; a script that is not
     *            executable is run with /bin/sh
     * @param args its arguments, already quoted for the shell, or null
     * @param workingDir the folder to run it in, already quoted for the shell
     * @param respawn true to run the command again whenever it exits, until the service is stopped
     */
    public void installAndStart(String name, String description, String command, String args, String workingDir,
            boolean respawn) throws IOException {
        File script = getScript(name);
        File initDir = new File(INIT_DIR);
        if (!initDir.isDirectory() || !initDir.canWrite())
            throw new IOException("Cannot write to " + INIT_DIR + ": installing a Linux service needs root");

        if (script.exists()) {
            System.out.println("[LinuxServiceManager] Stopping the existing service " + name);
            runScript(script, "stop");
        }

        System.out.println("[LinuxServiceManager] Writing " + script);
        FileOutputStream fout = new FileOutputStream(script);
        try {
            fout.write(createScript(name, description, command, args, workingDir, respawn).getBytes("UTF-8"));
        } finally {
            fout.close();
        }
        script.setReadable(true, false);
        script.setExecutable(true, false);

        removeLinks(name);
        for (int i = 0; i < startRunlevels.length; i++)
            link(startRunlevels[i], "S" + startPriority + name, name);
        for (int i = 0; i < stopRunlevels.length; i++)
            link(stopRunlevels[i], "K" + stopPriority + name, name);

        System.out.println("[LinuxServiceManager] Starting " + name);
        int exit = runScript(script, "start");
        if (exit != 0)
            throw new IOException("Service " + name + " did not start (exit " + exit + "), see " + new File(LOG_DIR, name + ".log"));
    }

    /**
     * Stops the service and every process it started.
     */
    public void stop(String name) throws IOException {
        File script = getScript(name);
        if (!script.exists())
            throw new IOException("Service " + name + " is not installed (no " + script + ")");
        System.out.println("[LinuxServiceManager] Stopping " + name);
        int exit = runScript(script, "stop");
        if (exit != 0)
            throw new IOException("Service " + name + " did not stop (exit " + exit + ")");
    }

    /**
     * Deletes the run-level links, the init script, and the service's PID and log files.
     */
    public void remove(String name) throws IOException {
        File script = getScript(name);
        System.out.println("[LinuxServiceManager] Removing " + name);
        removeLinks(name);
        new File(PID_DIR, name + ".pid").delete();
        new File(LOG_DIR, name + ".log").delete();
        Files.deleteIfExists(script.toPath());
    }

    private static void link(String level, String linkName, String name) throws IOException {
        File dir = new File("/etc/rc" + level + ".d");
        dir.mkdirs();
        Files.createSymbolicLink(new File(dir, linkName).toPath(), new File("../init.d", name).toPath());
    }

    /** Deletes every S/K link in /etc/rc?.d that points at the named init script. */
    private static void removeLinks(String name) throws IOException {
        File[] dirs = new File("/etc").listFiles();
        if (dirs == null)
            return;
        for (int i = 0; i < dirs.length; i++) {
            if (!dirs[i].getName().matches("rc[0-6Ss]\\.d"))
                continue;
            File[] links = dirs[i].listFiles();
            for (int j = 0; links != null && j < links.length; j++) {
                Path link = links[j].toPath();
                if (links[j].getName().matches("[SK][0-9]*" + Pattern.quote(name)) && Files.isSymbolicLink(link)) {
                    Path target = Files.readSymbolicLink(link);
                    if (target.getFileName() != null && target.getFileName().toString().equals(name)) {
                        System.out.println("[LinuxServiceManager] Deleting link " + link);
                        Files.delete(link);
                    }
                }
            }
        }
    }

    /** Runs the init script with the action, printing its output; returns its exit code. */
    private static int runScript(File script, String action) throws IOException {
        Process p = Runtime.getRuntime().exec(new String[] { script.getAbsolutePath(), action });
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ProcessPrinter(p, bout, bout);
        try {
            int exit = p.waitFor();
            System.out.println("[LinuxServiceManager] " + script + " " + action + ": " + bout.toString().trim() + " (exit " + exit + ")");
            return exit;
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException("Interrupted while running " + script + " " + action);
        }
    }

    private String createScript(String name, String description, String command, String args, String workingDir,
            boolean respawn) {
        String desc = description == null ? name : description.replace('\n', ' ').replace('\r', ' ');
        StringBuffer b = new StringBuffer();
        b.append("#!/bin/sh\n");
        b.append("### BEGIN INIT INFO\n");
        b.append("# Provides:          " + name + "\n");
        b.append("# Required-Start:    $local_fs $remote_fs $network\n");
        b.append("# Required-Stop:     $local_fs $remote_fs $network\n");
        b.append("# Default-Start:     " + String.join(" ", startRunlevels) + "\n");
        b.append("# Default-Stop:      " + String.join(" ", stopRunlevels) + "\n");
        b.append("# Short-Description: " + desc + "\n");
        b.append("# Description:       " + desc + "\n");
        b.append("### END INIT INFO\n");
        b.append("\n");
        b.append("NAME=" + name + "\n");
        b.append("SCRIPT=" + INIT_DIR + "/" + name + "\n");
        b.append("PIDFILE=" + PID_DIR + "/" + name + ".pid\n");
        b.append("LOGFILE=" + LOG_DIR + "/" + name + ".log\n");
        b.append("RESPAWN=" + (respawn ? "1" : "0") + "\n");
        b.append("\n");
        b.append("# True while the process exists and is not a zombie.\n");
        b.append("alive() {\n");
        b.append("\t[ -d \"/proc/$1\" ] && ! grep -qs '^State:[[:space:]]*Z' \"/proc/$1/status\"\n");
        b.append("}\n");
        b.append("\n");
        b.append("# Sets PID from the PID file; true while that process is alive.\n");
        b.append("running() {\n");
        b.append("\tPID=$(cat \"$PIDFILE\" 2>/dev/null)\n");
        b.append("\t[ -n \"$PID\" ] && alive \"$PID\"\n");
        b.append("}\n");
        b.append("\n");
        b.append("# Prints the PIDs of the process and of all its descendants.\n");
        b.append("tree() {\n");
        b.append("\techo \"$1\"\n");
        b.append("\tfor child in $(grep -ls \"^PPid:[[:space:]]*$1\\$\" /proc/[0-9]*/status | cut -d/ -f3); do\n");
        b.append("\t\ttree \"$child\"\n");
        b.append("\tdone\n");
        b.append("}\n");
        b.append("\n");
        b.append("case \"$1\" in\n");
        b.append("start)\n");
        b.append("\tif running; then echo \"$NAME is already running (pid $PID)\"; exit 0; fi\n");
        b.append("\trm -f \"$PIDFILE\"\n");
        b.append("\tsetsid /bin/sh \"$SCRIPT\" run </dev/null >>\"$LOGFILE\" 2>&1 &\n");
        b.append("\ti=0\n");
        b.append("\twhile [ ! -s \"$PIDFILE\" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done\n");
        b.append("\tsleep 1\n");
        b.append("\tif running; then echo \"Started $NAME (pid $PID)\"; exit 0; fi\n");
        b.append("\techo \"$NAME did not start, see $LOGFILE\"\n");
        b.append("\texit 1\n");
        b.append("\t;;\n");
        b.append("run)\n");
        b.append("\t# Run by start as the leader of the service's own session.\n");
        b.append("\techo $$ >\"$PIDFILE\"\n");
        b.append("\tcd " + workingDir + " || exit 1\n");
        b.append("\tset -- " + command + (args == null ? "" : " " + args) + "\n");
        b.append("\t# A script that is not executable is run by the shell.\n");
        b.append("\tif [ -f \"$1\" ] && [ ! -x \"$1\" ]; then set -- /bin/sh \"$@\"; fi\n");
        b.append("\tif [ \"$RESPAWN\" = 1 ]; then\n");
        b.append("\t\twhile :; do \"$@\"; echo \"$NAME exited ($?), starting it again\"; sleep 5; done\n");
        b.append("\tfi\n");
        b.append("\texec \"$@\"\n");
        b.append("\t;;\n");
        b.append("stop)\n");
        b.append("\tif ! running; then echo \"$NAME is not running\"; rm -f \"$PIDFILE\"; exit 0; fi\n");
        b.append("\tPIDS=$(tree \"$PID\")\n");
        b.append("\tkill -TERM -\"$PID\" 2>/dev/null\n");
        b.append("\tkill -TERM $PIDS 2>/dev/null\n");
        b.append("\ti=0\n");
        b.append("\tfor p in $PIDS; do\n");
        b.append("\t\twhile alive \"$p\" && [ $i -lt 100 ]; do sleep 0.1; i=$((i + 1)); done\n");
        b.append("\t\talive \"$p\" && kill -KILL \"$p\" 2>/dev/null\n");
        b.append("\tdone\n");
        b.append("\trm -f \"$PIDFILE\"\n");
        b.append("\techo \"Stopped $NAME (pids\" $PIDS\")\"\n");
        b.append("\t;;\n");
        b.append("status)\n");
        b.append("\tif running; then echo \"$NAME is running (pid $PID)\"; exit 0; fi\n");
        b.append("\tif [ -f \"$PIDFILE\" ]; then echo \"$NAME is not running (stale pid file)\"; exit 1; fi\n");
        b.append("\techo \"$NAME is not running\"\n");
        b.append("\texit 3\n");
        b.append("\t;;\n");
        b.append("*)\n");
        b.append("\techo \"Usage: $SCRIPT {start|stop|status}\"\n");
        b.append("\texit 2\n");
        b.append("\t;;\n");
        b.append("esac\n");
        b.append("exit 0\n");
        return b.toString();
    }
}
