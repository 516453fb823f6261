package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's entry point: no ad service is rebuilt here, so initializing
 * it has nothing to do and reaches no network.
 */
public class MobileAds {

	/**
	 * Empty here; the real call starts the ad SDK.
	 */
	public static void initialize(Context context, String applicationCode) {
	}
}
