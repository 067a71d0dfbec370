// Stand-in for the ad service's InitializationStatus (Google Mobile Ads SDK), which cannot be
// had here: it carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * Declares no methods in this stub, unlike the SDK's interface, which provides
 * getAdapterStatusMap().
 */
public interface InitializationStatus {
}
