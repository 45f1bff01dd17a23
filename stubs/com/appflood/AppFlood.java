// Stand-in for the AppFlood ad SDK, which can't be had here: it only logs that it was set up.
package com.appflood;

import android.content.Context;
import android.util.Log;

public class AppFlood {
	public static void initialize(Context context, String appKey, String secretKey, int adTypes,
			int backgroundColor, int borderColor, int textColor) {
		Log.i("AppFlood", "initialised, ad types " + adTypes);
	}
}
