// Stand-in for the ad SDK: there is no ad service here, so every load fails.
package com.google.android.gms.ads.initialization;

/** The ad SDK's start-up state; it carries nothing. */
public interface InitializationStatus {
}
