package com.melvofen.luckyapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.melvofen.luckyapps.general.Log;
import com.melvofen.luckyapps.general.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the device's apps and data folders, and waiting for the app's background work.
 */
public class Device {

	/** Clears what the app keeps in static fields between tests. */
	public static void reset() throws Exception {
		java.lang.reflect.Field prefs = Prefs.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		Prefs.proEnabled = false;
		Log.getEntries().clear();
	}

	/** Installs an app whose data folder holds the given files ("path", "content", ...). */
	public static File installApp(String packageName, String label, String... files) throws Exception {
		File dataDir = Files.createTempDirectory("data").toFile();
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(dataDir, files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes("UTF-8"));
		}
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.dataDir = dataDir.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return dataDir;
	}

	/** Clicks a dialog's button and runs what the click posts. */
	public static void click(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of a dialog's list. */
	public static void choose(android.app.AlertDialog dialog, int which) {
		dialog.getListView().performItemClick(null, which, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A context menu item of the list row at position. */
	public static android.view.MenuItem contextItem(int id, final int position) {
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until the progress dialogs of the background tasks are gone. */
	public static void settle() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof ProgressDialog && dialog.isShowing()) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
