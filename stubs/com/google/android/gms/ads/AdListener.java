// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads;

/** Told by AdView how a load ended; both callbacks do nothing unless overridden. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}
}
