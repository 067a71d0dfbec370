// Stand-in for the ad service's OnInitializationCompleteListener (Google Mobile Ads SDK), which
// cannot be had here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
