// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads.initialization;

/** Told when the ad SDK has started. */
public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
