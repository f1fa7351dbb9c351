/*
 * Writes to and deletes from the Windows registry through reg.exe. Windows only: not run on other
 * systems.
 */
package dortanix.jwutils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import utils.progtools.ProcessPrinter;

public class JWWindowsRegistry {

	/**
	 * Sets a value to the given bytes, creating the key if needed, e.g. regSetBinary("HKEY_LOCAL_MACHINE",
	 * "SYSTEM\\CurrentControlSet\\services\\x", "FailureActions", data, "REG_BINARY").
	 */
	public static void regSetBinary(String hive, String key, String valueName, byte[] data, String type)
			throws IOException {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			hex.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xf, 16)));
			hex.append(Character.toUpperCase(Character.forDigit(data[i] & 0xf, 16)));
		}
		runReg(new String[] { "reg", "add", hive + "\\" + key, "/v", valueName, "/t", type, "/d", hex.toString(), "/f" });
	}

	/**
	 * Deletes the key parentKey\keyName, with all its values and subkeys.
	 */
	public static void deleteKey(String hive, String parentKey, String keyName) throws IOException {
		runReg(new String[] { "reg", "delete", hive + "\\" + parentKey + "\\" + keyName, "/f" });
	}

	/**
	 * Deletes the value valueName of the key, leaving the key and its other values.
	 */
	public static void deleteValue(String hive, String key, String valueName) throws IOException {
		runReg(new String[] { "reg", "delete", hive + "\\" + key, "/v", valueName, "/f" });
	}

	private static void runReg(String[] command) throws IOException {
		System.out.println("[JWWindowsRegistry] Running reg " + command[1] + " " + command[2]);
		Process p = Runtime.getRuntime().exec(command);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		new ProcessPrinter(p, bout, bout);
		int exit;
		try {
			exit = p.waitFor();
		} catch (InterruptedException e) {
			p.destroy();
			throw new IOException("Interrupted while running reg " + command[1]);
		}
		if (exit != 0)
			throw new IOException("reg " + command[1] + " " + command[2] + " failed (exit " + exit + "): " + bout.toString().trim());
	}
}
