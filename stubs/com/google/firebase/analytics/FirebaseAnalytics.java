// Stand-in for the Firebase Analytics service, which no public registry serves: it only writes
// each event to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs; the real one uploads events.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
