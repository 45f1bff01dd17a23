// Stand-in for the StartApp ad SDK, which can't be had here: no ad network is reached.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {
	public enum NativeAdBitmapSize {
		SIZE72X72(72);

		final int pixels;

		NativeAdBitmapSize(int pixels) {
			this.pixels = pixels;
		}
	}

	int adsNumber = 1;
	NativeAdBitmapSize imageSize = NativeAdBitmapSize.SIZE72X72;

	public NativeAdPreferences setAdsNumber(int adsNumber) {
		this.adsNumber = adsNumber;
		return this;
	}

	public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
		return this;
	}

	public NativeAdPreferences setImageSize(NativeAdBitmapSize imageSize) {
		this.imageSize = imageSize;
		return this;
	}
}
