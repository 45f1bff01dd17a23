/*
 * Drives the plain-text file screen through Robolectric. The tests open a file, edit it in the
 * source field and save it back; check the pro rule for saving and the error on a failed write;
 * and cancel a read that never ends. A last test checks the subtitle and display options of the
 * logcat screen. Each test starts from a reset Device and a fake app whose data folder holds a
 * preferences file and a plain file.
 */
package com.melvofen.luckyapps.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvofen.luckyapps.Device;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditFileActivityTest {

	private File dataDir;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		dataDir = Device.installApp("org.example.game", "Game", "shared_prefs/notes.xml", "line one\nline two\n",
				"files/c.txt", "hello");
	}

	/**
	 * Waits until the edit field can be found and the progress dialogs are gone, so the returned
	 * activity already shows the loaded text.
	 */
	private ActivityController<EditFileActivity> open(String path) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditFileActivity.class)
				.putExtra("package", "org.example.game").putExtra("fullPath", dataDir + "/" + path);
		// setup drives the activity through create, start and resume, so its load starts at once.
		final ActivityController<EditFileActivity> controller = Robolectric.buildActivity(EditFileActivity.class, intent).setup();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return controller.get().findViewById(R.id.editSrc) != null;
			}
		});
		Device.settle();
		return controller;
	}

	private static String text(EditFileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dataDir, path).toPath()), "UTF-8");
	}

	@Test
	public void showsEditsAndSavesTheText() throws Exception {
		ActivityController<EditFileActivity> controller = open("shared_prefs/notes.xml");
		EditFileActivity activity = controller.get();
		assertEquals("notes.xml", activity.getSupportActionBar().getSubtitle());
		// The shown text has no trailing newline, although the file ends with one.
		assertEquals("line one\nline two", text(activity, R.id.xmlContent));
		assertEquals(View.GONE, activity.findViewById(R.id.editSrc).getVisibility());

		activity.findViewById(R.id.btnEdit).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.editSrc).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.xmlContentScrollView).getVisibility());
		assertEquals("line one\nline two", text(activity, R.id.editSrc));
		((EditText) activity.findViewById(R.id.editSrc)).setText("line one\nline 2");
		activity.findViewById(R.id.btnSave).performClick();
		Device.settle();
		// The file holds exactly the edited text, so the save adds no newline at the end.
		assertEquals("line one\nline 2", read("shared_prefs/notes.xml"));
		assertEquals("line one\nline 2", text(activity, R.id.xmlContent));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.xmlContentScrollView).getVisibility());

		// Coming back to the screen loads the file again, once
		controller.pause().resume();
		Device.settle();
		assertEquals("line one\nline 2", text(controller.get(), R.id.xmlContent));
	}

	@Test
	public void savingOtherFilesNeedsProAndReportsFailedWrites() throws Exception {
		// Saving a file under files/ needs pro, while the shared_prefs file in the test above
		// saved with pro off.
		EditFileActivity activity = open("files/c.txt").get();
		activity.findViewById(R.id.btnEdit).performClick();
		((EditText) activity.findViewById(R.id.editSrc)).setText("changed");
		activity.findViewById(R.id.btnSave).performClick();
		assertEquals("PRO", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("hello", read("files/c.txt"));

		Prefs.proEnabled = true;
		activity.findViewById(R.id.btnSave).performClick();
		Device.settle();
		assertEquals("changed", read("files/c.txt"));

		// A path whose folder doesn't exist can't be written, so saving it reports the unknown
		// error.
		activity = open("missing/c.txt").get();
		activity.findViewById(R.id.btnSave).performClick();
		Device.settle();
		assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelEndsTheShellCommandAndCloses() throws Exception {
		// Reading a named pipe that nobody writes to waits for ever
		new ProcessBuilder("mkfifo", dataDir + "/files/pipe").start().waitFor();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditFileActivity.class)
				.putExtra("package", "org.example.game").putExtra("fullPath", dataDir + "/files/pipe");
		final EditFileActivity activity = Robolectric.buildActivity(EditFileActivity.class, intent).setup().get();
		// Gives the load time to start the shell that blocks on the pipe before the load is
		// cancelled.
		Thread.sleep(500);
		// The neutral button of the progress dialog cancels the load.
		Device.click((ProgressDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		// The cat reading the pipe has ended
		assertEquals(1, new ProcessBuilder("pgrep", "-f", dataDir + "/files/pipe").start().waitFor());
	}

	@Test
	public void logcatScreenShowsTheAppName() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowLogcatActivity.class).putExtra("appName", "Game");
		ShowLogcatActivity activity = Robolectric.buildActivity(ShowLogcatActivity.class, intent).setup().get();
		assertEquals("Logcat: Game", activity.getSupportActionBar().getSubtitle());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & 4) != 0);
	}
}
