package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: onAdClosed does nothing unless it is overridden.
 */
public class AdListener {

	public void onAdClosed() {
	}
}
