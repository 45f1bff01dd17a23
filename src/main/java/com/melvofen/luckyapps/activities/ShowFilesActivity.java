/*
 * Lists every regular file under another app's data directory, groups it by kind, and lets the
 * user open, export, import, create or delete these files. Each file operation runs as a shell
 * command through ShellCommands.runCommand inside a BackgroundTask, and loadFiles is run again
 * after a create or delete. Opening in an outside app copies the file into a temp directory and
 * stores its MD5; onActivityResult later compares the copy against that sum and offers to write a
 * changed copy back. The paths set in onCreate must be in place before any of this runs, and
 * fileAdapter stays null until the first listing has reached the UI thread.
 */
package com.melvofen.luckyapps.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.FileUtils;
import com.melvofen.luckyapps.GameListAdapter;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ShellCommands;
import com.melvofen.luckyapps.AdManager;
import com.melvofen.luckyapps.general.Log;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.dialogs.FileBrowser;
import com.melvofen.luckyapps.general.dialogs.ProDialog;
import com.melvofen.luckyapps.general.gui.BackgroundTask;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Reads the target package name from the "package" extra and the subtitle from the "appName"
 * extra, so both extras must be present when this activity is started.
 */
public class ShowFilesActivity extends SherlockActivity {

	/**
	 * Absolute data directory of the target package. Every list entry's description is a path
	 * relative to this directory, and actions rebuild the full path by joining the two with "/".
	 */
	private String appDataDir;
	/**
	 * Export folder for this package under external storage, named after the package with dots
	 * turned into hyphens, so com.example.game becomes com-example-game.
	 */
	private String exportDir;
	/**
	 * Shared scratch folder on external storage that holds the copy given to outside apps.
	 */
	private String tmpDir;
	/**
	 * Name of the current temp copy, in the form "tmp_" plus a timestamp. onActivityResult may
	 * replace it with a name it finds in tmpDir.
	 */
	private String tmpFileName;
	/**
	 * MD5 of the temp copy as written, compared after the outside app returns to detect edits.
	 */
	private String savedChecksum;
	/**
	 * Full app-side path the temp copy came from, and the place an accepted edit is written back
	 * to.
	 */
	private String sourcePath;

	/**
	 * Kept from onCreateOptionsMenu so the hardware search key can open the search item.
	 */
	private Menu optionsMenu;

	/**
	 * Backs the list and its search filter. It is created only once loadFiles has finished, so
	 * callers check it for null.
	 */
	private GameListAdapter fileAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get app data dir
		try {
			// The lookup throws NameNotFoundException for a package that is not installed, which
			// skips every assignment below.
			ApplicationInfo packageInfo = getPackageManager().getApplicationInfo(
					getIntent().getExtras().getString("package"),
					PackageManager.GET_META_DATA);

			appDataDir = packageInfo.dataDir;
			exportDir = new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath())
					.append("/").append("CheatDroid").append("/")
					.append(getIntent().getExtras().getString("package")
							.replace(".", "-")).toString();

