/*
 * Suburban-rail start screen. It uses the shared activity_main layout and the BaseActivity setup
 * steps, links to the metro and tram screens, and fills its spinners from the suburban line and
 * station arrays.
 */
package com.seldelin.metrorestfree;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivitySuburban extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setupActionBar(false);
		
		setupNavigation(R.array.action_list_sub, MainActivity.class, MainActivityTram.class);	
		
		bindViews();
		
		setupLineSpinners("sub", R.array.linelistSub, R.array.startStationlistSub1, false);
	}
	
}
