package com.seldelin.metrorestfree;

import android.app.Application;

/**
 * The application. The free and the paid edition share this code; which one runs is told by the
 * package it is installed under.
 */
public class MetroRestApplication extends Application {

	public boolean isPaid() {
		// Only this exact package name counts as paid; any other, the free one included, does not.
		return getPackageName().equals("com.seldelin.metrorestpaid");
	}
}
