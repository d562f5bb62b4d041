/*
 * Runs a countdown screen for the first route in the shared list SharedState.routes, counting down
 * to that route's arrival less a warning period, and lists its stops with their clock times.
 * onCreate calls its helpers in a fixed order. Line names must be loaded before applyLineColor
 * compares them, views must exist before loadRouteInfo greys the next button, and applyLineColor
 * must set lineDescription before showRouteInfo prints it. Start and end times are stored on the
 * Route, so a new instance for the same route resumes from the stored end instead of restarting. A
 * CountdownService runs beside the on-screen timer, and the stop, exit and next paths stop it and
 * cancel notification 1.
 */
package com.seldelin.metrorestfree;

import android.app.ActivityManager;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.seldelin.metrorestfree.model.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Per-instance screen state: loadRouteInfo fills the route fields, and showRouteInfo and the
 * dialogs read them afterwards.
 */
public class DisplayInfoActivityCombo extends AppCompatActivity {
    private AdView adView = null;

    /**
     * Filled from the three string arrays in loadLineNames and compared with currentLine in
     * applyLineColor.
     */
    String metroLine1 = null;
    String metroLine2 = null;
    String metroLine3 = null;
    String tramLine1 = null;
    String tramLine2 = null;
    String tramLine3 = null;
    String subwayLine1 = null;
    String subwayLine2 = null;
    String subwayLine3 = null;
    String subwayLine4 = null;

    TextView remainTimeView;
    TextView timeView;
    TextView timeView1;
    TextView timeView2;
    TextView lineTitleView;
    TextView moreInfoText;
    TextView nextStopTitleView;
    TextView nextStopView;

    Button stopButton;
    Button nextButton;

    Intent countdownIntent;

    /**
     * The current route's interval in minutes; it sets both the countdown length and the finish
     * time that is shown.
     */
    int remainingMinutes;
    int warningSeconds;

    CountDownTimer countDownTimer = null;

    /**
     * Milliseconds handed to the timer and the service. On a fresh start it is the full interval
     * minus the warning; on a resume it is what is left until the stored end.
     */
    private long duration;
    long secondsLeft;
    /**
     * Set to false in onFinish. After that, the exit dialog relabels its buttons and its neutral
     * button also finishes the activity.
     */
    boolean isCountingDown = true;

    public static String LINE_SEPARATOR = System.getProperty("line.separator");

    String lineDescription = null;
    ArrayList<String> stopNames = null;
    ArrayList<String> stopTimes = null;

    String currentLine;
    String startStop;
    String endStop;
    int startTime;

    /**
     * The first entry is the gap from the start stop's offset to the first listed stop, and each
     * later entry is the gap between neighbouring stops. It is read in step with stopNames.
     */
    ArrayList<String> stopIntervals = new ArrayList<>();

    /**
     * Interval minutes of every route after the current one, in list order; updateStopTimes reads
     * it.
     */
    List<Integer> leftOverTimes;
    android.app.AlertDialog.Builder exitAlertBuilder;
    android.app.AlertDialog exitAlertDialog;
    private long startTimeMillis = 0;
    private long endTimeMillis;
    int stopCount;
    /**
     * True when the current route is the only one left in SharedState.routes; it decides which
     * finish and dialog texts are used.
     */
    boolean isLastRoute;

    /**
     * Does nothing once the preference flag is set. On a count of 0 it stores 1. On a count of 1
     * it sets the flag and relaunches MainActivity in a cleared task, so this happens at most
     * once.
     */
    private void checkFirstVisit() {
        SharedPreferences reachPref = getSharedPreferences("REACH2022", Context.MODE_PRIVATE);
        if (!reachPref.getBoolean("reach2022", false)) {
            SharedPreferences preferencesInfo = getSharedPreferences("TIMESVISITEDINFO", Context.MODE_PRIVATE);
            int timesVisitedInfo = preferencesInfo.getInt("timesVisitedInfo", 0);
            if (timesVisitedInfo == 1) {
                // second visit: remember it and restart at the main screen
                reachPref.edit().putBoolean("reach2022", true).apply();
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            } else {
                preferencesInfo.edit().putInt("timesVisitedInfo", timesVisitedInfo + 1).apply();
            }
        }

    }

