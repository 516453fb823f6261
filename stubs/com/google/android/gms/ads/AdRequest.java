package com.google.android.gms.ads;

/**
 * Stand-in for an ad request of the ad service: it carries nothing, as no ad is fetched.
 */
public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
