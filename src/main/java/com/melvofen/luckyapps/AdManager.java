package com.melvofen.luckyapps;

import android.content.Context;

import com.melvofen.luckyapps.general.Prefs;
import com.startapp.android.publish.StartAppAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events and shows a full-screen ad on every n-th one, unless pro mode is on.
 */
public class AdManager {
	private static Context context;
	private static final Map<String, Integer> counts = new HashMap<String, Integer>();

	public static void init(Context context) {
		AdManager.context = context;
	}

	public static void recordEvent(int every, String name) {
		int count = (counts.containsKey(name) ? counts.get(name) : 0) + 1;
		counts.put(name, count);
		if (count % every == 0 && !Prefs.proEnabled && context != null) {
			new StartAppAd(context).showAd();
		}
	}

	public static void recordPing(int every) {
		recordEvent(every, "ping");
	}
}
