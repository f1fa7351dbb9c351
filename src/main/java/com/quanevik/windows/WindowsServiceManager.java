package com.quanevik.windows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utils.progtools.ProcessPrinter;

/**
 * Installs and removes Windows services through SimpleService.exe, which runs a start command as
 * a service as told by a .service file. Windows only: written for SimpleService.exe and the
 * service control manager, not run on other systems.
 */
public class WindowsServiceManager {
    private File simpleServiceExe;

    public WindowsServiceManager(File simpleServiceExe) {
        this.simpleServiceExe = simpleServiceExe;
    }

    /**
     * Writes the service description that SimpleService.exe reads: one key=value line each (UTF-8,
     * CRLF). The stop command and the liveness file are left out when null.
     *
     * @param dotServiceFile the file to write
     * @param shortName the service's key name
     * @param fullName the name shown to users
     * @param startDir the folder the start command runs in
     * @param startCommand the command that runs the service
     * @param stopDir the folder the stop command runs in
     * @param stopCommand the command that asks the service to stop, or null to end the start command's process
     * @param interactive true if the service may interact with the desktop
     * @param delayedAutoStart true to start automatically but only after the other automatic services
     * @param livenessFile a file the service touches while alive, or null
     */
    public void writeDotServiceFile(File dotServiceFile, String shortName, String fullName, File startDir,
            String startCommand, File stopDir, String stopCommand, boolean interactive, boolean delayedAutoStart,
            File livenessFile) throws IOException {
        StringBuffer b = new StringBuffer();
        b.append("# Service description read by SimpleService.exe\r\n");
        b.append("name=" + shortName + "\r\n");
        b.append("display_name=" + fullName + "\r\n");
        b.append("start_dir=" + startDir.getAbsolutePath() + "\r\n");
        b.append("start_command=" + startCommand + "\r\n");
        if (stopCommand != null && stopCommand.length() > 0) {
            b.append("stop_dir=" + stopDir.getAbsolutePath() + "\r\n");
            b.append("stop_command=" + stopCommand + "\r\n");
        }
        b.append("interactive=" + interactive + "\r\n");
        b.append("delayed_auto_start=" + delayedAutoStart + "\r\n");
        if (livenessFile != null)
            b.append("liveness_file=" + livenessFile.getAbsolutePath() + "\r\n");

        System.out.println("[WindowsServiceManager] Writing " + dotServiceFile);
        FileOutputStream fout = new FileOutputStream(dotServiceFile);
        try {
            fout.write(b.toString().getBytes("UTF-8"));
        } finally {
            fout.close();
        }
    }

    /**
     * Installs and starts the Windows service that the .service file describes.
     */
    public void installService(File dotServiceFile) throws IOException {
        runSimpleService("-install", dotServiceFile);
    }

    /**
     * Stops and removes the Windows service that the .service file describes.
     */
    public void removeService(File dotServiceFile) throws IOException {
        runSimpleService("-remove", dotServiceFile);
    }

    private void runSimpleService(String action, File dotServiceFile) throws IOException {
        String[] command = new String[] { simpleServiceExe.getAbsolutePath(), action, dotServiceFile.getAbsolutePath() };
        System.out.println("[WindowsServiceManager] Running " + command[0] + " " + action + " " + command[2]);
        Process p = Runtime.getRuntime().exec(command, null, dotServiceFile.getAbsoluteFile().getParentFile());
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new ProcessPrinter(p, bout, bout);
        int exit;
        try {
            exit = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException("Interrupted while running SimpleService " + action);
        }
        String output = bout.toString().trim();
        System.out.println("[WindowsServiceManager] " + output + " (exit " + exit + ")");
        if (exit != 0)
            throw new IOException("SimpleService " + action + " failed (exit " + exit + "): " + output);
    }
}
