// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads;

/** The failure AdView reports for every load: no ad service. */
public class LoadAdError {
	LoadAdError() {
	}
}
