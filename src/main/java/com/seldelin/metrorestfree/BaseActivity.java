package com.seldelin.metrorestfree;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldelin.metrorestfree.database.RouteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The route screens' common part: the action bar and its list of screens, the line, station and
 * warning pickers of a single-line route, its ride time from the station time files, the menu
 * actions and saving a favorite. MainActivityCombo builds its own pickers on top of it.
 */
public class BaseActivity extends AppCompatActivity {

    FirebaseAnalytics firebaseAnalytics;
    String metroLine1, metroLine2, metroLine3;
    String tramLine1, tramLine2, tramLine3;
    String subwayLine1, subwayLine2, subwayLine3, subwayLine4;
    Spinner lineSpinner, startStationSpinner, finishStationSpinner, transportSpinner;
    Spinner transferStation1Spinner, transferStation2Spinner;
    SeekBar seekBar;
    TextView seekBarValue;
    /**
     * These hold the latest updateTravelTime results, which sendMessage passes on.
     */
    ArrayList<String> segmentStations, segmentTimes;
    int lastTime;
    /**
     * 0 metro, 1 tram, 2 suburban. updateTravelTime picks its file from this, so it must be set
     * before each call.
     */
    int lineType;
    int stopCount = 0;
    boolean forward = true;
    // "metro", "tram" or "sub": picks the station time file and is stored with a favorite
    String mean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language chosen in the menu (or with a favorite) lasts across starts.
        String language = getSharedPreferences("CommonPrefs", MODE_PRIVATE).getString("Language", null);
        // A null value means no language has been stored yet, so the device language stays. The
        // update is skipped when the current locale already has that language.
        if (language != null && !language.equals(getResources().getConfiguration().locale.getLanguage())) {
            Configuration conf = getResources().getConfiguration();
            conf.locale = new Locale(language);
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
        String[] metroLines = getResources().getStringArray(R.array.linelist);
        String[] tramLines = getResources().getStringArray(R.array.linelistTram);
        String[] subwayLines = getResources().getStringArray(R.array.linelistSub);
        // The line arrays must hold at least three metro, three tram and four suburban entries, or
        // these reads throw.
        metroLine1 = metroLines[0];
        metroLine2 = metroLines[1];
        metroLine3 = metroLines[2];
        tramLine1 = tramLines[0];
        tramLine2 = tramLines[1];
        tramLine3 = tramLines[2];
        subwayLine1 = subwayLines[0];
        subwayLine2 = subwayLines[1];
        subwayLine3 = subwayLines[2];
        subwayLine4 = subwayLines[3];
    }

    /** The launcher screen shows the app's icon in the action bar; the other screens do not. */
    public void setupActionBar(boolean showHome) {
        getSupportActionBar().setDisplayShowHomeEnabled(showHome);
    }

