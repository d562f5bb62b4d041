/*
 * Lists the saved favourite routes and lets the user open or delete one. onCreate reads every row
 * of the favourite_route table, highest _id first, into three lists that share index positions
 * with the list view: display names, Favorite objects and row ids. Tapping a row opens the metro,
 * tram or suburban screen, or the combo screen when the favorite has a first transfer. A long
 * press asks before deleting that row by id, then restarts this activity so the lists are read
 * again. The database opened in onCreate stays open for that delete.
 */
package com.seldelin.metrorestfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldelin.metrorestfree.database.RouteDatabase;
import com.seldelin.metrorestfree.model.Favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity {
	
	/**
	 * Names shown in the list. It is assigned only when the query returns at least one row, and
	 * its order matches favorites and favoriteIds.
	 */
	ArrayList<String> favoriteNames;
	ListView listView;
	RouteDatabase dbHelper;
	SQLiteDatabase database;
	/**
	 * Filled in the same cursor loop as favoriteIds, so index n in either list is the row shown at
	 * list position n.
	 */
	List<Favorite> favorites = new ArrayList<Favorite>();
	List<Long> favoriteIds = new ArrayList<Long>();
	

	/* Custom methods */
	
	private void populateList(){
		// Binds the adapter and both listeners. onCreate calls this only after the three lists are
		// filled, because the listeners index into them by position.
		listView = findViewById(R.id.list);
		
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				android.R.id.text1, favoriteNames);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is the favorite at the same position, as favorites is in list
				// order, so of two favorites that share a name only the tapped one launches.
				Favorite f = favorites.get(position);
				// A null first transfer marks a single-line route, and its mean picks which screen
				// opens; for example, mean "tram" opens MainActivityTram.
				if(f.getTransfer1() == null){
					if(f.getMean().equals("metro")){
						launchRoute(MainActivity.class, null, f.getLine(), f.getStart(), null, null, f.getFinish(), f.getBar(), f.getLocale());
					} else if(f.getMean().equals("tram")){
						launchRoute(MainActivityTram.class, null, f.getLine(), f.getStart(), null, null, f.getFinish(), f.getBar(), f.getLocale());
					} else if(f.getMean().equals("sub")){
						launchRoute(MainActivitySuburban.class, null, f.getLine(), f.getStart(), null, null, f.getFinish(), f.getBar(), f.getLocale());
					}
				} else {
					String transitMode = null;
					// The mode label is taken by position from trans_combo_full: metro uses 0,
					// tram 1 and sub 2. Any other mean leaves it null.
					String transitModeCombo[] = getResources().getStringArray(R.array.trans_combo_full);
					if(f.getMean().equals("metro")){
						transitMode = transitModeCombo[0];
					} else if(f.getMean().equals("tram")){
						transitMode = transitModeCombo[1];
					} else if(f.getMean().equals("sub")){
						transitMode = transitModeCombo[2];
					}
					launchRoute(MainActivityCombo.class, transitMode, f.getLine(), f.getStart(), f.getTransfer1(), f.getTransfer2(), f.getFinish(), f.getBar(), f.getLocale());
				}
				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FavoritesActivity.this);
						        alertDialogBuilder.setTitle(R.string.fav_alert_msg)
						                .setPositiveButton(R.string.fav_alert_btn , new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                       // The row is picked by its _id, so no other favorite
						                       // goes with it, even one with the same name.
						                       String selection = BaseColumns._ID + " = ?";
						                    		
						                       // The list position is also the index into
						                       // favoriteIds, because both were filled in the same
						                       // cursor loop.
						                       String[] selectionArgs = { String.valueOf(favoriteIds.get(position)) };
						                       
						             
						                    	  // Delete the row
						                       		database.delete("favourite_route", selection, selectionArgs);
						                       
						                       	// The lists are not refreshed in place, so the
						                       	// activity restarts itself and the rebuilt query no
						                       	// longer shows the deleted row.
						                       	Intent reopenFav = new Intent(FavoritesActivity.this, FavoritesActivity.class);

						              			startActivity(reopenFav);
						              			finish();
	
						              			
						                    }
						                })
						                .setNegativeButton(R.string.fav_alert_cancel, new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
						                        // Do Nothing...
						                    }
						                });

						        AlertDialog alertDialog = alertDialogBuilder.create();

						        alertDialog.show();
	                
						
						// Returning true consumes the long press, so the item click listener does
						// not also launch the route.
						return true;
			}
		});
		
	}
	
	
	/* Overriden methods */
	
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_favorites));

		dbHelper = new RouteDatabase(getBaseContext());

		// Kept in a field because the long-press delete dialog also uses this handle.
		database = dbHelper.getReadableDatabase();

		// Define a projection that specifies which columns from the database
		// you will actually use after this query.
		String[] projection = { BaseColumns._ID,
    			"locale",
    			"name",
    			"mean",
    			"line",
    			"start",
    			"transfer_1",
    			"transfer_2",
    			"finish",
    			"bar" };

		// How you want the results sorted in the resulting Cursor
		String sortOrder = BaseColumns._ID + " DESC";

		Cursor c = database.query("favourite_route", projection, null, null, null,
				null, sortOrder);
		
		TextView emptyList = findViewById(R.id.empty_list);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		emptyList.setTypeface(myTypeface);
		
		// moveToFirst is false on an empty table. The empty-list text then stays visible, no
		// adapter is set and the lists stay empty.
		if (c.moveToFirst()) {
			emptyList.setVisibility(View.INVISIBLE);
			
			ArrayList<String> favNames = new ArrayList<String>();
			
	    	while (!c.isAfterLast()) {
	    		// Each cursor row adds one entry to each of the three lists at the same index.
	    		String favName = c.getString(c.getColumnIndex("name"));
		      		
		      	  favNames.add(favName);
		      	  Favorite favorite = new Favorite(
		      			  c.getString(c.getColumnIndex("locale")),
		      			  c.getString(c.getColumnIndex("name")),
		      			  c.getString(c.getColumnIndex("mean")),
		      			  c.getString(c.getColumnIndex("line")),
		      			  c.getString(c.getColumnIndex("start")),
		      			  c.getString(c.getColumnIndex("transfer_1")),
		      			  c.getString(c.getColumnIndex("transfer_2")),
		      			  c.getString(c.getColumnIndex("finish")),
		      			  c.getInt(c.getColumnIndex("bar"))
		      			  );
		      	  favorites.add(favorite);
		      	  favoriteIds.add(c.getLong(c.getColumnIndex(BaseColumns._ID)));
		          c.moveToNext();  
		       }
			
	    	favoriteNames = favNames;
	    	populateList();
		}
		// The cursor is closed only after every value has been copied into the lists.
		c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_fav, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item shows the help dialog. Every other item, including the up arrow enabled in
		// onCreate, closes this screen.
		switch (item.getItemId()) {

		case R.id.action_help:
			showHelp();
			
			break;
		default:
			finish();
			break;
		}

		return true;
	}
	
	
	public void showHelp(){
		// The help dialog's single button has an empty handler, so pressing it only dismisses the
		// dialog.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		//Getting the message
		String message = getResources().getString(R.string.fav_help_msg);
		
		// Setting Dialog Title
		alertDialog.setTitle(R.string.fav_help_title);
		alertDialog
		.setIcon(R.drawable.ic_launcher)
		// Setting Dialog Message
		.setMessage(message);
		
		alertDialog.setNegativeButton(R.string.fav_help_btn, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		
		}
		});
		// Showing Alert Message
		AlertDialog alert = alertDialog.create();
		alert.show();
	}
	
	/**
	 * Logs an analytics event, builds the intent for the chosen screen, compares the saved locale
	 * with the current language and then hands control over. mean is only put into the intent for
	 * combo routes.
	 */
	private void launchRoute(Class<?> cls, String mean, String line, String start, String transfer1, String transfer2, String finish, int bar, String locale){
		
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Favorite_item_clicked");
		bundle.putString("Screen", "Favorites");
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		
		Intent launchRoute = new Intent(this, cls);
		// NEW_TASK together with CLEAR_TASK makes the launched screen replace the whole task, so
		// back does not return here.
		launchRoute.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchRoute.putExtra("line", line);
		launchRoute.putExtra("start", start);
		launchRoute.putExtra("finish", finish);
		launchRoute.putExtra("bar", bar);

		// A non-null transfer1 marks a combo route. Only then are the combo flags, the mean and
		// both transfers added.
		if (transfer1 != null) {
			
			launchRoute.putExtra("isCombo", true);
			launchRoute.putExtra("calledFromFavorites", true);
			launchRoute.putExtra("mean", mean);
			launchRoute.putExtra("transfer1", transfer1);
			launchRoute.putExtra("transfer2", transfer2);
		}
		
		// The favorite's stored language code is compared with the current configuration's
		// language, and switchLanguage is called when they differ.
		if(!locale.equals(getResources().getConfiguration().locale.getLanguage())){
			switchLanguage();
		}
		
		startActivity(launchRoute);
		finish();
	}
	

}