    /**
     * Builds a new dialog on each call. The default button texts are set first and replaced
     * afterwards when the countdown has already ended.
     */
    private void showExitDialog() {
        exitAlertBuilder = new android.app.AlertDialog.Builder(this);
        exitAlertBuilder
                .setTitle(R.string.onback_title)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.onback_message)
                .setPositiveButton(R.string.onback_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stop path: the on-screen timer, notification 1 and the service are all
                        // ended together.
                        countDownTimer.cancel();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(1);
                        // Calls the superclass directly because this class's onBackPressed would
                        // just open the dialog again instead of closing the screen.
                        DisplayInfoActivityCombo.super.onBackPressed();
                        stopService(countdownIntent);
                    }
                })

                .setNegativeButton(R.string.onback_back, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNeutralButton(R.string.onback_background, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends the task to the background. The activity is also finished only if
                        // the countdown is over, so a running count keeps its screen.
                        moveTaskToBack(true);
                        if (!isCountingDown) {
                            finish();
                        }
                    }
                });

        exitAlertDialog = exitAlertBuilder.create();
        exitAlertDialog.show();
        // getButton returns the dialog's buttons only after show(), which is why the relabelling
        // comes after it.
        if (!isCountingDown) {
            if (isLastRoute) {
                exitAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getResources().getString(R.string.onbackAfter_exit));
                exitAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getResources().getString(R.string.onbackAfter_home));
                exitAlertDialog.setMessage(getResources().getString(R.string.onbackAfter_message));
            } else {
                exitAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getResources().getString(R.string.onbackNext_exit));
                exitAlertDialog.setMessage(getResources().getString(R.string.onbackNext_message));
            }
        }
    }

    /**
     * Requires SharedState.routes to be non-empty and initViews to have run, since nextButton is
     * used here.
     */
    private void loadRouteInfo() {
        //current
        Route currentRoute = SharedState.routes.get(0);

        startStop = currentRoute.getStartStopName();
        endStop = currentRoute.getEndStopName();
        currentLine = currentRoute.getCurrentLine();
        stopNames = currentRoute.getStopNames();
        stopTimes = currentRoute.getStopTimeStrings();

        currentRoute.resetStops();
        startTime = currentRoute.getStartStopOffset();
        stopCount = currentRoute.getStopCount();

        currentRoute.resetTiming();
        remainingMinutes = currentRoute.getIntervalMinutes();

        warningSeconds = currentRoute.getWarningSeconds();
        // A start time of 0 marks a route never shown before. It is stamped now, and both ends are
        // saved on the route so that later instances resume the same countdown.
        if (currentRoute.getStartTimeMillis() == 0) {
            startTimeMillis = Calendar.getInstance().getTimeInMillis();
            // Minutes and seconds are ints, so the product is computed in int before widening to
            // long. For example, 12 minutes with a 30 second warning gives (720 - 30) *
            // 1000 = 690000 ms.
            duration = ((remainingMinutes * 60) - warningSeconds) * 1000;
            endTimeMillis = startTimeMillis + duration;
            currentRoute.setStartTimeMillis(startTimeMillis);
            currentRoute.setEndTimeMillis(endTimeMillis);
        } else {
            startTimeMillis = currentRoute.getStartTimeMillis();
            // Resume case: for a stored end of 10:00:00 at a current time of 9:58:30, the duration
            // is 90000 ms.
            duration = currentRoute.getEndTimeMillis() - Calendar.getInstance().getTimeInMillis();
        }
        // With no routes after this one there is nothing to skip to, so Next is disabled and
        // greyed.
        if (SharedState.routes.size() == 1) {
            nextButton.setEnabled(false);
            String grey = "#666666";
            nextButton.setTextColor(Color.parseColor(grey));
            isLastRoute = true;
        } else {
            //some calculations for the next route
            leftOverTimes = new ArrayList<>();
            // Starts at index 1 to leave out the current route.
            for (int i = 1; i < SharedState.routes.size(); i++) {
                leftOverTimes.add(SharedState.routes.get(i).getIntervalMinutes());
            }
            isLastRoute = false;

            updateStopTimes();
        }
    }

    /**
     * Cancels the timer and notification and closes this screen through the superclass back
     * handling, bypassing the dialog. It then stops the foreground service and drops the finished
     * route from the head of the list. The removal must come before the new instance starts,
     * because that instance loads whatever is at index 0.
     */
    private void skipToNextRoute() {
        countDownTimer.cancel();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        super.onBackPressed();
        Intent intent = new Intent(this, CountdownService.class);
        intent.setAction(CountdownService.ACTION_STOP_FOREGROUND);
        startService(intent);
        SharedState.routes.remove(0);
        Intent infoIntent = new Intent(this, DisplayInfoActivityCombo.class);
        startActivity(infoIntent);
    }

    /**
     * Initialises the ads SDK and loads a banner into the layout's ad view.
     */
    private void initAds() {
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Assumes the metro and tram arrays have at least three entries and the subway array at least
     * four; shorter arrays throw here.
     */
    private void loadLineNames() {
        String[] metroLines = getResources().getStringArray(R.array.linelist);
        String[] tramLines = getResources().getStringArray(R.array.linelistTram);
        String[] subwayLines = getResources().getStringArray(R.array.linelistSub);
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

    /**
     * Sets the title colour and a description of the form "label . line name". If no name matches,
     * lineDescription stays null and the title keeps its layout colour.
     */
    private void applyLineColor() {
        if (currentLine.equals(metroLine1)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#a7dea0"));
            lineDescription = getResources().getString(R.string.line_name1) + " . " + metroLine1;
        } else if (currentLine.equals(metroLine2)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#fdb8b7"));
            lineDescription = getResources().getString(R.string.line_name2) + " . " + metroLine2;
        } else if (currentLine.equals(metroLine3)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#b6cbfc"));
            lineDescription = getResources().getString(R.string.line_name3) + " . " + metroLine3;
        }
        // The three groups are separate if-chains, so a name found in more than one array ends up
        // with the later group's colour and text.
        if (currentLine.equals(tramLine1)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#d3f484"));
            lineDescription = getResources().getString(R.string.line_name_tram1) + " . " + tramLine1;
        } else if (currentLine.equals(tramLine2)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#f4e084"));
            lineDescription = getResources().getString(R.string.line_name_tram2) + " . " + tramLine2;
        } else if (currentLine.equals(tramLine3)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#ebf484"));
            lineDescription = getResources().getString(R.string.line_name_tram3) + " . " + tramLine3;
        }
        if (currentLine.equals(subwayLine1)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#f2d28c"));
            lineDescription = getResources().getString(R.string.line_name_sub1) + " . " + subwayLine1;
        } else if (currentLine.equals(subwayLine2)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#b8b6fc"));
            lineDescription = getResources().getString(R.string.line_name_sub2) + " . " + subwayLine2;
        } else if (currentLine.equals(subwayLine3)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#f2b08c"));
            lineDescription = getResources().getString(R.string.line_name_sub3) + " . " + subwayLine3;
        } else if (currentLine.equals(subwayLine4)) {
            lineTitleView.setBackgroundColor(Color.parseColor("#a0debd"));
            lineDescription = getResources().getString(R.string.line_name_sub4) + " . " + subwayLine4;
        }
    }

    /**
     * Looks up every view, gives it the Roboto Light asset font and hides the next-stop pair.
     */
    private void initViews() {
        remainTimeView = findViewById(R.id.remainTime);
        timeView = findViewById(R.id.textviewTime);
        timeView1 = findViewById(R.id.textviewTime1);
        timeView2 = findViewById(R.id.textviewTime2);
        lineTitleView = findViewById(R.id.moreInfoTitle);
        moreInfoText = findViewById(R.id.moreInfo);
        stopButton = findViewById(R.id.buttonStop);
        nextButton = findViewById(R.id.buttonNext);
        nextStopView = findViewById(R.id.nextStop);
        nextStopTitleView = findViewById(R.id.nextStopTitle);

        Typeface robotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        remainTimeView.setTypeface(robotoLight);
        timeView.setTypeface(robotoLight);
        timeView1.setTypeface(robotoLight);
        timeView2.setTypeface(robotoLight);
        lineTitleView.setTypeface(robotoLight);
        moreInfoText.setTypeface(robotoLight);
        stopButton.setTypeface(robotoLight);
        nextButton.setTypeface(robotoLight);
        nextStopView.setTypeface(robotoLight);
        nextStopTitleView.setTypeface(robotoLight);


        nextStopView.setVisibility(View.GONE);
        nextStopTitleView.setVisibility(View.GONE);

        // Multiplying by white keeps each channel as it is, and the 0x333333 term then adds 0x33
        // to red, green and blue, which lightens the button background.
        stopButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x333333));
        nextButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x333333));

    }

    /**
     * For each following route, the time is minutes × 60 minus the warning, in seconds. The first
     * route goes in timeView1. Every later one overwrites timeView2, so timeView2 ends up showing
     * the last route.
     */
    private void updateStopTimes() {
        for (int ii = 0; ii < leftOverTimes.size(); ii++) {
            //time that is left for route
            long leftOverSeconds = (leftOverTimes.get(ii) * 60) - warningSeconds;
            //cut leading zero of hours
            if (ii == 0) {
                // For example, 25 minutes with a 30 second warning gives 1470 s, shown as 0:24:30.
                timeView1.setText(String.format("%01d:%02d:%02d", leftOverSeconds / 3600, (leftOverSeconds % 3600) / 60, (leftOverSeconds % 60)));
                String grey = "#666666";
                timeView1.setTextColor(Color.parseColor(grey));
            } else {
                timeView2.setText(String.format("%01d:%02d:%02d", leftOverSeconds / 3600, (leftOverSeconds % 3600) / 60, (leftOverSeconds % 60)));
                String lightGrey = "#999999";
                timeView2.setTextColor(Color.parseColor(lightGrey));
            }
        }
    }

    /**
     * Shows clock times derived from startTimeMillis, so a resumed route shows its original start
     * and not the moment it was reopened.
     */
    private void showRouteInfo() {

        SimpleDateFormat arrivalTimeFormat = new SimpleDateFormat("HH:mm");
        //get start time
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startTimeMillis);

        // This local hides the startTime field, which is why the field is read as this.startTime
        // below.
        String startTime = arrivalTimeFormat.format(startCalendar.getTime());

        Calendar endCalendar = (Calendar) startCalendar.clone();
        endCalendar.add(Calendar.MINUTE, remainingMinutes);
        String endTime = arrivalTimeFormat.format(endCalendar.getTime());

        if (!stopTimes.isEmpty()) {
            // Example: a start offset of 3 and stop times "5" and "9" give intervals 2 and 4, so
            // the stops show 2 and 6 minutes after the start time.
            int startDiff = Integer.parseInt(stopTimes.get(0)) - this.startTime;
            stopIntervals.add(Integer.toString(startDiff));
        }
        //add the times between each station
        for (int i = 0; i < stopTimes.size() - 1; i++) {
            int diff = Integer.parseInt(stopTimes.get(i + 1)) - Integer.parseInt(stopTimes.get(i));
            stopIntervals.add(Integer.toString(diff));
        }
        int amountTimes = 0;
        int total = 0;
        String stopString = "";
        // Each stop's clock time is the start plus the running sum of intervals. This needs at
        // least as many intervals as stop names, and the number strings must parse as integers.
        for (String item : stopNames) {
            total += Integer.parseInt(stopIntervals.get(amountTimes));

            Calendar stopCalendar = (Calendar) startCalendar.clone();
            stopCalendar.add(Calendar.MINUTE, total);

            String stopTime = arrivalTimeFormat.format(stopCalendar.getTime());

            stopString += item + " (" + stopTime + "), ";
            amountTimes++;
        }
        // Removes the trailing separator from the last stop; with no stops the line shows " -"
        // instead.
        if (stopString.endsWith(", ")) {
            stopString = stopString.substring(0, stopString.length() - 2);
        }
        if (stopString.isEmpty()) {
            stopString = " -";
        }
        // The stop count is shown as stopCount − 1.
        moreInfoText.setText(
                lineDescription + LINE_SEPARATOR + LINE_SEPARATOR +
                        getResources().getString(R.string.disp_info_start) + startStop + " (" + startTime + ")" + LINE_SEPARATOR + LINE_SEPARATOR +
                        getResources().getString(R.string.disp_info_finish) + endStop + " (" + endTime + ")" + LINE_SEPARATOR + LINE_SEPARATOR +
                        getResources().getString(R.string.disp_info_stops) + "(" + (stopCount - 1) + "): " +
                        stopString + LINE_SEPARATOR);

        // The service is started at most once per instance, and not at all if a foreground
        // instance of it is already running.
        if (countdownIntent == null) {
            countdownIntent = new Intent(this, CountdownService.class);
            countdownIntent.putExtra("ftime", duration);
            countdownIntent.putExtra("isCombo", true);
            countdownIntent.setAction(CountdownService.ACTION_START_FOREGROUND);

            if (!isServiceRunning(this, CountdownService.class)) {
                startService(countdownIntent);
            }
        }

        // The timer ticks every second. On finish it shows the arrival message and restyles either
        // the stop button (last route) or the next button.
        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onFinish() {
                isCountingDown = false;
                if (isLastRoute) {
                    timeView.setText(getResources().getString(R.string.arrivedMsg));
                    stopButton.setText(getResources().getString(R.string.button_stop_ok));
                } else {
                    timeView.setText(getResources().getString(R.string.arrivedMsg));
                    nextButton.setTextSize(15);
                    nextButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x270639));
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, formatted as h:mm:ss; for example 3725000 ms gives 3725 s,
                // shown as 1:02:05.
                secondsLeft = millisUntilFinished / 1000;

                timeView.setText(String.format("%01d:%02d:%02d", secondsLeft / 3600, (secondsLeft % 3600) / 60, (secondsLeft % 60)));

            }
        }.start();


        // Stops the service and the timer, finishes this screen and then runs the visit check,
        // which may relaunch MainActivity.
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DisplayInfoActivityCombo.this, CountdownService.class);
                intent.setAction(CountdownService.ACTION_STOP_FOREGROUND);
                startService(intent);
                countDownTimer.cancel();
                DisplayInfoActivityCombo.this.finish();
                checkFirstVisit();
            }
        });

    }

    /**
     * A public entry point taking a View that forwards to skipToNextRoute.
     */
    public void nextRoute(View v) {
        skipToNextRoute();
    }

    /**
     * Back never closes the screen directly; the dialog decides.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_info_combo);
        loadLineNames();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        loadRouteInfo();
        applyLineColor();
        showRouteInfo();
        initAds();
    }

    /**
     * Each time the screen is destroyed it stores true under isComboPref and cancels the on-screen
     * timer. The service is not stopped here, so backgrounding keeps it alive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = getSharedPreferences("isComboPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isComboPref", true);
        editor.apply();
        countDownTimer.cancel();
    }

    /**
     * Every menu item, the up arrow included, opens the exit dialog, and the event is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showExitDialog();
        return true;
    }

    /**
     * Returns true only for a running instance of the class that is in the foreground; a
     * background instance counts as not running.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
