/*
 * Drives the shared-preferences screen over four files in a fake app folder: a normal file with a
 * two-line string and an int, a map nested in a map, an empty map, and cut-off XML. The first test
 * edits a value, renames one entry, deletes another and adds a long and a string, checking the
 * file text after each step. It ends by filtering the list through the search field. The second
 * test opens each of the odd files and checks its toast.
 */
package com.melvofen.luckyapps.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;
import com.melvofen.luckyapps.Device;
import com.melvofen.luckyapps.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditSharedPrefsActivityTest {

	private File dataDir;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		dataDir = Device.installApp("org.example.game", "Game",
				"shared_prefs/a.xml", "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
						+ "    <string name=\"greeting\">hello\nworld</string>\n    <int name=\"count\" value=\"5\" />\n</map>\n",
				"shared_prefs/two.xml", "<map><map /></map>", "shared_prefs/empty.xml", "<map></map>",
				"shared_prefs/bad.xml", "<map><int");
	}

	private EditSharedPrefsActivity open(String name) throws Exception {
		return ShowFilesActivityTest.open(EditSharedPrefsActivity.class, "package", "org.example.game",
				"fullPath", dataDir + "/shared_prefs/" + name);
	}

	private String file() throws Exception {
		return new String(Files.readAllBytes(new File(dataDir, "shared_prefs/a.xml").toPath()), "UTF-8");
	}

	/**
	 * Also used by EditDatabaseActivityTest. It fills the input of the latest dialog, presses the
	 * positive button and waits for the save's progress dialog to close.
	 */
	static void save(String text) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		Device.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Device.settle();
	}

	@Test
	public void editsRenamesDeletesAndAddsEntries() throws Exception {
		final EditSharedPrefsActivity activity = open("a.xml");
		assertEquals("a.xml", activity.getSupportActionBar().getSubtitle());
		assertEquals(2, ShowFilesActivityTest.rows(activity));
		assertEquals("[string] greeting", ShowFilesActivityTest.row(activity, 0).getTitle());
		assertEquals("hello\nworld", ShowFilesActivityTest.row(activity, 0).getDescription());

		// A new value for count; the two-line string keeps both lines
		((ListView) activity.findViewById(R.id.customList)).performItemClick(null, 1, 0);
		save("7");
		// The written XML uses self-closing tags with no space before the slash, unlike the
		// original file.
		assertTrue(file().contains("<int name=\"count\" value=\"7\"/>"));
		assertTrue(file().contains("<string name=\"greeting\">hello\nworld</string>"));
		assertEquals("7", ShowFilesActivityTest.row(activity, 1).getDescription());

		// The context item carries list position 1, the count entry, as its menu info.
		activity.onContextItemSelected(Device.contextItem(R.string.edit_name, 1));
		save("total");
		assertTrue(file().contains("<int name=\"total\" value=\"7\"/>"));
		assertEquals("[int] total", ShowFilesActivityTest.row(activity, 1).getTitle());

		// Deleting shows no dialog; the test only waits for the background save.
		activity.onContextItemSelected(Device.contextItem(R.string.delete, 0));
		Device.settle();
		assertFalse(file().contains("greeting"));
		assertEquals(1, ShowFilesActivityTest.rows(activity));

		// Spinner position 2 gives a long, as the written long tag shows; the second entry keeps
		// the spinner's default type, which writes a string.
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.prefType)).setSelection(2);
		((EditText) dialog.findViewById(R.id.prefName)).setText("big");
		((EditText) dialog.findViewById(R.id.prefValue)).setText("9");
		Device.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.prefName)).setText("s");
		((EditText) dialog.findViewById(R.id.prefValue)).setText("text");
		Device.click(dialog, DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		// New entries go at the end of the map, in the order they were added.
		assertTrue(file().contains("<long name=\"big\" value=\"9\"/><string name=\"s\">text</string>"));
		// After the delete the list holds total, big and s, so s is at position 2.
		assertEquals("[string] s", ShowFilesActivityTest.row(activity, 2).getTitle());

		SearchView search = (SearchView) ((ViewGroup) StartActivityTest.menu(activity.getWindow().getDecorView())
				.findItem(R.id.menu_search).getActionView()).getChildAt(0);
		// The upper-case BIG still matches the title [long] big, because the adapter lowercases
		// the query.
		search.setQuery("BIG", false);
		// Filtering is asynchronous, so the test polls until one row is left.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShowFilesActivityTest.rows(activity) == 1;
			}
		});
	}

	@Test
	public void reportsFilesThatAreNoPreferences() throws Exception {
		String[] files = { "two.xml", "empty.xml", "bad.xml" };
		// Expected toasts, in the order of the files: a map inside the map is not a valid
		// preferences file, an empty map gets a note, and unparseable XML gets the unknown error.
		int[] notes = { R.string.error_no_valid_pref_file, R.string.note_empty_pref_file, R.string.error_unknown };
		for (int i = 0; i < 3; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSharedPrefsActivity.class)
					.putExtra("package", "org.example.game").putExtra("fullPath", dataDir + "/shared_prefs/" + files[i]);
			EditSharedPrefsActivity activity = Robolectric.buildActivity(EditSharedPrefsActivity.class, intent).setup().get();
			Device.settle();
			assertEquals(activity.getString(notes[i]), ShadowToast.getTextOfLatestToast());
		}
	}
}
