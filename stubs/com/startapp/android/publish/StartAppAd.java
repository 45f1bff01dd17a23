// Stand-in for the StartApp ad SDK, which can't be had here: what would be shown is written to
// android.util.Log.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StartAppAd {
	private final Context context;

	public StartAppAd(Context context) {
		this.context = context;
	}

	public static void showSlider(Activity activity) {
		Log.i("StartApp", "slider shown on " + activity.getClass().getSimpleName());
	}

	public void showAd() {
		Log.i("StartApp", "full-screen ad shown on " + context.getClass().getSimpleName());
	}
}
