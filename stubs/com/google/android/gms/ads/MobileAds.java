// Stand-in for the ad service's MobileAds (Google Mobile Ads SDK), which cannot be had here:
// no network, no ads; it only reports that initialisation is complete.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once; the SDK calls back after initialising asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
