/*
 * Builds a package by hand in the shadow package manager, launches the start screen with the
 * package manager's launch intent, and prints the screen's state to standard output without
 * asserting anything.
 */
package com.melvofen.luckyapps.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher would (mvn -q test -Dtest=StartApp) and prints what the screen
 * shows. The device holds one other app, with a data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File dataDir = Files.createTempDirectory("data").toFile();
		new File(dataDir, "shared_prefs").mkdir();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.name = "Notes";
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// Pointing dataDir at the temporary folder gives the listed app a data folder that exists
		// on disk.
		notes.applicationInfo.dataDir = dataDir.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		// Polls up to 100 times, 100 ms apart (about 10 seconds), idling the main looper each
		// time, until the latest dialog is something other than the progress dialog; on timeout it
		// prints whatever is showing.
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null
				|| ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
		ListView list = (ListView) activity.findViewById(R.id.customList);
		// Rows are printed only when the list view exists.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			AppItem item = (AppItem) list.getAdapter().getItem(i);
			System.out.println("Row: " + item.getTitle() + " | " + item.getDescription());
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null) {
			// Prefers a custom message view inside the dialog and falls back to the dialog's plain
			// message.
			TextView message = (TextView) dialog.findViewById(R.id.message);
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | "
					+ (message != null ? message.getText() : shadowOf(dialog).getMessage()));
		}
	}
}
