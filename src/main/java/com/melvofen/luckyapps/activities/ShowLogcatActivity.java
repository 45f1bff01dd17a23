/*
 * Sets the action bar subtitle to the logcat label, joined by ": " with the "appName" intent
 * extra, and shows home as up.
 */
package com.melvofen.luckyapps.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.melvofen.luckyapps.R;

public class ShowLogcatActivity extends SherlockActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setSubtitle(getString(R.string.logcat) + ": " + getIntent().getExtras().getString("appName"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