    /**
     * Puts the list of screens in the action bar in place of the title. The list's first entry is
     * this screen; the second and third open the two classes given.
     */
    public void setupNavigation(int listId, final Class<?> second, final Class<?> third) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                listId, android.R.layout.simple_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long id) {
                // Entry 0 is this screen itself, so picking it leaves the screen as it is.
                if (position == 0) return false;
                startActivity(new Intent(BaseActivity.this, position == 1 ? second : third));
                // Finishing swaps screens instead of stacking them, so Back does not return to
                // this one.
                finish();
                return true;
            }
        });
    }

    public void bindViews() {
        lineSpinner = findViewById(R.id.SpinnerLine);
        startStationSpinner = findViewById(R.id.SpinnerStartStation);
        finishStationSpinner = findViewById(R.id.SpinnerFinishStation);
        seekBar = findViewById(R.id.seekbar);
        seekBarValue = findViewById(R.id.textview);
    }

    /**
     * Fills the line spinner from lineListId and, for each line picked, the start and finish
     * spinners. The line whose stations are stationListId is picked first, or the last line when
     * openLastLine is set (it has just been unlocked), or the line of the favorite that started
     * this screen, with its stations and warning.
     */
    public void setupLineSpinners(String mean, int lineListId, int stationListId, boolean openLastLine) {
        this.mean = mean;
        // Any mean other than "metro" or "tram" is treated as suburban.
        lineType = mean.equals("metro") ? 0 : (mean.equals("tram") ? 1 : 2);
        final int[] stationLists;
        if (lineType == 0) {
            stationLists = new int[]{R.array.startStationlistGreen, R.array.startStationlistRed,
                    R.array.startStationlistBlue, R.array.startStationlistOrange};
        } else if (lineType == 1) {
            stationLists = new int[]{R.array.startStationlistTram1, R.array.startStationlistTram2,
                    R.array.startStationlistTram3};
        } else {
            stationLists = new int[]{R.array.startStationlistSub1, R.array.startStationlistSub2,
                    R.array.startStationlistSub3, R.array.startStationlistSub4};
        }
        ArrayAdapter<CharSequence> lineAdapter = ArrayAdapter.createFromResource(this, lineListId,
                R.layout.sp_layout_center);
        lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineSpinner.setAdapter(lineAdapter);
        int position = 0;
        while (stationLists[position] != stationListId) position++;
        if (openLastLine) position = lineAdapter.getCount() - 1;
        // A favorite's line overrides both earlier choices. getPosition gives -1 when the stored
        // name is not in the list.
        if (getIntent().hasExtra("line")) position = lineAdapter.getPosition(getIntent().getStringExtra("line"));
        lineSpinner.setSelection(position);
        lineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes stationLists, so the entries of lineListId must come in the same
                // order. This also runs for the spinner's initial selection, which fills the
                // station spinners for the starting line.
                loadStartStations(stationLists[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Without a favorite the warning starts at 0.
        seekBar.setProgress(getIntent().getIntExtra("bar", 0));
        seekBarValue.setText(Integer.toString(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                seekBarValue.setText(Integer.toString(progressValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Fills the start and finish spinners with a line's stations, first to last by default. */
    public void loadStartStations(int arrayId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, R.layout.sp_layout_center);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startStationSpinner.setAdapter(adapter);
        // Both spinners share one adapter, so they always list the same stations.
        finishStationSpinner.setAdapter(adapter);
        // A missing extra, or a name not on this line, gives -1. Start then falls back to the
        // first station and finish to the last.
        int start = adapter.getPosition(getIntent().getStringExtra("start"));
        int finish = adapter.getPosition(getIntent().getStringExtra("finish"));
        startStationSpinner.setSelection(Math.max(start, 0));
        finishStationSpinner.setSelection(finish >= 0 ? finish : adapter.getCount() - 1);
    }

    /** Works out the picked route from the mean's station time file; returns the ride minutes. */
    private int updateRoute() {
        // The spinner positions act as the offsets. Their order decides direction and stop count,
        // so each station array must list its stations in the time file's row order.
        return updateTravelTime(lineSpinner.getSelectedItem().toString(),
                startStationSpinner.getSelectedItem().toString(), finishStationSpinner.getSelectedItem().toString(),
                startStationSpinner.getSelectedItemPosition(), finishStationSpinner.getSelectedItemPosition());
    }

    /** Go: opens the countdown screen for the picked route. */
    public void sendMessage(View view) {
        // updateRoute must run first. It fills segmentStations, segmentTimes, lastTime, stopCount
        // and forward, which the extras below carry.
        int minutes = updateRoute();
        Intent intent = new Intent(this, DisplayInfoActivity.class);
        intent.putExtra("myStart", startStationSpinner.getSelectedItem().toString());
        intent.putExtra("myFinish", finishStationSpinner.getSelectedItem().toString());
        intent.putExtra("lineColor", lineSpinner.getSelectedItem().toString());
        intent.putExtra("befTime", seekBar.getProgress());
        intent.putExtra("restStations", segmentStations);
        intent.putExtra("restStationsTime", segmentTimes);
        intent.putExtra("startDur", lastTime);
        intent.putExtra("noOfStations", stopCount);
        intent.putExtra("oneWay", forward);
        intent.putExtra("ftime", minutes);
        startActivity(intent);
    }

    public void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** True when the service runs in the foreground, as the countdown's does. */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. A match counts only if it also runs in
        // the foreground.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /** Makes sure the private files directory that holds the station time files exists. */
    public void prepareStorage() {
        getFilesDir().mkdirs();
    }

    /** Called after each pass that writes a station time file's rows. */
    public void afterStationTimesWritten() {
        Log.d("MetroRest", "station times written");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Only the combo screen has a transport spinner, so each screen offers the switch to the
        // other.
        boolean combo = transportSpinner != null;
        menu.findItem(R.id.action_single).setVisible(combo);
        menu.findItem(R.id.action_combo).setVisible(!combo);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_combo) {
            startActivity(new Intent(this, MainActivityCombo.class));
            // Finishing keeps a single route screen on the stack, while favorites open on top of
            // it.
            finish();
        } else if (item.getItemId() == R.id.action_fav) {
            startActivity(new Intent(this, FavoritesActivity.class));
        }
        return true;
    }

    /**
     * Saves the picked route as a favorite. A combo route (the screen with a transport spinner)
     * keeps its transport's mean and its transfers as their spinners show them.
     */
    public void doAddFavorite(MenuItem item) {
        ContentValues values = new ContentValues();
        // For example, start A, first transfer T, second transfer at position 0 and finish F give
        // the name "A -> T -> F".
        String name = startStationSpinner.getSelectedItem() + " -> ";
        values.put("mean", mean);
        if (transportSpinner != null) {
            // Transport positions 0, 1 and 2 must be metro, tram and suburban, as in this array.
            // This replaces the mean put above.
            values.put("mean", new String[]{"metro", "tram", "sub"}[transportSpinner.getSelectedItemPosition()]);
            values.put("transfer_1", transferStation1Spinner.getSelectedItem().toString());
            values.put("transfer_2", transferStation2Spinner.getSelectedItem().toString());
            name += transferStation1Spinner.getSelectedItem() + " -> ";
            // Position 0 keeps the second transfer out of the name only; transfer_2 is stored
            // either way.
            if (transferStation2Spinner.getSelectedItemPosition() > 0) {
                name += transferStation2Spinner.getSelectedItem() + " -> ";
            }
        }
        // Line and station names are stored as displayed in this language. The spinners find them
        // again only when shown in the same language, so the language is saved with the favorite.
        values.put("locale", getResources().getConfiguration().locale.getLanguage());
        values.put("name", name + finishStationSpinner.getSelectedItem());
        values.put("line", lineSpinner.getSelectedItem().toString());
        values.put("start", startStationSpinner.getSelectedItem().toString());
        values.put("finish", finishStationSpinner.getSelectedItem().toString());
        values.put("bar", seekBar.getProgress());
        // A helper is opened and closed for each save.
        RouteDatabase database = new RouteDatabase(this);
        database.getWritableDatabase().insert("favourite_route", null, values);
        database.close();
        showMessage(getString(R.string.fav_added));
    }

    public void doBuy(MenuItem item) {
        try {
            // Opens the paid edition's store page. On a device with no app for store links,
            // nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.seldelin.metrorestpaid")));
        } catch (ActivityNotFoundException e) {
            // No app on the device opens store links
        }
    }

    public void doGuide(MenuItem item) {
        AlertDialog.Builder guideDialogBuilder = new AlertDialog.Builder(this);
        // Get the guideline text
        String guideMessage = getResources().getString(R.string.guide);
        // Get the title and display the guideline text
        guideDialogBuilder.setTitle(R.string.opt_guide)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(guideMessage)
                .setNegativeButton(R.string.upright_menu_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog guideAlert = guideDialogBuilder.create();
        guideAlert.show();
    }

    public void doInfo(MenuItem item) {
        // On the third visit of the info screen, set the REACH2022 flag and restart the main screen
        boolean logoOn = (getSharedPreferences("REACH2022", MODE_PRIVATE)).getBoolean("reach2022", false);
        if (logoOn == false) {
            int timesVisitedInfo = (getSharedPreferences("TIMESVISITEDINFO", MODE_PRIVATE)).getInt("timesVisitedInfo", 0);
            // The first two visits raise the count from 0 to 1 and then to 2. The third visit sees
            // 2, sets the flag and restarts the main screen without showing the dialog. Once the
            // flag is set, the count is no longer read.
            if (timesVisitedInfo == 2) {
                Intent intent = new Intent(this, MainActivity.class);
                (getSharedPreferences("REACH2022", MODE_PRIVATE)).edit().putBoolean("reach2022", true).commit();
                startActivity(intent);
                finish();
                return;
            } else {
                (getSharedPreferences("TIMESVISITEDINFO", MODE_PRIVATE)).edit().putInt("timesVisitedInfo", timesVisitedInfo + 1).commit();
            }
        }

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
        // Get the info text
        String infoMessage = getResources().getString(R.string.info);
        SpannableString infoString = new SpannableString(infoMessage);
        // Only e-mail addresses in the info text become links.
        Linkify.addLinks(infoString, Linkify.EMAIL_ADDRESSES);
        // Get the title and display the info text
        infoDialogBuilder.setTitle(R.string.opt_info)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(infoString)
                .setNegativeButton(R.string.upright_menu_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog infoAlert = infoDialogBuilder.create();
        infoAlert.show();
        // Make the textview clickable. Must be called after show()

        ((TextView) infoAlert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void doLanguage(MenuItem item) {
        CharSequence msg = getResources().getString(R.string.opt_language);
        // Display a message about the language change
        showMessage(msg);
        // switchLanguage stores the new language too
        switchLanguage();
        // Refresh by calling the main activity with new locale
        Intent refresh = new Intent(this, MainActivity.class);
        // A fresh main screen loads its resources in the new locale. finish drops this screen,
        // which still shows the old one.
        startActivity(refresh);
        finish();
    }

    public void doRate(MenuItem item) {
        try {
            // The rate link points at whichever edition is running.
            if (isPaidVersion()) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.seldelin.metrorestpaid")));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.seldelin.metrorestfree")));
            }
        } catch (ActivityNotFoundException e) {
            // No app on the device opens store links
        }
    }

    protected String switchLanguage() {
        String lang;
        // Toggles between English and Greek by comparing the display language name with "English".
        // Any other current language switches to English.
        if (getResources().getConfiguration().locale.
                getDisplayLanguage().equals("English")) {
            lang = "el";
        } else {
            lang = "en";
        }

        // Set new locale
        Locale locale = new Locale(lang);
        Resources rs = getResources();
        DisplayMetrics dm = rs.getDisplayMetrics();
        Configuration conf = rs.getConfiguration();
        conf.locale = locale;
        rs.updateConfiguration(conf, dm);
        // Stored, so that the screens started next keep this language
        getSharedPreferences("CommonPrefs", MODE_PRIVATE).edit().putString("Language", lang).commit();

        return lang;
    }

    public boolean isPaidVersion() {
        // Check if the version is paid or not
        MetroRestApplication metroRestApplication = (MetroRestApplication) getApplication();
        // The cast holds only when MetroRestApplication is the app's Application class.
        return metroRestApplication.isPaid();
    }

    /* Reads the timetable file of the current transport type and returns the travel time between two
       stations of a line; also records the intermediate stations, the direction and the stop count */
    public int updateTravelTime(String selectedLine, String station1, String station2, int offset1, int offset2) {
        int travelTime;
        int startTime = 0, endTime = 0;
        int localOffset1 = 0, localOffset2 = 0;
        // Every call starts from a clean state, so nothing from an earlier route carries over.
        forward = true;
        segmentStations = new ArrayList<>();
        segmentTimes = new ArrayList<>();

        // lineType must already be set by the caller (0 metro, 1 tram, anything else suburban).
        // The update*Time methods set it just before calling, so the file always matches the line
        // being timed.
        String transferFile = lineType == 0 ? "stationtimes" : (lineType == 1 ? "stationtimestram" : "stationtimessuburbanNEW");
        BufferedReader reader = null;
        try {
            // Open file to read the times of the stations
            reader = new BufferedReader(new InputStreamReader(openFileInput(transferFile)));
            String line;
            String s[];
            // Set while the stations between the two ends of the leg are being read
            boolean found = false;

            while ((line = reader.readLine()) != null) {
                // Each row reads line_station_forwardMinutes_reverseMinutes. A row with fewer
                // fields, or a number that does not parse, ends in the catch below.
                s = line.split("_");
                if (s[0].equals(selectedLine)) {
                    // The offsets are positions along the line. Comparing them decides direction:
                    // when offset1 <= offset2 the trip runs in file order and the forward column
                    // s[2] is used. Otherwise the trip runs against file order and the reverse
                    // column s[3] is used.
                    if (offset1 <= offset2) {
                        // In forward order, stations seen after station1 and before station2 are
                        // collected. The check comes before station1 is matched, so station1
                        // itself is never added. station2 is excluded explicitly.
                        if (found == true) {
                            if (!s[1].equals(station2)) {
                                segmentStations.add(s[1]);
                                segmentTimes.add(s[2]);
                            }
                        }
                        // When station1 is reached it starts collection. When station2 is reached
                        // it stops collection and records the end time. If station2 never appears
                        // after station1, endTime stays 0 and the result is negative.
                        if (!s[1].equals(station1)) {
                            if (s[1].equals(station2)) {
                                endTime = Integer.parseInt(s[2]);
                                localOffset2 = offset2;
                                found = false;
                            }
                        } else {
                            startTime = Integer.parseInt(s[2]);
                            // lastTime is the departure time at the leg's first station in the
                            // chosen direction. It is passed to Route as the leg's start time.
                            lastTime = startTime;
                            localOffset1 = offset1;
                            found = true;
                        }
                    } else if (offset1 > offset2) { // For reverse direction the column offsets are shifted by 1
                        forward = false;
                        // Against file order station2 comes first: its row starts collection and
                        // station1's row ends it. Both ends stay out of the list, and the stops
                        // come in file order.
                        if (found == true) {
                            if (!s[1].equals(station1)) {
                                segmentStations.add(s[1]);
                                segmentTimes.add(s[3]);
                            }
                        }
                        if (s[1].equals(station1)) {
                            startTime = Integer.parseInt(s[3]);
                            lastTime = startTime;
                            localOffset1 = offset1;
                            found = false;
                        } else if (s[1].equals(station2)) {
                            endTime = Integer.parseInt(s[3]);
                            localOffset2 = offset2;
                            found = true;
                        }
                    }
                } else continue;
            }
            // Compute the difference in minutes between the two stations
            travelTime = endTime - startTime;

            // The stop count is the distance between the two offsets, whichever the direction.
            // Offsets 2 and 5 give 3 stops either way. It is taken from the local copies, so a
            // station that is not found counts as position 0.
            if (offset1 <= offset2) {
                stopCount = localOffset2 - localOffset1;
            } else stopCount = localOffset1 - localOffset2;
        } catch (Exception e) {
            e.printStackTrace();
            travelTime = 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return travelTime;
    }
}
