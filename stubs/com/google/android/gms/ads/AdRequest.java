// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads;

/** An ad request; it carries nothing. */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
