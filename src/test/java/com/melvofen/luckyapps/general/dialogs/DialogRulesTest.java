/*
 * Checks when the rate, pro and license dialogs appear, and how the file browser dialog moves
 * between folders, all on a bare Activity. setUp points Prefs at the activity's default shared
 * preferences, where the dialogs keep their counters and never-again flags. Tests set those flags
 * with Prefs.putBoolean2.
 */
package com.melvofen.luckyapps.general.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.melvofen.luckyapps.Device;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Prefs.init(PreferenceManager.getDefaultSharedPreferences(activity));
	}

	@Test
	public void rateDialogShowsEverySeventhCallUntilNeverAgain() {
		int shown = 0;
		for (int i = 1; i <= 14; i++) {
			// show() returns null when the dialog is not shown. Over 14 calls it appears only on
			// calls 7 and 14, as the i % 7 check enforces.
			if (new RateDialog(activity).show() != null) {
				assertEquals(0, (i % 7));
				shown++;
			}
		}
		assertEquals(2, shown);
		// Once "d" is stored, the rate dialog stays hidden for all 14 further calls.
		Prefs.putBoolean2("d", true);
		for (int i = 0; i < 14; i++) {
			assertNull(new RateDialog(activity).show());
		}
	}

	@Test
	public void proDialogIsDueOnCallTenThenEveryNinth() {
		int[] shownOn = new int[3];
		int shown = 0;
		for (int i = 1; i <= 28; i++) {
			// Resetting ShadowDialog on every call means any latest dialog was shown by this call.
			// With showIfDue(8) it first appears on call 10, then every ninth call: 19 and 28.
			ShadowDialog.reset();
			new ProDialog(activity).showIfDue(8);
			if (ShadowDialog.getLatestDialog() != null) {
				shownOn[shown++] = i;
			}
		}
		assertArrayEquals(new int[] { 10, 19, 28 }, shownOn);
		CheckBox neverAgain = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox);
		assertEquals(activity.getString(R.string.never_show_again), neverAgain.getText().toString());
		// Storing "gpn", the never-show-again flag, keeps the pro dialog hidden for ten more
		// calls.
		Prefs.putBoolean2("gpn", true);
		ShadowDialog.reset();
		for (int i = 0; i < 10; i++) {
			new ProDialog(activity).showIfDue(8);
		}
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void licenseDialogStopsOnceNeverShowAgainIsStored() {
		assertNotNull(new LicenseDialog(activity).show());
		// Once "l" is stored, show returns null.
		Prefs.putBoolean2("l", true);
		assertNull(new LicenseDialog(activity).show());
	}

	@Test
	public void fileBrowserEntersFoldersAndGoesUp() throws Exception {
		File root = Files.createTempDirectory("browse").toFile();
		new File(root, "sub").mkdir();
		Files.write(new File(root, "sub/a.xml").toPath(), new byte[0]);
		final File[] picked = new File[1];
		FileBrowser browser = new FileBrowser(activity, root);
		browser.addFileListener(new FileBrowser.FileListener() {
			public void onSelected(File file) {
				picked[0] = file;
			}
		});
		browser.showBrowser();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Entry 0 goes up a level and folders carry a trailing slash, so "sub/" is entry 1.
		assertEquals("sub/", dialog.getListView().getAdapter().getItem(1));
		Device.choose(dialog, 1);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(new File(root, "sub").getPath(), shadowOf(dialog).getTitle());
		// Inside sub, entry 0 goes back up to root. Choosing 1 twice then re-enters sub and picks
		// a.xml, which reaches the listener.
		Device.choose(dialog, 0);
		assertEquals(root.getPath(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		Device.choose((AlertDialog) ShadowDialog.getLatestDialog(), 1);
		Device.choose((AlertDialog) ShadowDialog.getLatestDialog(), 1);
		assertEquals(new File(root, "sub/a.xml"), picked[0]);

		// A place that can't be listed (here a file) offers only the way up
		new FileBrowser(activity, picked[0]).showBrowser();
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}
}
