/*
 * Tram start screen. It uses the shared activity_main layout and the BaseActivity setup steps,
 * links to the metro and suburban screens, and fills its spinners from the tram line and station
 * arrays.
 */
package com.seldelin.metrorestfree;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivityTram extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setupActionBar(false);
		
		setupNavigation(R.array.action_list_tram, MainActivity.class, MainActivitySuburban.class);	
		
		bindViews();
		
		setupLineSpinners("tram", R.array.linelistTram,  R.array.startStationlistTram1, false);
	}

}
