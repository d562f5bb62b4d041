// Stand-in for the mobile ad service's request, which no public registry serves.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        /**
         * Always an empty request here.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
