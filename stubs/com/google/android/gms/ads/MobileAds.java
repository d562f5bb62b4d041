// Stand-in for the mobile ad service, which no public registry serves: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    /**
     * Only logs the id.
     */
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialized for " + appId);
    }
}
