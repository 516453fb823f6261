package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's full-screen ad. Nothing is fetched or drawn: loadAd makes the ad
 * ready at once, and show uses it up, logs that it stands for the ad, and then, standing for a
 * person who closes the ad, calls the listener's onAdClosed.
 */
public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Ready at once in this stub, unlike the real ad, which loads over the network first.
	 */
	public void loadAd(AdRequest adRequest) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		Log.i("InterstitialAd", "Interstitial " + adUnitId + " shown");
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
