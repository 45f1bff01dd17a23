package com.melvofen.luckyapps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands in a root shell: each command is fed to a new "su" process on its standard input.
 */
public class ShellCommands {

	// The root shells still running, so that cancelCommands can end them
	private static final List<Process> running = new ArrayList<Process>();

	/**
	 * Runs the command in a root shell, waits for it to end and returns its standard output as
	 * lines. The list is empty when su can't be run.
	 */
	public static List<String> runCommand(String command) {
		List<String> lines = new ArrayList<String>();
		Process process;
		try {
			process = new ProcessBuilder("su").start();
		} catch (Exception e) {
			return lines;
		}
		synchronized (running) {
			running.add(process);
		}
		try {
			OutputStream input = process.getOutputStream();
			// Error messages are dropped, so they never mix with the file content read
			input.write(("exec 2>/dev/null\n" + command + "\nexit\n").getBytes("UTF-8"));
			input.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			process.waitFor();
		} catch (Exception e) {
			// A cancelled command ends here with what it had printed so far
		} finally {
			synchronized (running) {
				running.remove(process);
			}
			process.destroy();
		}
		return lines;
	}

	/**
	 * True when a root shell can be had: su runs and reports uid 0.
	 */
	public static boolean checkRoot() {
		return runCommand("id -u").contains("0");
	}

	/**
	 * Ends the root shells still running, so the tasks waiting for them go on.
	 */
	public static void cancelCommands() {
		synchronized (running) {
			for (Process process : running) {
				process.destroy();
			}
			running.clear();
		}
	}
}
