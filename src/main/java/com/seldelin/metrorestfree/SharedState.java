/*
 * Static fields shared between components: the alarm wake lock and a route list.
 */
package com.seldelin.metrorestfree;

import android.os.PowerManager;

import com.seldelin.metrorestfree.model.Route;

import java.util.List;

public class SharedState {
    public static PowerManager.WakeLock wakeLock;
	public static List<Route> routes;
}
