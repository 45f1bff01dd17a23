package com.melvofen.luckyapps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs commands in a root shell: each command is fed to a new "su" process on its standard input.
 */
public class ShellCommands {

	// The root shells still running, with the process id each reported, so that cancelCommands
	// can end them and the commands they started
	private static final Map<Process, String> running = new HashMap<Process, String>();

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
			running.put(process, null);
		}
		try {
			OutputStream input = process.getOutputStream();
			// Error messages are dropped, so they never mix with the file content read. The shell
			// first reports its process id.
			input.write(("exec 2>/dev/null\necho $$\n" + command + "\nexit\n").getBytes("UTF-8"));
			input.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			synchronized (running) {
				if (running.containsKey(process)) {
					running.put(process, line);
				}
			}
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
		Map<Process, String> shells;
		synchronized (running) {
			shells = new HashMap<Process, String>(running);
			running.clear();
		}
		for (Map.Entry<Process, String> shell : shells.entrySet()) {
			if (shell.getValue() != null) {
				runCommand("pkill -P " + shell.getValue() + "; kill " + shell.getValue());
			}
			shell.getKey().destroy();
		}
	}
}
