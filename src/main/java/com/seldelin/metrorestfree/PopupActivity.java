/*
 * Shows the alarm when it goes off. It logs an analytics event, loops an alarm sound and a
 * repeating vibration, and holds a dialog that cannot be cancelled. Pressing OK stops the sound
 * and vibration, releases the wake lock the receiver stored in SharedState, stops CountdownService
 * and closes this activity.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PopupActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Alarm_went_off");
        bundle.putString("Screen", "Popup");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

		final Intent serviceIntent = new Intent(PopupActivity.this, CountdownService.class);
	
		//start alarm sound and vibration
		final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.alarm);
        mp.start();
       
       
        // Looping is turned on right after start, so the sound repeats until the OK handler stops
        // it.
        mp.setLooping(true);
        
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern is a 0 ms delay, 500 ms on and 500 ms off. A repeat index of 0 loops it
        // until cancel is called.
        long[] pattern ={0, 500, 500};
		vibrator.vibrate(pattern, 0);
 
        
        
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		// Neither the back key nor, after the setCanceledOnTouchOutside call below, an outside
		// touch closes the dialog, so only OK ends the alarm.
		alertDialog.setCancelable(false);
		// Setting Dialog Title
		alertDialog.setTitle(R.string.popupDoneTitle);
		alertDialog
		.setIcon(R.drawable.ic_launcher)
		;
		alertDialog.setPositiveButton(R.string.popupDoneOk, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		vibrator.cancel();
				mp.stop();
				mp.release();
				
				PowerManager.WakeLock wakeLock = SharedState.wakeLock;
				// The field is cleared after release, so a later OK press finds null and does not
				// release the same lock again.
				if (wakeLock != null) {
				    wakeLock.release();
				    SharedState.wakeLock = null;
				}
				stopService(serviceIntent);
				PopupActivity.this.finish();
        	}
        });
		
		// Showing Alert Message
		final AlertDialog doneDialog = alertDialog.create();
		doneDialog.show();
		doneDialog.setCanceledOnTouchOutside(false);
    }
}
