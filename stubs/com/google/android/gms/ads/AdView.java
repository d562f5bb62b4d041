// Stand-in for the mobile ad service's banner, which no public registry serves: an empty view
// that the layouts hold; loading an ad shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Logs instead of fetching an ad.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad in this build");
    }
}
