/*
 * Shows one file of another app as text and lets the user edit and save it. On each resume it
 * stops the package named in the "package" extra, reads the file in the "fullPath" extra through a
 * shell `cat` on a background task, and then builds the screen on the UI thread. The screen has a
 * read-only view and an editor, and the Edit and Cancel buttons switch between them. Save writes
 * the editor text back through FileUtils. Users without pro may only save paths that contain
 * "/shared_prefs/"; for any other path they get the pro dialog.
 */
package com.melvofen.luckyapps.activities;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melvofen.luckyapps.AdManager;
import com.melvofen.luckyapps.FileUtils;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ShellCommands;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.dialogs.ProDialog;
import com.melvofen.luckyapps.general.gui.BackgroundTask;
import com.startapp.android.publish.StartAppAd;

import java.util.List;
import java.util.Locale;

public class EditFileActivity extends SherlockActivity {

	/**
	 * Written by the background load and read by the UI step that follows it. A cancel sets it to
	 * null.
	 */
	private String content = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// This runs on every resume, before the file is read. It needs intent extras that carry
		// "package".
		am.killBackgroundProcesses(getIntent().getExtras().getString("package"));
		new BackgroundTask(this, R.string.please_wait) {
			@Override
			public void onCancelled() {
				content = null;
				// Both views exist only after the load has reached its UI step and set the layout.
				// Before that, findViewById returns null, so the clearing is skipped.
				if ((findViewById(R.id.xmlContent) != null) && (findViewById(R.id.editSrc) != null)) {
					((TextView) findViewById(R.id.xmlContent)).setText("");
					((EditText) findViewById(R.id.editSrc)).setText("");
				}
				System.gc();
				finish();
			}

			@Override
			public void doWork() {
				showMessage(R.string.spinner_retrieving_content);
				final String fullPath = getIntent().getExtras().getString("fullPath");
				// single-quoted so the shell takes the path literally
				List<String> result = ShellCommands.runCommand("cat '" + String.valueOf(fullPath).replace("'", "'\\''") + "'");
				// Each load starts afresh, so a resumed screen does not show the text twice, and a
				// cancel that sets content to null meanwhile does not break the load.
				String text = "";
				// Each line gets a newline, and trim then drops the last one and any edge
				// whitespace. For example, ["a","b"] becomes "a\nb\n" and then "a\nb".
				for (String s : result) {
					text += (s + "\n");
				}
				content = text.trim();
				runOnUiThread(new Runnable() {
					public void run() {
						// The layout is set again on each resume, so all listeners below are bound
						// to the new views.
						setContentView(R.layout.activity_view_xml_file);
						((TextView) findViewById(R.id.xmlContent)).setText(content);
						((EditText) findViewById(R.id.editSrc)).setText(content);
						if (!Prefs.proEnabled) {
							StartAppAd.showSlider(EditFileActivity.this);
						}
						// The subtitle is the text after the last '/'. "/x/shared_prefs/p.xml"
						// gives "p.xml", and a path with no '/' gives lastIndexOf -1, so the whole
						// path is shown.
						getSupportActionBar().setSubtitle(
								fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length()));
						getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.editSrc).setVisibility(View.VISIBLE);
								findViewById(R.id.editBtnContainer).setVisibility(View.VISIBLE);
								findViewById(R.id.xmlContentScrollView).setVisibility(View.GONE);
								findViewById(R.id.btnEdit).setVisibility(View.GONE);
							}
						});
						findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.editSrc).setVisibility(View.GONE);
								findViewById(R.id.editBtnContainer).setVisibility(View.GONE);
								findViewById(R.id.xmlContentScrollView).setVisibility(View.VISIBLE);
								findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
							}
						});
						findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The check ignores case, so ".../Shared_Prefs/a.xml" also passes
								// for a user without pro.
								if (!Prefs.proEnabled && !fullPath.toLowerCase(Locale.US).contains("/shared_prefs/")) {
									new ProDialog(EditFileActivity.this, true).show();
								} else {
									new BackgroundTask(EditFileActivity.this, R.string.please_wait) {
										@Override
										public void onStart() {
											AdManager.recordPing(3);
										}
										public void doWork() {
											// If the write fails, a toast is shown and the
											// read-only view keeps the old text.
											if (!FileUtils.writeLinesToFile(
													((EditText) findViewById(R.id.editSrc)).getText().toString(),
													fullPath)) {
												showToast(R.string.error_unknown, Toast.LENGTH_SHORT);
											} else {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														((TextView) findViewById(R.id.xmlContent))
																.setText(((EditText) findViewById(R.id.editSrc))
																		.getText().toString());
														// This reuses the Cancel handler to go back to view
														// mode once the saved text has been copied into the
														// read-only view.
														findViewById(R.id.btnCancel).performClick();
													}
												});
											}
										}
									}.start();
								}
							}
						});
					}
				});
			}
		}.start();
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