			// One temp folder is shared by all packages, unlike exportDir, which is made per
			// package.
			tmpDir = new StringBuilder(Environment.getExternalStorageDirectory()
					.getAbsolutePath()).append("/").append("CheatDroid")
					.append("/tmp").toString();
		} catch (PackageManager.NameNotFoundException e) {
			// Paths stay unset if the package cannot be found
		}

		// Load files
		new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
			// The scan runs as a BackgroundTask. loadFiles sets up its views through
			// runOnUiThread.
			@Override
			public void doWork() {
				showMessage(R.string.spinner_scanning);
				loadFiles();
			}
		}.start();
	}

	/**
	 * Load all files under the app's data dir.
	 */
	private void loadFiles() {
		// Filled here and then given to the adapter. The UI runnable captures this list, so it is
		// not modified after the sort.
		final ArrayList<AppItem> items = new ArrayList<AppItem>();

		String cmd = "recur() { "
				+ "for i in \"$1\"/*; do " + "if [[ -d \"$i\" ]]; then "
				+ "recur \"$i\"; " + "elif [[ -f \"$i\" ]]; then " + "echo \"$i\"; "
				+ "fi; " + "done; " + "}; " + "recur " + "\"" + appDataDir + "\"" + ";";

		List<String> files = ShellCommands.runCommand(cmd);
		for (String row : files) {
			// Drops any path containing "cache/" in any case, as well as blank, "." and ".."
			// lines, so cache contents never reach the list.
			if (!row.toLowerCase(Locale.US).contains("cache/")
					&& !row.equals("") && !row.equals(".") && !row.equals("..")) {
				Drawable icon;
				// The icon follows the path. A file under shared_prefs/ gets the prefs icon. A
				// name ending in .db, or a file under databases/ without a -journal, -wal or -shm
				// ending, gets the database icon. For example, databases/app gets the database
				// icon while databases/app.db-journal gets the plain file icon.
				if (row.toLowerCase(Locale.US).contains("shared_prefs/")) {
					// Shared prefs
					icon = getResources().getDrawable(R.drawable.ic_shared_preference);
				} else if (row.toLowerCase(Locale.US).matches("^.*\\.db$")
						|| (row.contains("databases/")
								&& !row.endsWith("-journal") && !row.endsWith("-wal") && !row.endsWith("-shm"))) {
					// DB
					icon = getResources().getDrawable(R.drawable.ic_database);
				} else {
					// File
					icon = getResources().getDrawable(R.drawable.ic_file);
				}

				// Calculate item description name
				File file = new File(row);
				String name = file.getName();
				// Removes the data-dir prefix, so "<dataDir>/shared_prefs/a.xml" is shown as
				// "shared_prefs/a.xml". This relative path is what the click and context handlers
				// read back as the description.
				String path = row.replace(appDataDir + "/", "");

				AppItem item = new AppItem(icon, name, path);
				items.add(item);
			}
		}

		// An empty result still goes on to the sort and view setup, so the user sees an empty list
		// along with the toast.
		if (items.size() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ShowFilesActivity.this, R.string.no_files,
							Toast.LENGTH_LONG).show();
				}
			});
		}

		// Sort list
		Collections.sort(items, new Comparator<AppItem>() {
			@Override
			public int compare(AppItem objA, AppItem objB) {
				int result = 0;
				// The comparator works on the relative, lowercased descriptions. Kinds rank in
				// this order: shared_prefs, databases, names ending in .db or .db-suffix, files/,
				// then others, with cache/ last. Within a kind, plain string order decides. For
				// example, "shared_prefs/z.xml" sorts before "databases/a.db" because the first
				// test returns -1, and "files/b" sorts before "lib/a" at the files/ test.
				String pathA = objA.getDescription().toLowerCase(Locale.US);
				String pathB = objB.getDescription().toLowerCase(Locale.US);

				if (pathA.contains("shared_prefs/") && !pathB.contains("shared_prefs/")) {
					result = -1;
				} else if (!pathA.contains("shared_prefs/") && pathB.contains("shared_prefs/")) {
					result = 1;
				} else if (pathA.contains("databases/") && !pathB.contains("databases/")) {
					result = -1;
				} else if (!pathA.contains("databases/") && pathB.contains("databases/")) {
					result = 1;
				} else if (pathA.matches("^.*\\.db(-[a-zA-Z]+)?$") && !pathB.matches("^.*\\.db(-[a-zA-Z]+)?$")) {
					result = -1;
				} else if (!pathA.matches("^.*\\.db(-[a-zA-Z]+)?$") && pathB.matches("^.*\\.db(-[a-zA-Z]+)?$")) {
					result = 1;
				} else if (pathA.contains("files/") && !pathB.contains("files/")) {
					result = -1;
				} else if (!pathA.contains("files/") && pathB.contains("files/")) {
					result = 1;
				} else if (pathA.contains("cache/") && !pathB.contains("cache/")) {
					result = 1;
				} else if (!pathA.contains("cache/") && pathB.contains("cache/")) {
					result = -1;
				} else {
					// Reached only when both paths land in the same group, so the result is plain
					// alphabetical order within that group.
					result = pathA.compareTo(pathB);
				}

				return result;
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set content view
				setContentView(R.layout.activity_show_files);

				// Show slider advertisement unless pro mode is enabled
				if (!Prefs.proEnabled) {
					StartAppAd.showSlider(ShowFilesActivity.this);
				}

				// Set action bar subtitle
				getSupportActionBar().setSubtitle(getIntent().getExtras().getString("appName"));
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				// Replacing fileAdapter here means the search listener filters the newest listing
				// after each reload.
				fileAdapter = new GameListAdapter(ShowFilesActivity.this,
						R.layout.small_list_row, items);

				final ListView listView = (ListView) findViewById(R.id.customList);
				listView.setAdapter(fileAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position comes from the adapter, so while a search filter is active it
						// points into the filtered items.
						String path = appDataDir + "/" + fileAdapter.getItem(position).getDescription();

						// The choice here uses the same numbers as openWithEditor: 1 for prefs, 2
						// for a database, 0 for anything else. A databases/ path is a database
						// unless it ends in .db followed by a dash and letters, so
						// databases/x.db-wal opens in the text editor.
						if (path.toLowerCase(Locale.US).contains("shared_prefs/")) {
							// Shared preferences
							openWithEditor(path, 1);
						} else if (path.toLowerCase(Locale.US).matches("^.*\\.db$")
								|| (path.toLowerCase(Locale.US).contains("databases/")
									&& !path.toLowerCase(Locale.US).matches("^.*\\.db-([a-zA-Z]+)$"))) {
							// Database
							openWithEditor(path, 2);
						} else {
							// Other
							openWithEditor(path, 0);
						}
					}
				});

				// Long-pressing a row opens the menu built in onCreateContextMenu, and the
				// selection reaches onContextItemSelected.
				registerForContextMenu(listView);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.customList) {
			// String resource ids double as the menu item ids, which lets onContextItemSelected
			// switch directly on R.string values.
			menu.add(0, R.string.open_with, 0, R.string.open_with);
			menu.add(0, R.string.export_to_sd, 0, R.string.export_to_sd);
			menu.add(0, R.string.import_from_sd, 0, R.string.import_from_sd);
			menu.add(0, R.string.delete_file, 0, R.string.delete_file);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the outside-app chooser started from the "open with" flow, and it is
		// the only request handled here.
		if (requestCode == 0) {
			// Get tmp file name
			String[] tmpList = new File(tmpDir).list();
			if (tmpList.length == 0) {
				Toast.makeText(this, R.string.error_unknown,
						Toast.LENGTH_SHORT).show();
			} else {

				boolean tempFileExists = false;

				// The remembered temp name is kept if it is still listed. Otherwise the first
				// listed entry is used, or with two entries the second.
				if (tmpList.length == 1 || tmpList.length >= 3) {
					for (String tmpName : tmpList) {
						if (tmpName.equals(tmpFileName))
							tempFileExists = true;
					}
				} else if (tmpList.length == 2) {
					if (!tmpList[0].equals(tmpFileName))
						tmpFileName = tmpList[1];

					tempFileExists = true;
				}

				if (tempFileExists == false) {
					tmpFileName = tmpList[0];
				}

				// Compare file checksums
				String newChecksum = FileUtils.computeMd5(tmpDir + "/" + tmpFileName);

				// A changed sum means the outside app altered the copy, so the user is asked
				// whether to write it back to sourcePath. An unchanged copy is just removed.
				if (!newChecksum.equals(savedChecksum)) {
					new AlertDialog.Builder(this).setTitle(R.string.adopt_changes)
							.setMessage(R.string.adopt_changes_text)
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// confirmImport asks the user again and, on any
											// outcome, clears the temp directory itself.
											confirmImport(tmpDir + "/" + tmpFileName, sourcePath);
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();
				} else {
					FileUtils.clearTmpDirectory();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Built from the row under the long press, before the switch, so every action below works
		// on the same full path.
		final String path = appDataDir + "/" + fileAdapter.getItem(menuInfo.position).getDescription();

		switch (item.getItemId()) {
		case R.string.open_with:
			// Open with
			new AlertDialog.Builder(this).setTitle(R.string.open_with)
					.setSingleChoiceItems(R.array.open_with_editors, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// Invoke intent chooser popup
									if (which == 3) {
										// Check if external storage is available first
										if (Environment.MEDIA_MOUNTED.equals(
												Environment.getExternalStorageState())) {

											// Display hint
											final Toast hintToast = Toast.makeText(
													ShowFilesActivity.this,
													R.string.other_apps_hint,
													Toast.LENGTH_SHORT);
											hintToast.show();
											// A LENGTH_SHORT toast disappears quickly, so the same
											// toast is shown again on each one-second tick and
											// again at the end, which keeps the hint visible for
											// about three more seconds.
											CountDownTimer countDown = new CountDownTimer(3000, 1000) {
												@Override
												public void onTick(
														long millisUntilFinished) {
													hintToast.show();
												}

												@Override
												public void onFinish() {
													hintToast.show();
												}
											};
											countDown.start();

											// Select another type of file
											new AlertDialog.Builder(ShowFilesActivity.this)
													.setTitle(R.string.open_as)
													.setSingleChoiceItems(R.array.other_app_types, -1,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, final int typeIndex) {
																	dialog.dismiss();

																	new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
																		@Override
																		public void doWork() {
																			showMessage(R.string.spinner_exporting);

																			// Emptying the folder first leaves only this copy in
																			// tmpDir, which is what the name search in
																			// onActivityResult relies on.
																			FileUtils.clearTmpDirectory();

																			// Save file name
																			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);
																			tmpFileName = "tmp_" + dateFormat.format(new Date());
																			sourcePath = path;

																			// Create temp file
																			File tmpFile = new File(tmpDir, tmpFileName);
																			// Creates tmpDir if it is missing, because the shell
																			// redirect below does not create directories.
																			tmpFile.getParentFile().mkdirs();

																			// The copy is made in the shell, and the target
																			// directory is rewritten from /storage/emulated/ to
																			// /mnt/shell/emulated/. Only the source path and not
																			// the target is passed through escapeShellArg.
																			ShellCommands.runCommand(
																					new StringBuilder("cat \"").append(escapeShellArg(path))
																					.append("\" > \"").append(tmpDir
																							.replace("/storage/emulated/", "/mnt/shell/emulated/"))
																							.append("/").append(tmpFileName)
																							.append("\"").toString());

																			// Compute checksum
																			savedChecksum = FileUtils.computeMd5(tmpDir + "/" + tmpFileName);

																			PackageManager pm = getPackageManager();
																			Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
																			Intent editIntent = new Intent(Intent.ACTION_EDIT);

																			// typeIndex picks the MIME type: 0 text, 1 image, 2
																			// audio, 3 video, 4 application, and any other index
																			// any type. The same mapping is repeated for the
																			// view intent and for each labeled intent.
																			editIntent.setDataAndType(Uri.fromFile(tmpFile),
																					(typeIndex == 0) ? "text/*" :
																						(typeIndex == 1) ? "image/*" :
																							(typeIndex == 2) ? "audio/*" :
																								(typeIndex == 3) ? "video/*" :
																									(typeIndex == 4) ? "application/*" : "*/*");

																			viewIntent.setDataAndType(Uri.fromFile(tmpFile),
																					(typeIndex == 0) ? "text/*" :
																						(typeIndex == 1) ? "image/*" :
																							(typeIndex == 2) ? "audio/*" :
																								(typeIndex == 3) ? "video/*" :
																									(typeIndex == 4) ? "application/*" : "*/*");

																			// A TreeMap sorts the chooser entries by label plus
																			// package. An app that handles both edit and view
																			// gets two keys, because the suffixes differ. An
																			// identical key replaces the earlier entry.
																			TreeMap<String, LabeledIntent> intentMap = new TreeMap<String, LabeledIntent>();

																			Spannable editPostfix = new SpannableString(" " + getString(R.string._editor));
																			editPostfix.setSpan(new ForegroundColorSpan(
																					getResources().getColor(R.color.intentChooserBrackets)),
																					0, editPostfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

																			Spannable viewPostfix = new SpannableString(" " + getString(R.string._viewer));
																			viewPostfix.setSpan(new ForegroundColorSpan(
																					getResources().getColor(R.color.intentChooserBrackets)),
																					0, viewPostfix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

																			List<ResolveInfo> list = pm.queryIntentActivities(editIntent, 0);
																			// Edit matches come first in the combined list, so
																			// an index below editCount marks an editor and takes
																			// the editor suffix. The others take the viewer
																			// suffix.
																			int editCount = list.size();
																			list.addAll(pm.queryIntentActivities(viewIntent, 0));
																			for (int i = 0; i < list.size(); ++i) {
																				ResolveInfo info = list.get(i);
																				String packageName = info.activityInfo.packageName;
																				Intent intent = new Intent();
																				intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
																				// Every entry is sent as ACTION_EDIT, including the
																				// apps found through the view query.
																				intent.setAction(Intent.ACTION_EDIT);
																				intent.setDataAndType(Uri.fromFile(tmpFile),
																						(typeIndex == 0) ? "text/*" :
																							(typeIndex == 1) ? "image/*" :
																								(typeIndex == 2) ? "audio/*" :
																									(typeIndex == 3) ? "video/*" :
																										(typeIndex == 4) ? "application/*" : "*/*");
																				CharSequence label = TextUtils.concat(info.loadLabel(pm),
																						(i < editCount) ? editPostfix : viewPostfix);
																				intentMap.put(label.toString() + packageName,
																						new LabeledIntent(intent, packageName, label, info.icon));
																				Log.logDebug(label.toString() + packageName);
																			}

																			// createChooser needs one primary intent, so the
																			// last-sorted entry is taken out of the map. The
																			// remaining entries go in as EXTRA_INITIAL_INTENTS.
																			// With no entry, the plain edit intent goes in and
																			// the chooser tells that no app takes it.
																			Intent lastEntry = intentMap.isEmpty() ? editIntent : intentMap.remove(intentMap.lastKey());
																			Intent chooserIntent = Intent.createChooser(lastEntry,
																					getString(R.string.open_with));

																			Parcelable[] intents = intentMap.values()
																					.toArray(new Parcelable[0]);
																			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

																			// The chooser result comes back to onActivityResult
																			// with request code 0, where the checksum comparison
																			// runs.
																			startActivityForResult(chooserIntent, 0);
																		}
																	}.start();
																}
															}).show();
										} else {
											Toast.makeText(ShowFilesActivity.this,
													R.string.error_sd_card,
													Toast.LENGTH_LONG).show();
										}
									} else {
										dialog.dismiss();
										openWithEditor(path, which);
									}
								}
							}).show();
			break;

		case R.string.export_to_sd:
			// Export to SD
			exportFile(path);
			break;

		case R.string.import_from_sd:
			// Import from SD
			chooseFileForImport(path);
			break;

		case R.string.delete_file:
			// Delete file
			confirmDeleteFile(path);
			break;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// When the search item exists, the key opens it and breaks. Otherwise there is no
			// break, so control falls through and the search key acts like back.
			if (optionsMenu != null
					&& optionsMenu.findItem(R.id.menu_search) != null) {
				optionsMenu.performIdentifierAction(R.id.menu_search, 0);
				break;
			}
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		// Any key not handled here goes to the default handling, which returns its own result
		// instead of true.
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_show_files, menu);
		optionsMenu = menu;

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// The action view can be null, for example when the menu item has none, so the search
		// wiring is skipped in that case.
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					// A query can arrive before the first scan ends. The null check then skips
					// filtering until the adapter exists.
					if (fileAdapter != null)
						fileAdapter.getFilter().filter(query);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (fileAdapter != null)
						fileAdapter.getFilter().filter(query);
					return true;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_file:
			// Check if pro is enabled
			if (!Prefs.proEnabled) {
				new ProDialog(this, true).show();
				return true;
			}

			// Create new file
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.create_new_file);

			final View view = View.inflate(this, R.layout.dialog_input, null);
			final EditText input = (EditText) view.findViewById(R.id.input);

			dialog.setView(view);
			dialog.setMessage(new StringBuilder(getResources().getString(R.string.create_new_file_text))
					.append(" ").append(appDataDir).append("/").toString());

			dialog.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
								@Override
								public void doWork() {
									showMessage(R.string.spinner_saving);

									// Create file
									ShellCommands.runCommand(
											new StringBuilder("echo > \"").append(appDataDir)
											.append("/").append(escapeShellArg(input.getText()))
											.append("\"").toString());

									showMessage(R.string.spinner_scanning);

									// The listing is rebuilt so the new file appears in sorted
									// position.
									loadFiles();
								}
							}.start();
						}
					});

			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});

			dialog.show();
			// The dialog is non-modal, so this returns at once, before the user has typed a name.
			return super.onOptionsItemSelected(item);
		case R.id.menu_details:
			// Open application details in Android settings
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			Intent appDetailsIntent = new Intent();
			// The settings action for app details exists from Gingerbread on. Older releases are
			// sent to the settings app's own activity with a package extra.
			if (sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				appDetailsIntent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
								.parse(new StringBuilder("package:").append(
										getIntent().getExtras().getString("package"))
										.toString()));
				startActivity(appDetailsIntent);
			} else {
				// On Froyo the extra key is "pkg". Older releases read the settings' own key.
				final String PACKAGE_ID = sdkVersion == android.os.Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName";
				appDetailsIntent.setAction("android.intent.action.VIEW");
				appDetailsIntent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				appDetailsIntent.putExtra(PACKAGE_ID,
						getIntent().getExtras().getString("package"));
				startActivity(appDetailsIntent);
			}
			break;
		case R.id.menu_exported_files:
			// Show exported files
			File exportDataDir = new File(exportDir);
			// The chooser opens only for an existing, non-empty export folder. A missing folder, a
			// plain file or an empty folder shows the toast instead.
			if (exportDataDir.exists() && exportDataDir.isDirectory()
					&& exportDataDir.list().length > 0) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
				intent.setDataAndType(Uri.fromFile(exportDataDir), "file/*");
				ShowFilesActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
			} else {
				Toast.makeText(ShowFilesActivity.this,
						R.string.no_exported_files, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case android.R.id.home:
			// The home arrow closes the activity instead of starting a parent.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * Lets the user to choose a file for import.
	 */
	private void chooseFileForImport(final String appPath) {
		File initialDir = new File(exportDir);
		// Falls back from the package's export folder to its parent folder, creating the parent if
		// needed, so the browser always opens at an existing directory.
		if (!initialDir.exists()) {
			// If that location is not available then select our main folder
			initialDir = new File(new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath())
					.append("/").append("CheatDroid").toString());

			if (!initialDir.exists()) {
				// If that location is also not available for some reason then create it
				initialDir.mkdirs();
			}
		}

		FileBrowser fileBrowser = new FileBrowser(this, initialDir);
		fileBrowser.addFileListener(new FileBrowser.FileListener() {
			@Override
			public void onSelected(File file) {
				confirmImport(file.getAbsolutePath(), appPath);
			}
		});
		fileBrowser.showBrowser();
	}

	/**
	 * Shows a confirmation dialog before continuing.
	 */
	private void confirmImport(final String externalPath, final String appPath) {
		new AlertDialog.Builder(this).setTitle(R.string.are_you_sure)
				.setMessage(Html.fromHtml(String.format(
						getResources().getString(R.string.are_you_sure_import_file), appPath, externalPath)))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Without pro mode, only shared_prefs files may be imported. Any
								// other target shows the upgrade dialog and writes nothing.
								if (!Prefs.proEnabled && !appPath.toLowerCase(Locale.US).contains("shared_prefs/")) {
									FileUtils.clearTmpDirectory();

									new ProDialog(ShowFilesActivity.this, true).show();
									return;
								} else {
									new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
										@Override
										public void doWork() {
											showMessage(R.string.spinner_importing);

											// The source gets the same /storage/emulated/ to
											// /mnt/shell/emulated/ rewrite used when writing
											// exports. Both paths are escaped because they sit
											// inside double quotes.
											ShellCommands.runCommand(
													new StringBuilder("cat \"").append(escapeShellArg(externalPath
															.replace("/storage/emulated/", "/mnt/shell/emulated/")))
															.append("\" > \"").append(escapeShellArg(appPath)).append("\"")
															.toString());

											FileUtils.clearTmpDirectory();
										}
									}.start();
								}
							}
						}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										FileUtils.clearTmpDirectory();
										dialog.dismiss();
										return;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										FileUtils.clearTmpDirectory();
									}
								}).show();
	}

	/**
	 * Exports the specified file to the external storage.
	 */
	private void exportFile(final String path) {
		// Check if external storage is available first
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Generate default export name
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);
			// The default name is a timestamp followed by "_" and the last path segment, so
			// shared_prefs/settings.xml becomes "<timestamp>_settings.xml".
			final String defaultName = dateFormat.format(new Date()) + "_" + path.substring(path.lastIndexOf("/") + 1);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.export_to_sd);

			final View view = View.inflate(this, R.layout.dialog_input, null);
			final EditText input = (EditText) view.findViewById(R.id.input);
			input.setText(defaultName);

			dialog.setView(view);
			dialog.setMessage(new StringBuilder(getResources().getString(R.string.export_xml_location_hint))
					.append(" ").append(exportDir).append("/").toString());

			dialog.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same pro rule as import applies here: free users may export only
							// shared_prefs files.
							if (!Prefs.proEnabled && !path.toLowerCase(Locale.US).contains("shared_prefs/")) {
								new ProDialog(ShowFilesActivity.this, true).show();
								return;
							} else {
								new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
									@Override
									public void doWork() {
										showMessage(R.string.spinner_exporting);

										try {
											// Export file
											File exportedFile = new File(exportDir, input.getText().toString());
											// Makes the export folder and any subfolder typed into
											// the name before the shell writes there.
											exportedFile.getParentFile().mkdirs();

											// The toast below is shown whatever the command did,
											// because runCommand's output is not checked. Only a
											// Java exception reaches the error toast.
											ShellCommands.runCommand(
													new StringBuilder("cat \"").append(escapeShellArg(path))
													.append("\" > \"").append(exportDir
															.replace("/storage/emulated/", "/mnt/shell/emulated/"))
															.append("/").append(escapeShellArg(input.getText().toString()))
															.append("\"").toString());

											// Show confirmation toast
											ShowFilesActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(ShowFilesActivity.this,
															R.string.note_file_saved, Toast.LENGTH_SHORT)
															.show();
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
											// Error processing file
											ShowFilesActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(ShowFilesActivity.this,
															R.string.error_unknown, Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									}
								}.start();
							}
						}
					});

			dialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			dialog.show();
		} else {
			// External storage not available
			Toast.makeText(ShowFilesActivity.this, R.string.error_sd_card,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes the specified file.
	 */
	private void confirmDeleteFile(final String path) {
		// Deleting is a pro-only feature, so free users never see the confirmation dialog.
		if (!Prefs.proEnabled) {
			new ProDialog(this, true).show();
			return;
		}

		new AlertDialog.Builder(this).setTitle(R.string.are_you_sure)
				.setMessage(R.string.are_you_sure_delete_file)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new BackgroundTask(ShowFilesActivity.this, R.string.please_wait) {
									@Override
									public void doWork() {
										showMessage(R.string.spinner_deleting_file);
										ShellCommands.runCommand(
												new StringBuilder("rm \"").append(escapeShellArg(path)).append("\"")
														.toString());

										// Reload files
										loadFiles();
									}
								}.start();
							}
						}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										return;
									}
								}).show();
	}


	/**
	 * Opens the file with the specified editor.
	 */
	private void openWithEditor(String path, int choice) {
		Intent intent = null;

		// Create Bundle to pass data
		Bundle bundle = new Bundle();
		bundle.putString("package", getIntent().getExtras().getString("package"));
		bundle.putString("fullPath", path);

		switch (choice) {
		// Text Editor
		case 0:
			intent = new Intent(this, EditFileActivity.class);
			break;
		// XML
		case 1:
			intent = new Intent(this, EditSharedPrefsActivity.class);
			break;
			// DB
		case 2:
			intent = new Intent(this, EditDatabaseActivity.class);
			break;
		}

		intent.putExtras(bundle);
		startActivity(intent);

		// Track successful event
		AdManager.recordEvent(9, "f");
	}

	/**
	 * Escapes the characters that keep a special meaning inside double quotes in the shell.
	 */
	private static String escapeShellArg(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("$", "\\$").replace("`", "\\`");
	}

}
