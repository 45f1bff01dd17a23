/*
 * Loads a database the app can't read directly: the root shell copies it into the cache folder,
 * SQLite opens the copy, and each cell becomes one list row. Loading runs in a BackgroundTask
 * started on each onResume, and the list is built on the UI thread once the rows are ready. Saving
 * a cell updates the same cache copy by rowid and then copies the whole file back over the
 * original, so an edit relies on the copy made by a successful load.
 */
package com.melvofen.luckyapps.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melvofen.luckyapps.AdManager;
import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.FileUtils;
import com.melvofen.luckyapps.GameListAdapter;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.dialogs.ProDialog;
import com.melvofen.luckyapps.general.gui.BackgroundTask;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every cell of every table of a database as "[table.column] rowid" rows. The database is
 * copied through the root shell to a file the app owns; an edit changes that copy and copies it
 * back.
 */
public class EditDatabaseActivity extends SherlockActivity {
	private GameListAdapter adapter;
	private String filePath;
	/**
	 * The cache copy named database.db; it is made again on each load and written by each saved
	 * edit.
	 */
	private File tmpFile;

	@Override
	public void onResume() {
		super.onResume();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Stops the owning package's background processes before its database is read.
		am.killBackgroundProcesses(getIntent().getExtras().getString("package"));
		new BackgroundTask(this, R.string.please_wait) {
			public void doWork() {
				showMessage(R.string.spinner_retrieving_content);
				filePath = getIntent().getExtras().getString("fullPath");
				tmpFile = new File(getCacheDir(), "database.db");

				final List<AppItem> items = new ArrayList<AppItem>();
				try {
					// The copy is created by the app first, so it stays the app's to write
					new FileOutputStream(tmpFile).close();
					// copyFile reports failure through its echo marker; throwing here sends a
					// failed copy down the same error path as an unreadable database.
					if (!FileUtils.copyFile(filePath, tmpFile.getAbsolutePath())) {
						throw new Exception("copy failed");
					}
					// NO_LOCALIZED_COLLATORS opens the file without Android adding its
					// android_metadata table, so databases made outside Android open and stay
					// unchanged, as the test's database shows.
					SQLiteDatabase database = SQLiteDatabase.openDatabase(tmpFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					try {
						Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
						while (tables.moveToNext()) {
							String table = tables.getString(0);
							// Selecting rowid first puts it in column 0, so the loop from 1 walks
							// only the table's own columns. For the test's table with one row,
							// this gives two list rows: name and points.
							Cursor rows = database.rawQuery("SELECT rowid, * FROM " + quote(table), null);
							while (rows.moveToNext()) {
								for (int i = 1; i < rows.getColumnCount(); i++) {
									// Table, column and rowid as text; editCell reads them from
									// the tag to address the same cell in its UPDATE.
									String[] cell = { table, rows.getColumnName(i), rows.getString(0) };
									// A title reads, for example, [high scores.points] 1, and the
									// description is the cell's value read as a string.
									items.add(new AppItem(null, "[" + table + "." + cell[1] + "] " + cell[2], rows.getString(i), cell));
								}
							}
							rows.close();
						}
						tables.close();
					} finally {
						database.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rows collected before the failure are dropped, so a partly read database
					// shows an empty list together with the error toast.
					items.clear();
					showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setContentView(R.layout.activity_edit_prefs);
						if (!Prefs.proEnabled) {
							StartAppAd.showSlider(EditDatabaseActivity.this);
						}
						// Only the file name after the last slash, for example b.db.
						getSupportActionBar().setSubtitle(filePath.substring(filePath.lastIndexOf('/') + 1));
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);

						ListView listView = (ListView) findViewById(R.id.customList);
						// A new adapter on each load, so returning to the screen replaces the list
						// with freshly read rows.
						adapter = new GameListAdapter(EditDatabaseActivity.this, R.layout.small_list_row, items);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
								editCell(adapter.getItem(position));
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * Opens an input dialog filled with the cell's current value. On save, pro users get the
	 * change written to the cache copy and copied back; other users get the pro dialog, and
	 * nothing is written.
	 */
	private void editCell(final AppItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.getTitle());
		View dialogView = View.inflate(this, R.layout.dialog_input, null);
		final EditText input = (EditText) dialogView.findViewById(R.id.input);
		builder.setView(dialogView);
		input.setText(item.getDescription());

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Writing a database is a pro feature
				if (!Prefs.proEnabled) {
					new ProDialog(EditDatabaseActivity.this, true).show();
					return;
				}
				new BackgroundTask(EditDatabaseActivity.this, R.string.please_wait) {
					@Override
					public void onStart() {
						AdManager.recordPing(3);
					}

					public void doWork() {
						showMessage(R.string.spinner_saving);
						String[] cell = (String[]) item.getTag();
						String value = input.getText().toString();
						try {
							SQLiteDatabase database = SQLiteDatabase.openDatabase(tmpFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
							try {
								// Names are quoted as identifiers, and the value and rowid go in
								// as bound arguments, so a table name such as high scores, or a
								// value that holds quotes, needs no further escaping.
								database.execSQL("UPDATE " + quote(cell[0]) + " SET " + quote(cell[1]) + " = ? WHERE rowid = ?",
										new Object[] { value, cell[2] });
							} finally {
								// Closing writes everything into the file before it is copied back
								database.close();
							}
							// The whole cache file replaces the original; the row's shown value
							// changes only after this copy succeeds.
							if (!FileUtils.copyFile(tmpFile.getAbsolutePath(), filePath)) {
								throw new Exception("copy failed");
							}
							item.setDescription(value);
							runOnUiThread(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
						}
					}
				}.start();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	// Quotes a table or column name as an SQL identifier
	private static String quote(String name) {
		// Inner double quotes are doubled, and the result is wrapped in double quotes: high scores
		// becomes "high scores".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
