/*
 * Checks the database screen against a real SQLite file in a fake app data folder. The tests cover
 * three cases: cells are listed with their table, column and rowid; saving needs pro, and then it
 * changes the original file itself; and a file that is not a database shows an error and no rows.
 * The helpers reuse the opening, row reading and dialog saving of the other activity tests.
 */
package com.melvofen.luckyapps.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.melvofen.luckyapps.Device;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditDatabaseActivityTest {

	private File dataDir;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		dataDir = Device.installApp("org.example.game", "Game", "files/c.txt", "not a database");
		// installApp writes no databases folder, so it is made here before SQLite creates b.db
		// inside it.
		new File(dataDir, "databases").mkdir();
		// Made as outside Android: without the android_metadata table
		SQLiteDatabase database = SQLiteDatabase.openDatabase(dataDir + "/databases/b.db", null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		database.execSQL("CREATE TABLE \"high scores\" (name TEXT, points INTEGER)");
		database.execSQL("INSERT INTO \"high scores\" VALUES ('ann', 3)");
		database.close();
	}

	private EditDatabaseActivity open(String path) throws Exception {
		return ShowFilesActivityTest.open(EditDatabaseActivity.class, "package", "org.example.game",
				"fullPath", dataDir + "/" + path);
	}

	/**
	 * Reads the original file, not the activity's cache copy, so it shows what a save copied back.
	 */
	private String query(String sql) {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(dataDir + "/databases/b.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		database.close();
		return value;
	}

	private static void save(EditDatabaseActivity activity, int position, String text) throws Exception {
		((ListView) activity.findViewById(R.id.customList)).performItemClick(null, position, 0);
		EditSharedPrefsActivityTest.save(text);
	}

	@Test
	public void listsCellsAndSavesAnEditWithPro() throws Exception {
		EditDatabaseActivity activity = open("databases/b.db");
		assertEquals("b.db", activity.getSupportActionBar().getSubtitle());
		assertEquals(2, ShowFilesActivityTest.rows(activity));
		// Cells are listed in column order within a row: name at position 0 and points at position
		// 1.
		int last = 1;
		assertEquals("[high scores.points] 1", ShowFilesActivityTest.row(activity, last).getTitle());
		assertEquals("3", ShowFilesActivityTest.row(activity, last).getDescription());
		assertEquals("[high scores.name] 1", ShowFilesActivityTest.row(activity, last - 1).getTitle());

		save(activity, last, "10");
		// Without pro, saving opens the pro dialog, and the file still holds 3.
		assertEquals("PRO", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("3", query("SELECT points FROM \"high scores\""));

		Prefs.proEnabled = true;
		save(activity, last, "10");
		assertEquals("10", query("SELECT points FROM \"high scores\""));
		// The one table is the only entry in sqlite_master, so the edit added no android_metadata
		// table to the file.
		assertEquals("high scores", query("SELECT group_concat(name) FROM sqlite_master"));
		assertEquals("10", ShowFilesActivityTest.row(activity, last).getDescription());
	}

	@Test
	public void fileThatIsNoDatabaseShowsAnError() throws Exception {
		EditDatabaseActivity activity = open("files/c.txt");
		assertEquals(0, ShowFilesActivityTest.rows(activity));
		assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
	}
}
