/*
 * Shows a running trip countdown on one transit line: origin and destination with start and
 * arrival clock times, plus each intermediate stop with its projected time, while CountdownService
 * runs a parallel countdown. onCreate loads the line-name arrays and sets up the views. It then
 * reads the trip from the launching intent's extras or, when there are none, from the
 * "info_data_file" preferences that onDestroy writes, so a recreated screen resumes against the
 * same stored finish time. applyLineColor must run before startCountdown because the info text
 * begins with lineTitle. Back and every action-bar item open an exit dialog whose buttons change
 * once the countdown ends.
 */
package com.seldelin.metrorestfree;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class DisplayInfoActivity extends AppCompatActivity {

    /**
     * Offset in seconds taken off the countdown; travelTime is in minutes, so startCountdown
     * multiplies travelTime by 60 before subtracting this.
     */
    int beforeTime;
    String myStart, myFinish, lineColor;
    TextView remainTimeView, timeView, moreInfoTitleView, moreInfoView;
    Button stopButton;
    TextView nextStopView, nextStopTitleView;
    /**
     * Created in startCountdown; the exit dialog, the stop button and onDestroy all cancel it, so
     * it must exist before any of them run.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Stays true until the timer's onFinish; the exit dialog reads it to pick its labels and
     * whether "background" also finishes the activity.
     */
    boolean inProgress = true;
    int travelTime, stationCount;

    /**
     * Filled by loadLineNames from resource arrays, then compared against lineColor in
     * applyLineColor to pick a colour and title.
     */
    static String lineFour1, lineFour2, lineFour3, lineFour4;
    static String tramLine1, tramLine2, tramLine3;
    static String subLine1, subLine2, subLine3, subLine4;
    /**
     * Wall-clock epoch milliseconds at which the countdown ends; it is persisted so a resumed
     * screen computes the remaining time from the current clock instead of restarting.
     */
    private long finishMillis;

    // USED IN EXIT DIALOG
    AlertDialog.Builder dialogBuilder;
    AlertDialog dialog;

    /**
     * Built once in startCountdown and reused by the exit dialog's stopService call.
     */
    Intent countdownIntent;
    private long countdownMillis;

    public static String lineSeparator = System.getProperty("line.separator");

    /**
     * Stop names and their minute values, kept parallel index by index; every reorder applies to
     * both lists.
     */
    ArrayList<String> restStations = null;
    ArrayList<String> restStationsTime = null;
    /**
     * Snapshot of restStations taken after any reversal; it is only saved and restored with the
     * rest of the trip.
     */
    private ArrayList<String> tempRestStations;

    boolean oneWay;

    String lineTitle = null;
    /**
     * Minute gaps between consecutive stops, built in startCountdown and read in the same order as
     * restStations.
     */
    ArrayList<String> stopDurations = new ArrayList<String>();
    int startDur;

    /**
     * Zero means no trip has started yet; startCountdown then stamps the current time, otherwise
     * it resumes from finishMillis.
     */
    private long startingTime = 0;

    long remainingSeconds;

    // Counts visits; on the second one the flag is set once and the main screen is opened
    private void redirectIfFirstVisit() {
        if (getSharedPreferences("REACH2022", MODE_PRIVATE).getBoolean("reach2022", false)) return;
        // Example: on the first call visitNo is 0 and 1 is stored; on the second call visitNo is
        // 1, so the flag is set and nothing further is counted afterwards.
        int visitNo = getSharedPreferences("TIMESVISITEDINFO", MODE_PRIVATE).getInt("timesVisitedInfo", 0);
        if (visitNo == 1) {
            getSharedPreferences("REACH2022", MODE_PRIVATE).edit().putBoolean("reach2022", true).apply();
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack so the main screen becomes the
            // task's only activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        } else {
            getSharedPreferences("TIMESVISITEDINFO", MODE_PRIVATE)
                    .edit().putInt("timesVisitedInfo", visitNo + 1).apply();
        }
    }


    //SHOW EXIT DIALOG
    private void showExitDialog() {

        // A fresh builder and dialog are made on every call, so the labels below always reflect
        // the current inProgress value.
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.onback_title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.onback_message)
                .setPositiveButton(R.string.onback_stop,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Stopping cancels the on-screen timer and notification id 1
                                // first, then leaves the screen and stops the service that owns
                                // the background countdown.
                                countDownTimer.cancel();

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancel(1);

                                // Calls the superclass directly because this class's onBackPressed
                                // only reopens the dialog.
                                DisplayInfoActivity.super.onBackPressed();
                                stopService(countdownIntent);
                            }
                        })
                .setNegativeButton(R.string.onback_back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton(R.string.onback_background,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // While the trip runs, the activity is only sent to the background
                                // so the timer keeps going; after arrival this button reads as
                                // exit and also finishes it.
                                moveTaskToBack(true);

                                if (!inProgress) {
                                    finish();
                                }

                            }
                        });

        dialog = dialogBuilder.create();


        // The dialog is shown before getButton is used, because its buttons exist only once it has
        // been shown.
        dialog.show();

        // After arrival the same three buttons are relabelled as home and exit and the message is
        // replaced; their click actions stay the same.
        if (!inProgress) {
            dialog.getButton(dialog.BUTTON_NEUTRAL).setText(getResources().getString(R.string.onbackAfter_exit));
            dialog.getButton(dialog.BUTTON_POSITIVE).setText(getResources().getString(R.string.onbackAfter_home));
            dialog.setMessage(getResources().getString(R.string.onbackAfter_message));
        }

    }

    private void readIntentExtras() {
        myStart = getIntent().getExtras().getString("myStart");
        myFinish = getIntent().getExtras().getString("myFinish");
        lineColor = getIntent().getExtras().getString("lineColor");
        beforeTime = getIntent().getExtras().getInt("befTime");

        restStations = getIntent().getExtras().getStringArrayList("restStations");
        restStationsTime = getIntent().getExtras().getStringArrayList("restStationsTime");
        startDur = getIntent().getExtras().getInt("startDur");
        stationCount = getIntent().getExtras().getInt("noOfStations");
        oneWay = getIntent().getExtras().getBoolean("oneWay");
        travelTime = getIntent().getExtras().getInt("ftime");


        // For a trip that is not one-way, both lists are reversed together so names and times stay
        // paired.
        if (!oneWay) {
            Collections.reverse(restStations);
            Collections.reverse(restStationsTime);
        }

        // Copied after the reversal, so the snapshot keeps the order used for display.
        tempRestStations = new ArrayList<>(restStations);
    }

    private void readSavedPreferences() {
        SharedPreferences dataFile = getSharedPreferences("info_data_file", MODE_PRIVATE);
        if (dataFile != null) {
            myStart = dataFile.getString("myStart", null);
            myFinish = dataFile.getString("myFinish", null);
            lineColor = dataFile.getString("lineColor", null);
            beforeTime = dataFile.getInt("befTime", 0);


            // The lists were stored by onDestroy as comma-joined strings and are split on the same
            // separator here.
            restStations = new ArrayList<>(Arrays.asList(TextUtils.split(dataFile.getString("restStations", null), ",")));
            restStationsTime = new ArrayList<>(Arrays.asList(TextUtils.split(dataFile.getString("restStationsTime", null), ",")));
            tempRestStations = new ArrayList<>(Arrays.asList(TextUtils.split(dataFile.getString("tempRestStations", null), ",")));

            startDur = dataFile.getInt("startDur", 0);
            stationCount = dataFile.getInt("noOfStations", 0);
            oneWay = dataFile.getBoolean("oneWay", true);
            travelTime = dataFile.getInt("ftime", 0);
            // Restoring finishMillis and a non-zero startingTime makes startCountdown take its
            // resume branch.
            finishMillis = dataFile.getLong("ftimeMillis", 0);
            startingTime = dataFile.getLong("startingTime", 0);
        }
    }

    private void loadAd() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Expects at least four, three and four entries in the three arrays; fewer entries would throw
     * an index error.
     */
    private void loadLineNames() {
        String[] linelistFour = getResources().getStringArray(R.array.linelistFour);
        String[] linelistTram = getResources().getStringArray(R.array.linelistTram);
        String[] linelistSub = getResources().getStringArray(R.array.linelistSub);

        lineFour1 = linelistFour[0];
        lineFour2 = linelistFour[1];
        lineFour3 = linelistFour[2];
        lineFour4 = linelistFour[3];
        tramLine1 = linelistTram[0];
        tramLine2 = linelistTram[1];
        tramLine3 = linelistTram[2];
        subLine1 = linelistSub[0];
        subLine2 = linelistSub[1];
        subLine3 = linelistSub[2];
        subLine4 = linelistSub[3];
    }

    /**
     * Three separate chains run one after another, so if a name occurred in more than one array
     * the last match would win; when nothing matches, lineTitle stays null and the background is
     * unchanged.
     */
    private void applyLineColor() {
        if (lineColor.equals(lineFour1)) {
            moreInfoTitleView.setBackgroundColor(Color.parseColor("#a7dea0"));
            lineTitle = getResources().getString(R.string.line_name1) + " . " + lineFour1;
        } else {
            if (lineColor.equals(lineFour2)) {
                moreInfoTitleView.setBackgroundColor(Color.parseColor("#fdb8b7"));
                lineTitle = getResources().getString(R.string.line_name2) + " . " + lineFour2;
            } else {
                if (lineColor.equals(lineFour3)) {
                    moreInfoTitleView.setBackgroundColor(Color.parseColor("#b6cbfc"));
                    lineTitle = getResources().getString(R.string.line_name3) + " . " + lineFour3;
                } else {
                    if (lineColor.equals(lineFour4)) {
                        moreInfoTitleView.setBackgroundColor(Color.parseColor("#f3b651"));
                        lineTitle = getResources().getString(R.string.line_name4) + " . " + lineFour4;
                    }
                }
            }
        }
        if (lineColor.equals(tramLine1)) {
            moreInfoTitleView.setBackgroundColor(Color.parseColor("#d3f484"));
            lineTitle = getResources().getString(R.string.line_name_tram1) + " . " + tramLine1;
        } else {
            if (lineColor.equals(tramLine2)) {
                moreInfoTitleView.setBackgroundColor(Color.parseColor("#f4e084"));
                lineTitle = getResources().getString(R.string.line_name_tram2) + " . " + tramLine2;
            } else {
                if (lineColor.equals(tramLine3)) {
                    moreInfoTitleView.setBackgroundColor(Color.parseColor("#ebf484"));
                    lineTitle = getResources().getString(R.string.line_name_tram3) + " . " + tramLine3;
                }
            }
        }
        if (lineColor.equals(subLine1)) {
            moreInfoTitleView.setBackgroundColor(Color.parseColor("#f2d28c"));
            lineTitle = getResources().getString(R.string.line_name_sub1) + " . " + subLine1;
        } else {
            if (lineColor.equals(subLine2)) {
                moreInfoTitleView.setBackgroundColor(Color.parseColor("#b8b6fc"));
                lineTitle = getResources().getString(R.string.line_name_sub2) + " . " + subLine2;
            } else {
                if (lineColor.equals(subLine3)) {
                    moreInfoTitleView.setBackgroundColor(Color.parseColor("#f2b08c"));
                    lineTitle = getResources().getString(R.string.line_name_sub3) + " . " + subLine3;
                } else {
                    if (lineColor.equals(subLine4)) {
                        moreInfoTitleView.setBackgroundColor(Color.parseColor("#a0debd"));
                        lineTitle = getResources().getString(R.string.line_name_sub4) + " . " + subLine4;
                    }
                }
            }
        }

    }

    private void initViews() {
        remainTimeView = findViewById(R.id.remainTime);
        timeView = findViewById(R.id.textviewTime);
        moreInfoTitleView = findViewById(R.id.moreInfoTitle);
        moreInfoView = findViewById(R.id.moreInfo);
        stopButton = findViewById(R.id.buttonStop);
        nextStopView = findViewById(R.id.nextStop);
        nextStopTitleView = findViewById(R.id.nextStopTitle);


        // One light typeface from the assets is applied to every text view and the button.
        Typeface face = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        remainTimeView.setTypeface(face);
        timeView.setTypeface(face);
        moreInfoTitleView.setTypeface(face);
        moreInfoView.setTypeface(face);
        stopButton.setTypeface(face);
        nextStopView.setTypeface(face);
        nextStopTitleView.setTypeface(face);

        // The next-stop views start hidden and nothing in this class makes them visible.
        nextStopView.setVisibility(View.GONE);
        nextStopTitleView.setVisibility(View.GONE);

        // Multiplying by white leaves each colour channel as it is, while adding 0x33 lightens
        // every RGB channel of the button background.
        stopButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x00333333));
    }

    private void startCountdown() {
        // Example of a new trip: travelTime 25 and beforeTime 120 give (1500 − 120) × 1000 =
        // 1,380,000 ms, which is 23 minutes.
        if (startingTime == 0) {
            startingTime = Calendar.getInstance().getTimeInMillis();
            countdownMillis = ((travelTime * 60) - beforeTime) * 1000;
            finishMillis = startingTime + countdownMillis;
        } else {
            // On resume only the time left is used, so a countdown recreated ten minutes later
            // continues ten minutes shorter.
            countdownMillis = finishMillis - Calendar.getInstance().getTimeInMillis();
        }

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startingTime);

        final String strcurrentTime = format.format(startCalendar.getTime());

        // Cloned so that adding minutes does not move the start time that the stop times are
        // measured from.
        Calendar finishCalendar = (Calendar) startCalendar.clone();
        // The shown finish time uses the full travel time, not the countdown reduced by
        // beforeTime.
        finishCalendar.add(Calendar.MINUTE, travelTime);

        String finishTime = format.format(finishCalendar.getTime());


        // The first gap is measured from startDur, the origin's minute value, and later gaps from
        // the previous stop's value.
        if (!restStationsTime.isEmpty()) {
            int stopDuration = Integer.parseInt(restStationsTime.get(0)) - startDur;
            stopDurations.add(Integer.toString(stopDuration));
        }

        for (int i = 0; i < restStationsTime.size() - 1; i++) {

            int stopDuration = Integer.parseInt(restStationsTime.get(i + 1)) - Integer.parseInt(restStationsTime.get(i));
            stopDurations.add(Integer.toString(stopDuration));

        }

        String fullList = "";
        int totalSum = 0;
        int j = 0;
        // A running sum of the gaps places each stop at start + (its minute value − startDur).
        // Example: startDur 4 and values 7, 12 give gaps 3 and 5, so the stops show 3 and 8
        // minutes after the start.
        for (String station : restStations) {
            totalSum += Integer.parseInt(stopDurations.get(j));

            Calendar stopTimeCalendar = (Calendar) startCalendar.clone();
            stopTimeCalendar.add(Calendar.MINUTE, totalSum);
            String stopTime = format.format(stopTimeCalendar.getTime());
            fullList += station + " (" + stopTime + "), ";
            j++;
        }

        // Drops the trailing separator left by the loop; if there are no stops, a dash is shown
        // instead.
        if (fullList.endsWith(", ")) {
            fullList = fullList.substring(0, fullList.length() - 2);
        }

        if (fullList.isEmpty()) fullList = " -";


        // The stop count shown is stationCount − 1, independent of how many names are listed.
        moreInfoView.setText(lineTitle + lineSeparator + lineSeparator
                + getResources().getString(R.string.disp_info_start) + myStart + " (" + strcurrentTime + ")" + lineSeparator + lineSeparator
                + getResources().getString(R.string.disp_info_finish) + myFinish + " (" + finishTime + ")" + lineSeparator + lineSeparator
                + getResources().getString(R.string.disp_info_stops) + "(" + (stationCount - 1) + "): " + fullList + lineSeparator);


        // The service is only started once per activity instance, and only when no foreground
        // instance of it is already running; it receives the same countdownMillis as the on-screen
        // timer.
        if (countdownIntent == null) {
            countdownIntent = new Intent(DisplayInfoActivity.this, CountdownService.class);
            countdownIntent.putExtra("ftime", countdownMillis);
            countdownIntent.putExtra("isCombo", false);
            countdownIntent.setAction(CountdownService.ACTION_START_FOREGROUND);
            if (!isServiceRunning(this, CountdownService.class)) {
                startService(countdownIntent);
            }
        }

        // Ticks every second from the computed remaining time; onTick and onFinish run on the main
        // thread, so they update views directly.
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds = millisUntilFinished / 1000;

                // Formats as H:MM:SS, for example 3725 seconds becomes 1:02:05.
                timeView.setText(String.format("%01d:%02d:%02d",
                        remainingSeconds / 3600, (remainingSeconds % 3600) / 60, remainingSeconds % 60));

            }

            @Override
            public void onFinish() {
                inProgress = false;

                timeView.setTextSize(40);
                timeView.setText(getResources().getString(R.string.arrivedMsg));
                stopButton.setText(getResources().getString(R.string.button_stop_ok));
                nextStopTitleView.setText(getResources().getString(R.string.arrived_title));
            }
        }.start();

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The service is stopped by sending it a stop action through startService rather
                // than by stopService.
                Intent intent = new Intent(DisplayInfoActivity.this, CountdownService.class);
                intent.setAction(CountdownService.ACTION_STOP_FOREGROUND);
                startService(intent);

                countDownTimer.cancel();
                finish();
                // Runs after finish, so it may still open the main screen in a new cleared task.
                redirectIfFirstVisit();

            }
        });
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_info);

        loadLineNames();

        // Enables the up arrow, whose clicks reach onOptionsItemSelected and the exit dialog.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // Extras mean a newly launched trip; without them the last saved trip is resumed.
        if (getIntent().getExtras() != null) {
            readIntentExtras();
        } else {
            readSavedPreferences();
        }

        // Must run before startCountdown, because the info text starts with the lineTitle set
        // here.
        applyLineColor();
        startCountdown();

        loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Every destroy saves the whole trip, including finishMillis and startingTime, which lets
        // a later launch without extras resume it.
        SharedPreferences dataFile = getSharedPreferences("info_data_file", MODE_PRIVATE);

        dataFile.edit()
                .putString("myStart", myStart)
                .putString("myFinish", myFinish)
                .putString("lineColor", lineColor)
                .putInt("befTime", beforeTime)
                .putString("restStations", TextUtils.join(",", restStations))
                .putString("restStationsTime", TextUtils.join(",", restStationsTime))
                .putString("tempRestStations", TextUtils.join(",", tempRestStations))
                .putInt("startDur", startDur)
                .putInt("noOfStations", stationCount)
                .putBoolean("oneWay", oneWay)
                .putInt("ftime", travelTime)
                .putLong("ftimeMillis", finishMillis)
                .putLong("startingTime", startingTime)
                .apply();

        // Also resets the combo flag to false on every destroy.
        SharedPreferences s = getSharedPreferences("isComboPref", MODE_PRIVATE);

        s.edit()
                .putBoolean("isComboPref", false)
                .apply();

        // Only the on-screen timer is cancelled here; the service is left running.
        countDownTimer.cancel();
    }

    /**
     * Every menu item, including the up arrow, opens the exit dialog and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        showExitDialog();
        return true;
    }


    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            // Only foreground instances of the class count; a matching service not in the
            // foreground is treated as not running.
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }
}
