// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Ad SDK start-up; with no ad service there is nothing to start. */
public class MobileAds {
	/**
	 * Never calls the listener in this stub, unlike the real SDK.
	 */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
	}
}
