package com.seldelin.metrorestfree.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the saved favorite routes. AUTOINCREMENT keeps _id growing with each insert, so sorting on
 * it lists the newest first.
 */
public class RouteDatabase extends SQLiteOpenHelper {

	public RouteDatabase(Context context) {
		// Schema version 1. onUpgrade is empty, so raising this number leaves the existing table
		// untouched.
		super(context, "metrorest.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must match the ContentValues keys written by doAddFavorite. bar holds the
		// seek bar's progress.
		db.execSQL("CREATE TABLE favourite_route (_id INTEGER PRIMARY KEY AUTOINCREMENT, locale TEXT, "
				+ "name TEXT, mean TEXT, line TEXT, start TEXT, transfer_1 TEXT, transfer_2 TEXT, "
				+ "finish TEXT, bar INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
