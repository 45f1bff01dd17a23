package com.melvofen.luckyapps;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtils {

	/**
	 * Deletes the files in the temp folder where the "open with other apps" flow keeps its copy.
	 */
	public static void clearTmpDirectory() {
		File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CheatDroid/tmp").listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Writes the text over the file at path through the root shell: first into a temp file the
	 * app owns, then over the path. False when the file could not be written.
	 */
	public static boolean writeLinesToFile(String content, String path) {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("write", null);
			OutputStream output = new FileOutputStream(tmpFile);
			output.write(content.getBytes("UTF-8"));
			output.close();
			return copyFile(tmpFile.getAbsolutePath(), path);
		} catch (Exception e) {
			return false;
		} finally {
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * Copies a file over another through the root shell; false when the copy failed.
	 */
	public static boolean copyFile(String from, String to) {
		return ShellCommands.runCommand("cat " + quote(from) + " > " + quote(to) + " && echo copied")
				.contains("copied");
	}

	/**
	 * Hex MD5 of the file's bytes, or an empty string when it can't be read.
	 */
	public static String computeMd5(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream input = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			input.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// single-quoted so the shell takes the path literally
	private static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
