// Stand-in for the StartApp ad SDK, which can't be had here: no ad network is reached, loadAd
// hands the listener as many placeholder ads as were asked for.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {
	private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<NativeAdDetails>();

	public StartAppNativeAd(Context context) {
	}

	public void loadAd(NativeAdPreferences preferences, AdEventListener listener) {
		nativeAds.clear();
		int size = preferences.imageSize.pixels;
		for (int i = 1; i <= preferences.adsNumber; i++) {
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.GRAY);
			nativeAds.add(new NativeAdDetails("Sponsored app " + i, bitmap));
		}
		listener.onReceiveAd(this);
	}

	public ArrayList<NativeAdDetails> getNativeAds() {
		return nativeAds;
	}
}
