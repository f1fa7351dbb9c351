package utils.ostools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import utils.progtools.ProcessPrinter;

/**
 * Runs a command, waits for it to end and hands back what it printed.
 */
public class RunCommandGetOutput {

    /**
     * Runs the command (split on whitespace by Runtime.exec) and waits for it.
     * @return {standard output, standard error}; both empty if the command could not be run
     */
    public static String[] runCommandGetOutput(String command) {
        try {
            return getOutput(Runtime.getRuntime().exec(command));
        } catch (IOException x) {
            System.out.println("[RunCommandGetOutput] Unable to run " + command + ": " + x);
            return new String[] {"", ""};
        }
    }

    /**
     * Runs the command and waits for it.
     * @return {standard output, standard error}; both empty if the command could not be run
     */
    public static String[] runCommandGetOutput(String[] command) {
        try {
            return getOutput(Runtime.getRuntime().exec(command));
        } catch (IOException x) {
            System.out.println("[RunCommandGetOutput] Unable to run " + command[0] + ": " + x);
            return new String[] {"", ""};
        }
    }

    private static String[] getOutput(Process p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        new ProcessPrinter(p, out, err);
        try {
            p.waitFor();
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
        return new String[] {out.toString(), err.toString()};
    }
}
