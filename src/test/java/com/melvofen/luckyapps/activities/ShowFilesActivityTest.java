/*
 * Drives the file-list screen under Robolectric for one installed game. The game's data folder
 * holds a shared-prefs file, a database, a plain file and a cache file. Each test opens the screen
 * with the game's name and package as extras, then acts through list taps, context items, menu
 * items and dialogs. It then checks the started intents, toasts, dialog titles and the files left
 * on disk. setUp calls Device.reset first and marks external storage as mounted, because export
 * and import depend on that state.
 */
package com.melvofen.luckyapps.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.melvofen.luckyapps.AppItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowFilesActivityTest {

	/**
	 * Data folder returned by installApp; read() resolves relative paths against it, and the
	 * fullPath checks compare intent extras with it.
	 */
	private File dataDir;
	/**
	 * Where exports are written and imports are browsed: a folder under external storage named
	 * after the package, with its dots turned into dashes.
	 */
	private File exportDir;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The trailing arguments pair a relative path with its content, so files/c.txt holds
		// "hello" and databases/b.db is empty; cache/d.txt is written but the list test expects it
		// not to appear.
		dataDir = Device.installApp("org.example.game", "Game", "files/c.txt", "hello", "databases/b.db", "",
				"shared_prefs/a.xml", "<map />", "cache/d.txt", "x");
		exportDir = new File(Environment.getExternalStorageDirectory(), "CheatDroid/org-example-game");
	}

	/**
	 * Builds and fully sets up the given screen, with string extras given as key/value pairs (an
	 * odd count would index past the array). It waits until the list view exists and runs
	 * Device.settle before returning, so callers see the populated list.
	 */
	static <T extends Activity> T open(Class<T> screen, String... extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		final T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.customList) != null;
			}
		});
		Device.settle();
		return activity;
	}

	/**
	 * Opens the list for the game installed in setUp.
	 */
	private ShowFilesActivity open() throws Exception {
		return open(ShowFilesActivity.class, "appName", "Game", "package", "org.example.game");
	}

	/**
	 * Reads the AppItem straight from the list's adapter, so the result reflects any search filter
	 * currently applied.
	 */
	static AppItem row(Activity activity, int position) {
		return (AppItem) ((ListView) activity.findViewById(R.id.customList)).getAdapter().getItem(position);
	}

	static int rows(Activity activity) {
		return ((ListView) activity.findViewById(R.id.customList)).getAdapter().getCount();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads an app file as UTF-8 text, with the path taken relative to the game's data folder.
	 */
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dataDir, path).toPath()), "UTF-8");
	}

	@Test
	public void listsFilesByKindAndFilters() throws Exception {
		final ShowFilesActivity activity = open();
		// Four files are installed but only three rows appear: shared prefs first, then the
		// database, then the plain file, with cache/d.txt left out. The prefs and database rows
		// are described by relative path, while the file row's title is its bare name.
		assertEquals(3, rows(activity));
		assertEquals("shared_prefs/a.xml", row(activity, 0).getDescription());
		assertEquals("databases/b.db", row(activity, 1).getDescription());
		assertEquals("c.txt", row(activity, 2).getTitle());
		assertEquals(R.drawable.ic_shared_preference, shadowOf(row(activity, 0).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_database, shadowOf(row(activity, 1).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_file, shadowOf(row(activity, 2).getIcon()).getCreatedFromResId());
		assertEquals("Game", activity.getSupportActionBar().getSubtitle());

		// The search widget is the first child of the action view found through
		// StartActivityTest.menu. The upper-case query still matches "databases/b.db", and
		// filtering is asynchronous, hence the wait for exactly one row.
		SearchView search = (SearchView) ((ViewGroup) StartActivityTest.menu(activity.getWindow().getDecorView())
				.findItem(R.id.menu_search).getActionView()).getChildAt(0);
		search.setQuery("DATABASES", false);
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(activity) == 1;
			}
		});
		assertEquals("b.db", row(activity, 0).getTitle());
	}

	@Test
	public void dotDFileShowsTheFileIconAndOpensTheTextEditor() throws Exception {
		// A file ending in .d still gets the plain-file icon, and tapping it opens the text
		// editor.
		Device.installApp("org.example.hooks", "Hooks", "files/hooks.d", "x");
		ShowFilesActivity activity = open(ShowFilesActivity.class, "appName", "Hooks", "package", "org.example.hooks");
		assertEquals(R.drawable.ic_file, shadowOf(row(activity, 0).getIcon()).getCreatedFromResId());
		((ListView) activity.findViewById(R.id.customList)).performItemClick(null, 0, 0);
		assertEquals(EditFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFolderShowsNoFiles() throws Exception {
		// Installed without files, so the list stays empty and the no_files toast is shown.
		Device.installApp("org.example.empty", "Empty");
		ShowFilesActivity activity = open(ShowFilesActivity.class, "appName", "Empty", "package", "org.example.empty");
		assertEquals(0, rows(activity));
		assertEquals(activity.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapAndOpenWithStartTheEditorOfEachKind() throws Exception {
		ShowFilesActivity activity = open();
		// Tapping row i must start editors[i], in the same order as the rows: prefs, database,
		// file. Each intent carries the package and a full path built as data folder + "/" + the
		// row's description, e.g. files/c.txt for row 2.
		Class<?>[] editors = { EditSharedPrefsActivity.class, EditDatabaseActivity.class, EditFileActivity.class };
		for (int i = 0; i < 3; i++) {
			((ListView) activity.findViewById(R.id.customList)).performItemClick(null, i, 0);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(editors[i].getName(), intent.getComponent().getClassName());
			assertEquals("org.example.game", intent.getStringExtra("package"));
			assertEquals(dataDir + "/" + row(activity, i).getDescription(), intent.getStringExtra("fullPath"));
		}

		// Open with -> the database editor, for the text file
		activity.onContextItemSelected(Device.contextItem(R.string.open_with, 2));
		// Index 2 of the open-with list picks the database editor regardless of the file's kind,
		// and fullPath still points at files/c.txt.
		Device.choose(latestDialog(), 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditDatabaseActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(dataDir + "/files/c.txt", intent.getStringExtra("fullPath"));
	}

	@Test
	public void openWithOtherAppAdoptsAChangedCopy() throws Exception {
		ShowFilesActivity activity = open();
		// No app takes the type yet: the chooser gets the plain edit intent
		Intent chooser = openInOtherApp(activity);
		// With no handler for the type, the wrapped intent has no component, leaving the choice to
		// the system chooser.
		assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());

		ComponentName notepad = new ComponentName("org.example.notepad", "org.example.notepad.Edit");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notepad);
		IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
		filter.addDataType("text/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notepad, filter);

		chooser = openInOtherApp(activity);
		Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(notepad, edit.getComponent());
		// The targeted intent carries a label ending in " (editor)", and its data points at a copy
		// of a.xml rather than at the app's own file.
		assertTrue(((LabeledIntent) edit).getNonLocalizedLabel().toString().endsWith(" (editor)"));
		File copy = new File(edit.getData().getPath());
		assertEquals("<map />", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		// Back unchanged: the copy is cleared
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		// An OK result with the copy unchanged deletes the copy and leaves no dialog showing.
		assertFalse(copy.exists());
		assertFalse(latestDialog().isShowing());

		chooser = openInOtherApp(activity);
		copy = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		// The other app saved a change: adopting it imports the copy over the app's file
		Files.write(copy.toPath(), "<map><int name=\"n\" value=\"1\" /></map>".getBytes("UTF-8"));
		// and left a backup of the old text, listed after the copy
		File backup;
		int i = 0;
		// Writes backup0, backup1, … with the old text. While the listing's index 1 is the copy,
		// the backup was listed before it, so that backup is deleted and the next name is tried.
		// The loop ends on a name the listing places after the copy.
		do {
			backup = new File(copy.getParent(), "backup" + i++);
			Files.write(backup.toPath(), "<map />".getBytes("UTF-8"));
		} while (copy.getParentFile().list()[1].equals(copy.getName()) && backup.delete());
		// The changed copy brings up the adopt question. Two positive clicks, each on the latest
		// dialog, carry it through to the import, after which the app file holds the new text and
		// both the copy and the backup are gone.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("Adopt changes?", shadowOf(latestDialog()).getTitle());
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		assertEquals("<map><int name=\"n\" value=\"1\" /></map>", read("shared_prefs/a.xml"));
		assertFalse(copy.exists() || backup.exists());
	}

	/**
	 * Selects open-with for row 0, the prefs file, and picks choice 3, other apps, which shows the
	 * other_apps_hint toast and a second list. The first entry of that list is taken, and the
	 * intent started for a result, the chooser, is returned.
	 */
	private Intent openInOtherApp(ShowFilesActivity activity) throws Exception {
		activity.onContextItemSelected(Device.contextItem(R.string.open_with, 0));
		Device.choose(latestDialog(), 3);
		assertEquals(activity.getString(R.string.other_apps_hint), ShadowToast.getTextOfLatestToast());
		Device.choose(latestDialog(), 0);
		Device.settle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void exportWritesIntoTheExportFolder() throws Exception {
		ShowFilesActivity activity = open();
		activity.onContextItemSelected(Device.contextItem(R.string.export_to_sd, 0));
		EditText name = (EditText) latestDialog().findViewById(R.id.input);
		// The proposed name is a timestamp with two-, two- and four-digit date parts and three
		// two-digit time parts, followed by the original file name.
		assertTrue(name.getText().toString().matches("\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d_a\\.xml"));
		name.setText("saved.xml");
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		// The typed name is used as is: the export folder gets the prefs content as saved.xml, and
		// a note_file_saved toast confirms it.
		assertEquals("<map />", new String(Files.readAllBytes(new File(exportDir, "saved.xml").toPath()), "UTF-8"));
		assertEquals(activity.getString(R.string.note_file_saved), ShadowToast.getTextOfLatestToast());

		// Other files need pro
		activity.onContextItemSelected(Device.contextItem(R.string.export_to_sd, 2));
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());
		// The pro dialog appears instead of an export, so the folder still holds only saved.xml.
		assertEquals(1, exportDir.list().length);

		// With storage removed, export stops at once with the error_sd_card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.onContextItemSelected(Device.contextItem(R.string.export_to_sd, 0));
		assertEquals(activity.getString(R.string.error_sd_card), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importReplacesTheAppFile() throws Exception {
		// The export folder is filled before the screen opens, so the import picker finds old.xml.
		exportDir.mkdirs();
		Files.write(new File(exportDir, "old.xml").toPath(), "<map><string name=\"s\">x</string></map>".getBytes("UTF-8"));
		ShowFilesActivity activity = open();

		activity.onContextItemSelected(Device.contextItem(R.string.import_from_sd, 0));
		// The picker opens at the export folder, titled with its path. Choice 1 picks old.xml, and
		// the positive button confirms the replacement.
		assertEquals(exportDir.getPath(), shadowOf(latestDialog()).getTitle());
		Device.choose(latestDialog(), 1);
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		assertEquals("<map><string name=\"s\">x</string></map>", read("shared_prefs/a.xml"));

		// Other files need pro
		activity.onContextItemSelected(Device.contextItem(R.string.import_from_sd, 2));
		Device.choose(latestDialog(), 1);
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());
		// Importing over a non-prefs file shows the pro dialog instead, and files/c.txt keeps its
		// old text.
		assertEquals("hello", read("files/c.txt"));
	}

	@Test
	public void deleteAndNewFileNeedPro() throws Exception {
		ShowFilesActivity activity = open();
		activity.onContextItemSelected(Device.contextItem(R.string.delete_file, 2));
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());
		shadowOf(activity).clickMenuItem(R.id.menu_new_file);
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());

		// Prefs.proEnabled is a static switch the screen reads when an action runs, so setting it
		// mid-test unlocks delete and new-file without reopening the screen.
		Prefs.proEnabled = true;
		activity.onContextItemSelected(Device.contextItem(R.string.delete_file, 2));
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		assertFalse(new File(dataDir, "files/c.txt").exists());
		// The list refreshes after the delete: two rows remain.
		assertEquals(2, rows(activity));

		shadowOf(activity).clickMenuItem(R.id.menu_new_file);
		((EditText) latestDialog().findViewById(R.id.input)).setText("files/new.txt");
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Device.settle();
		assertTrue(new File(dataDir, "files/new.txt").exists());
		assertEquals("new.txt", row(activity, 2).getTitle());
	}

	@Test
	public void detailsAndExportedFiles() throws Exception {
		ShowFilesActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.menu_details);
		Intent details = shadowOf(activity).getNextStartedActivity();
		// Details opens the system app-details settings with a package: URI for the game.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:org.example.game", details.getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_exported_files);
		// With no export folder yet, the screen shows a toast and starts nothing.
		assertEquals(activity.getString(R.string.no_exported_files), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		exportDir.mkdirs();
		new File(exportDir, "a.xml").createNewFile();
		shadowOf(activity).clickMenuItem(R.id.menu_exported_files);
		// Once the folder holds a file, the screen starts a chooser wrapping a GET_CONTENT intent
		// whose data path is the export folder.
		Intent browse = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
		assertEquals(exportDir.getPath(), browse.getData().getPath());
	}
}
