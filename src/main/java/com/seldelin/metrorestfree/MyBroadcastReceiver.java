/*
 * On each broadcast it takes a full wake lock that turns the screen on, stores it in SharedState
 * so PopupActivity can release it, and opens that popup.
 */
package com.seldelin.metrorestfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "com.seldelin.metrorestfree:metrorestTAG");
		wakeLock.acquire();

		SharedState.wakeLock = wakeLock;
		// Wake the screen and show the alarm popup
		final Intent popup = new Intent(context, PopupActivity.class);
		// A receiver's context is not an activity, so NEW_TASK is required to start the popup from
		// here.
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);

	}

}
