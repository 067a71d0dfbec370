// Stand-in for the ad service's banner view (Google Mobile Ads SDK), which cannot be had here:
// no network, no ads; a loaded banner shows a plain placeholder word.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest adRequest) {
        // Sets the text at once; the SDK loads ads over the network asynchronously.
        setText("Ad");
    }
}
