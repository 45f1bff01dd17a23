/*
 * Lets the user view and edit another app's shared-preferences XML as a searchable list. The load
 * reads the file through a shell `cat` and parses it into a DOM Document. Each named child of the
 * single <map> element becomes a list row tagged with its ResourceEntry. Editing a value,
 * renaming, deleting or adding an entry changes that shared Document on a background task, saves
 * the whole Document to filePath, and updates the adapter on the UI thread only afterwards. The
 * Document, the <map> node and the path are set by the load, and every later action relies on
 * them.
 */
package com.melvofen.luckyapps.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.melvofen.luckyapps.AdManager;
import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.GameListAdapter;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ResourceEntry;
import com.melvofen.luckyapps.ShellCommands;
import com.melvofen.luckyapps.XmlUtils;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.gui.BackgroundTask;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EditSharedPrefsActivity extends SherlockActivity{
	/**
	 * This stays null until the load's UI step creates it, so the search listeners check it first.
	 */
	private GameListAdapter adapter;
	/**
	 * The whole parsed file. Every change is made to this tree, and the tree is saved in full.
	 */
	private Document document;
	private String filePath;
	/**
	 * Kept so that the search key in onKeyUp can open the search item.
	 */
	private Menu menu;
	/**
	 * The <map> element. New entries are appended to it and deleted entries are removed from it.
	 */
	private Node prefsRoot;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.killBackgroundProcesses(getIntent().getExtras().getString("package"));
		new BackgroundTask(this, R.string.please_wait) {
			public void doWork() {
				showMessage(R.string.spinner_retrieving_content);
				// Set on the background thread; the UI step and all later save actions read it.
				filePath = getIntent().getExtras().getString("fullPath");

				String xml = "";
				// single-quoted so the shell takes the path literally
				List<String> result = ShellCommands.runCommand("cat '" + String.valueOf(filePath).replace("'", "'\\''") + "'");
				for (String s : result) {
					// Lines are joined with newlines, so line breaks inside text values are kept.
					xml += s + "\n";
				}

				final List<AppItem> items = new ArrayList<AppItem>();

				try {
					// A parse failure goes to the catch below. The toast is shown there, and the
					// screen is still built with whatever rows were collected.
					document = XmlUtils.parseXml(xml.trim());
					NodeList nodeList = document.getElementsByTagName("map");
					// A file without exactly one <map> element is rejected.
					if ((nodeList == null) || (nodeList.getLength() != 1)) {
						// Returning here skips the UI step, so no layout is set for this file.
						showToast(R.string.error_no_valid_pref_file, Toast.LENGTH_SHORT);
						return;
					}
					prefsRoot = nodeList.item(0);
					// The count includes every child node, including whitespace text nodes. So
					// "<map/>" gives 0 and shows the empty note, but a map holding only whitespace
					// does not.
					int count = prefsRoot.getChildNodes().getLength();
					if (count < 1) {
						showToast(R.string.note_empty_pref_file, Toast.LENGTH_SHORT);
					}
					for (int i = 0; i < count; i++) {
						Node node = prefsRoot.getChildNodes().item(i);
						// Text nodes have null attributes, and elements without a "name" attribute
						// are also skipped, so only named elements become rows.
						if ((node != null) && (node.getAttributes() != null) && (node.getAttributes().getNamedItem("name") != null)) {
							ResourceEntry resEntry = new ResourceEntry(node);
							// The row title is "[type] name". If ResourceEntry gives the type int
							// and the name level, the row reads "[int] level". The entry is kept
							// as the row's tag for later edits.
							items.add(new AppItem(null, "[" + resEntry.getType() + "] " + resEntry.getName(), resEntry.getValue(), resEntry));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setContentView(R.layout.activity_edit_prefs);
						if (!Prefs.proEnabled) {
							StartAppAd.showSlider(EditSharedPrefsActivity.this);
						}
						getSupportActionBar().setSubtitle(filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length()));
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						
						
						ListView listView = (ListView) findViewById(R.id.customList);
						// The adapter is created here on the UI thread. The search filter and all
						// edit actions use it from then on.
						adapter = new GameListAdapter(EditSharedPrefsActivity.this, R.layout.small_list_row, items);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
								final ResourceEntry entry = (ResourceEntry) adapter.getItem(position).getTag();
								AlertDialog.Builder builder = new AlertDialog.Builder(EditSharedPrefsActivity.this);
								builder.setTitle(adapter.getItem(position).getTitle());
								View dialogView = View.inflate(EditSharedPrefsActivity.this, R.layout.dialog_input, null);
								final EditText input = (EditText) dialogView.findViewById(R.id.input);
								builder.setView(dialogView);
								input.setText(entry.getValue());

								builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										new BackgroundTask(EditSharedPrefsActivity.this, R.string.please_wait) {
											@Override
											public void onStart() {
												AdManager.recordPing(3);
											}

											public void doWork() {
												showMessage(R.string.spinner_saving);
												// The row text and the DOM entry both take the new
												// value before saving. If the save fails, the toast
												// appears but both keep the new value, and the list
												// is refreshed in either case.
												adapter.getItem(position).setDescription(input.getText().toString());
												entry.setValue(input.getText().toString());
												if (!XmlUtils.saveXml(document, filePath)) {
													showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
												}
												runOnUiThread(new Runnable() {
													public void run() {
														adapter.notifyDataSetChanged();
													}
												});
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
						});
						// Long-pressing a row opens the rename and delete menu that is built
						// below.
						registerForContextMenu(listView);
					}
				});
			}
		}.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The string resource ids double as item ids, so onContextItemSelected can switch on them.
		if (v.getId() == R.id.customList) {
			menu.add(0, R.string.edit_name, 0, R.string.edit_name);
			menu.add(0, R.string.delete, 1, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ResourceEntry entry = (ResourceEntry) adapter.getItem(info.position).getTag();
		switch (item.getItemId()) {
			case R.string.edit_name: {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditSharedPrefsActivity.this);
				builder.setTitle(adapter.getItem(info.position).getTitle());
				View dialogView = View.inflate(EditSharedPrefsActivity.this, R.layout.dialog_input, null);
				final EditText input = (EditText) dialogView.findViewById(R.id.input);
				builder.setView(dialogView);
				input.setText(entry.getName());

				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new BackgroundTask(EditSharedPrefsActivity.this, R.string.please_wait) {
							@Override
							public void onStart() {
								AdManager.recordPing(3);
							}

							public void doWork() {
								showMessage(R.string.spinner_saving);
								entry.setName(input.getText().toString());
								if (!XmlUtils.saveXml(document, filePath)) {
									showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											// The title is rebuilt the same way as at load time.
											// If the type is null, only the name is shown.
											adapter.getItem(info.position).setTitle(
													(entry.getType() != null ? ("[" + entry.getType() + "] ") : "")
															+ entry.getName());
											adapter.notifyDataSetChanged();
										}
									});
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
				break;
			}

			case R.string.delete: {
				new BackgroundTask(this, R.string.please_wait) {
					@Override
					public void onStart() {
						AdManager.recordPing(3);
					}

					public void doWork() {
						showMessage(R.string.spinner_saving);
						// The node is taken out of the DOM before saving. The row is removed from
						// the list only if the save succeeds.
						prefsRoot.removeChild(entry.getNode());
						if (!XmlUtils.saveXml(document, filePath)) {
							showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									adapter.remove(adapter.getItem(info.position));
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}.start();
			}
		}
		// Any context item counts as handled.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				// This opens the search action only once the options menu has been built and holds
				// the search item.
				if ((menu != null) && (menu.findItem(R.id.menu_search) != null)) {
					menu.performIdentifierAction(R.id.menu_search, 0);
					break;
				}
				// without a search item, falls through to back
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				break;
			default:
				// Keys other than search and back go to the default handling.
				return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_edit_prefs, menu);
		this.menu = menu;

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// Without an action view there is no listener, and the search item does nothing here.
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// The filter is skipped while the load is still running and there is no
					// adapter yet.
					if (adapter != null) {
						adapter.getFilter().filter(newText);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (adapter != null) {
						adapter.getFilter().filter(query);
					}
					return true;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add:
				AlertDialog.Builder builder = new AlertDialog.Builder(EditSharedPrefsActivity.this);
				builder.setTitle(R.string.add_pref);
				final View dialogView = View.inflate(EditSharedPrefsActivity.this, R.layout.dialog_add_preference, null);
				builder.setView(dialogView);

				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new BackgroundTask(EditSharedPrefsActivity.this, R.string.please_wait) {
							@Override
							public void onStart() {
								AdManager.recordPing(3);
							}

							public void doWork() {
								showMessage(R.string.spinner_saving);
								// The chosen spinner text is used directly as the element tag.
								String type = ((Spinner)dialogView.findViewById(R.id.prefType)).getSelectedItem().toString();
								String name = ((EditText)dialogView.findViewById(R.id.prefName)).getText().toString();
								String value = ((EditText)dialogView.findViewById(R.id.prefValue)).getText().toString();
								Element node = document.createElement(type);
								node.setAttribute("name", name);
								// Only "string" stores the value as text content; every other type
								// stores it as an attribute. For example, int, a and 5 give <int
								// name="a" value="5"/>, while string, a and 5 give <string
								// name="a">5</string>.
								if (!type.equals("string")) {
									node.setAttribute("value", value);
								} else {
									node.setTextContent(value);
								}
								// The node joins the Document before saving, but the row is added
								// only after a successful save.
								prefsRoot.appendChild(node);
								if (!XmlUtils.saveXml(document, filePath)) {
									showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
								} else {
									// The entry is built from the new node, so the row uses the
									// same "[type] name" format as loaded rows.
									final ResourceEntry entry = new ResourceEntry(node);
									runOnUiThread(new Runnable() {
										public void run() {
											adapter.add(new AppItem(null, "[" + entry.getType() + "] "
													+ entry.getName(), entry.getValue(), entry));
											adapter.notifyDataSetChanged();
										}
									});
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
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
