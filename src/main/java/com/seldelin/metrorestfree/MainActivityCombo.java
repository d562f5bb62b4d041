/*
 * Builds the combo route screen, where a trip is split into a first leg on the chosen line, a leg
 * after transfer 1, and an optional leg after transfer 2 that ends at the final station. Spinner
 * selections cascade: the transport choice loads the line list, the line loads its start stations,
 * the start station fills the transfer 1 choices, transfer 1 fills the transfer 2 choices headed
 * by None, and the last transfer fills the final stations. updateStartTime, updateTransfer2Time
 * and updateFinishTime each compute one leg through the inherited updateTravelTime and copy the
 * inherited result fields into per-leg fields. sendMessage and showInfo run those three in order,
 * then pack the legs into Route objects in SharedState.routes or into a dialog. Stations known by
 * different names on different lines are matched through needsRename, mapStationAlias and
 * resolveStationAlias. A launch from favorites reapplies the saved selections from the intent
 * extras each time a spinner is reloaded.
 */
package com.seldelin.metrorestfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldelin.metrorestfree.model.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited members: the spinner fields, seekBar and seekBarValue, the metroLine,
 * tramLine and subwayLine name constants, lineType, showMessage, and updateTravelTime together
 * with stopCount, segmentStations, segmentTimes, forward and lastTime, which the leg methods read
 * right after each updateTravelTime call.
 */
public class MainActivityCombo extends BaseActivity {

    /**
     * Read once when the class loads; showInfo joins the lines of its route dialog with it, and
     * two in a row leave the blank line between legs.
     */
    public static String lineSeparator = System.getProperty("line.separator");
    /**
     * Station the final leg starts from: loadTransfer2Stations sets it to transfer 1 (or to
     * transfer 1's name on its own line), then the transfer 2 listener replaces it with transfer 2
     * or resets it to transfer 1 before handing it to loadFinishStations.
     */
    String transfer2Station;
    /**
     * First-leg results, from the start station to transfer 1, written at the end of
     * updateStartTime; firstMinutes and firstStops are the text and count that showInfo prints.
     */
    String firstStation, firstLine, firstMinutes;
    int firstStops;
    ArrayList<String> firstStations, firstTimes;
    /**
     * Second-leg results, from transfer 1 to transfer 2, written only by updateTransfer2Time and
     * only when transfer 2 is not None, so with None they keep whatever an earlier run left; the
     * noTransfer branches of sendMessage and showInfo never read them.
     */
    String secondStation, secondLine, secondMinutes;
    int secondStops;
    ArrayList<String> secondStations, secondTimes;
    /**
     * Third-leg results, from the last transfer to the final station, written at the end of
     * updateFinishTime; with None selected this leg starts at transfer 1 and is sent as the second
     * route.
     */
    String thirdLine, thirdMinutes;
    int thirdStops;
    ArrayList<String> thirdStations, thirdTimes;
    /**
     * Per-leg copies of the inherited forward flag and lastTime, plus the travel time and stop
     * count as they stood right after that leg's updateTravelTime call; they are copied because
     * all three legs read their results from the same inherited fields.
     */
    boolean firstForward, secondForward, thirdForward;
    int firstTime, secondTime, thirdTime;
    int firstTravelTime, secondTravelTime, thirdTravelTime;
    int firstStopCount, secondStopCount, thirdStopCount;
    ArrayAdapter<CharSequence> startAdapter;
    /**
     * Position of the chosen start station in its spinner, saved by the start station listener.
     */
    int startStationPosition;
    String startStation;
    /**
     * Full transport name taken from the transport spinner and compared with the trans_combo_full
     * entries to choose the line list.
     */
    String selectedTransport;
    /**
     * Top area of the screen, recolored by the line listener in setupStationSpinners to match the
     * chosen line.
     */
    View lineBar;
    /**
     * Bound in bindViews; transfer1View, transfer2View and finishView also act as tap targets that
     * show a leg's estimate, and they change background with the selected line.
     */
    TextView fromView, transferSView, transfer1View, transfer2View;
    Button goButton, infoButton;
    TextView toView, finishView, firstLabel, lastLabel, headerView;
    /**
     * Line chosen on the line spinner; the start station listener passes it to
     * loadTransfer1Stations so the transfer 1 choices come from that line's transfer array.
     */
    String startLine;
    /**
     * Line of the final leg, paired with transfer2Station and passed to loadFinishStations.
     */
    String transfer2Line;
    /**
     * Result of the most recent updateTravelTime call; all three leg methods overwrite it, so each
     * copies it into its own leg fields before another leg runs.
     */
    int travelTime = 0;
    /**
     * True while the transfer 2 spinner shows None; sendMessage then sends two routes instead of
     * three and showInfo lists two legs.
     */
    boolean noTransfer = false;

    /* Function to restore the last selection of the user */
    private void restoreSelection(Spinner spinner, String key, boolean finish) {
        // Reapplies a selection saved with a favorite, but only when the activity was started with
        // extras and calledFromFavorites is true. The intent does not change during the activity's
        // life, so every call site reapplies the saved value each time its spinner is reloaded,
        // not just the first time.
        if (getIntent().getExtras() != null) {
            if (getIntent().getBooleanExtra("calledFromFavorites", false) == true) {
                // Every key other than bar names an extra holding the item text; its index in the
                // spinner's current adapter comes from getPosition, which matches items with
                // equals and returns -1 when the text is absent.
                if ((!key.equals("bar"))) {
                    String value = getIntent().getExtras().getString(key);
                    // The cast also holds for the CharSequence adapters, because generic types are
                    // erased at run time and getPosition only compares items with equals.
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
                    int pos = adapter.getPosition(value);
                    spinner.setSelection(pos);
                } else if (key.equals("bar")) {
                    // The bar key holds an int and the spinner argument is ignored, so onCreate
                    // passes null. This only runs in onCreate before the seek bar listener is
                    // attached, which is why the label is written here directly, without the
                    // spaces the listener adds.
                    int seekBarValue = getIntent().getExtras().getInt(key);
                    seekBar.setProgress(seekBarValue);
                    this.seekBarValue.setText(Integer.toString(seekBarValue));
                }
            }
        }
    }

    private void showWelcomeDialog() {
        // Reads firstruncombo from the PREFERENCE file with a default of true, so the dialog keeps
        // appearing until the flag is stored as false.
        boolean showMessage = (getSharedPreferences("PREFERENCE", MODE_PRIVATE)).getBoolean("firstruncombo", true);
        if (showMessage == true) {
            // Display a message explaining the basic functionality of the combo rest
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable and, below, not dismissed by outside taps, so the only way out is the
            // button; its listener is empty because the dialog closes on a button click by itself.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(R.string.welcome_message_combo_title)
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(R.string.welcome_message_combo)
                    .setNegativeButton(R.string.welcome_message_combo_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the alert Dialog
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);

            // remember that we've shown the dialog (independently of whether the user accepted or cancelled it)
            (getSharedPreferences("PREFERENCE", MODE_PRIVATE)).edit().putBoolean("firstruncombo", false).commit();
        }
    }

    /**
     * Swaps a renamed station for its counterpart on the given line, with at most one substitution
     * per call: on metroLine2 the changeNameFix string becomes changeNameSiggrouFix and
     * changeNameAthina becomes changeNameStLarisis. resolveStationAlias applies exactly the
     * reverse pair on every line. Any other station, and any line without a branch such as
     * metroLine3, returns the input unchanged; a null line throws on the first equals.
     */
    public String mapStationAlias(String line, String station) {
        if (line.equals(metroLine2)) { // for metro red line
            if (station.equals(getResources().getString(R.string.changeNameFix))) {
                station = getResources().getString(R.string.changeNameSiggrouFix);
            } else if (station.equals(getResources().getString(R.string.changeNameAthina))) {
                station = getResources().getString(R.string.changeNameStLarisis);
            }
        } else if (line.equals(metroLine1)) { // for metro green line
            if (station.equals(getResources().getString(R.string.changeNameSef))) {
                station = getResources().getString(R.string.changeNameFaliro);
            }
        } else if (line.equals(tramLine1)) { // for tram line 1
            if (station.equals(getResources().getString(R.string.changeNameFaliro))) {
                station = getResources().getString(R.string.changeNameSef);
            }
        } else if (line.equals(tramLine2)) { // for tram line 2
            if (station.equals(getResources().getString(R.string.changeNameSiggrouFix))) {
                station = getResources().getString(R.string.changeNameFix);
            } else if (station.equals(getResources().getString(R.string.changeNameFaliro))) {
                station = getResources().getString(R.string.changeNameSef);
            }
        } else if (line.equals(tramLine3)) { // for tram line 3
            if (station.equals(getResources().getString(R.string.changeNameSiggrouFix))) {
                station = getResources().getString(R.string.changeNameFix);
            }
        } else if (line.equals(subwayLine1)) {
            if (station.equals(getResources().getString(R.string.changeNameStLarisis))) {
                station = getResources().getString(R.string.changeNameAthina);
            }
        } else if (line.equals(subwayLine2)) {
            if (station.equals(getResources().getString(R.string.changeNameStLarisis))) {
                station = getResources().getString(R.string.changeNameAthina);
            }
        } else if (line.equals(subwayLine3)) {
            if (station.equals(getResources().getString(R.string.changeNameStLarisis))) {
                station = getResources().getString(R.string.changeNameAthina);
            }
        } else if (line.equals(subwayLine4)) {
            if (station.equals(getResources().getString(R.string.changeNameStLarisis))) {
                station = getResources().getString(R.string.changeNameAthina);
            }
        }
        return station;
    }

    /* Functions that load the stations spinner on demand
       and set the transfer 1 button event handler        */
    @Override
    public void loadStartStations(int arrayId) {
        // Rebuilds the start station list from the given array; the new adapter gives the spinner
        // a fresh selection, which the listener registered in setupStationSpinners passes on to
        // loadTransfer1Stations.
        startStationSpinner = findViewById(R.id.SpinnerStartStation);
        startAdapter = ArrayAdapter.createFromResource(this, arrayId, R.layout.sp_layout_center);
        startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startStationSpinner.setAdapter(startAdapter);
        // Reapplied after every reload, so a favorites launch keeps its saved start station even
        // after the line list is refilled.
        restoreSelection(startStationSpinner, "start", false);
    }

    /**
     * Fills the transfer 1 spinner with the stations of the start line's transfer array, leaving
     * out the start station under either of its names, then wires that spinner to refill transfer
     * 2 whenever transfer 1 changes.
     */
    public void loadTransfer1Stations(final String line, final String startStation) {
        String[] startStationArray = null;
        // Use a proper copy constructor to create the new list
        List<String> transferStationList = new ArrayList<String>();

        // line must equal one of the ten line constants; otherwise startStationArray stays null
        // and the loop below fails when it reads the length.
        if (line.equals(metroLine3)) { // for metro blue line
            startStationArray = getResources().getStringArray(R.array.transfer_m3);
        } else if (line.equals(metroLine2)) { // for metro red line
            startStationArray = getResources().getStringArray(R.array.transfer_m2);
        } else if (line.equals(metroLine1)) { // for metro green line
            startStationArray = getResources().getStringArray(R.array.transfer_m1);
        } else if (line.equals(tramLine1)) { // for tram line 1
            startStationArray = getResources().getStringArray(R.array.transfer_t1);
        } else if (line.equals(tramLine2)) { // for tram line 2
            startStationArray = getResources().getStringArray(R.array.transfer_t2);
        } else if (line.equals(tramLine3)) { // for tram line 3
            startStationArray = getResources().getStringArray(R.array.transfer_t3);
        } else if (line.equals(subwayLine1)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s1);
        } else if (line.equals(subwayLine2)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s2);
        } else if (line.equals(subwayLine3)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s3);
        } else if (line.equals(subwayLine4)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s4);
        }
        // For the different renamed stations -> use the new names in the dropdowns
        String startStationFiltered = startStation;
        // Only the six stations known by two names get an alternate: resolveStationAlias gives the
        // name they carry on this line, so the loop drops the start station whichever of the two
        // names the array uses.
        if (startStation.equals(getResources().getString(R.string.changeNameFaliro)) ||
                startStation.equals(getResources().getString(R.string.changeNameSef)) ||
                startStation.equals(getResources().getString(R.string.changeNameFix)) ||
                startStation.equals(getResources().getString(R.string.changeNameSiggrouFix)) ||
                startStation.equals(getResources().getString(R.string.changeNameAthina)) ||
                startStation.equals(getResources().getString(R.string.changeNameStLarisis))) {
            startStationFiltered = resolveStationAlias(line, startStation);
        }
        // If the transfer 1 station is the starting station, do not display it
        for (int j = 0; j < startStationArray.length; j++) {
            // Entries have the form name (short)_offset; for a made-up entry "Alpha (X)_3", s[0]
            // is "Alpha (X)", s[1] is "3" and startStationTemp is "Alpha". Only s[0] is read here,
            // so the offset plays no part in the filter.
            String s[] = startStationArray[j].split("_");
            String s1[] = s[0].split("\\(");
            String startStationTemp = s1[0].trim();

            // Skip the currently selected station from the list
            if (startStationTemp.equals(startStation) || (startStationTemp.equals(startStationFiltered))) {
                continue;
            } else {
                // Keeps s[0] without the offset, so the spinner shows "Alpha (X)" and the listener
                // below can split the short line name back off.
                transferStationList.add(s[0]);
            }
        }

        transferStation1Spinner = findViewById(R.id.SpinnerTransferStation1);
        ArrayAdapter<String> adapterDynamic = new ArrayAdapter<String>(this,
                R.layout.sp_layout_center, transferStationList);
        adapterDynamic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter means a new selection, which the listener attached below receives and
        // turns into a refill of transfer 2.
        transferStation1Spinner.setAdapter(adapterDynamic);

        restoreSelection(transferStation1Spinner, "transfer1", false);
        /* End - Dynamic part that loads Spinner selection for Transfer Station 1 */
        /* Event Handling for transfer station selection */
        // Add an ItemSelectedListener on the transferStation spinner
        transferStation1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Splits at "(": for "Alpha (X)", names[0] trimmed is "Alpha" and names[1] is
                // "X)", which loses its ")" to give "X". An item without "(" leaves names with one
                // element and throws at names[1].
                String selItem = transferStation1Spinner.getSelectedItem().toString();
                String[] names = selItem.split("\\(");
                String transferLineShort = names[1].replaceAll("\\)", "");
                String transferStationName = names[0].trim();
                String transferLine;
                // Change the transfer background according to the line of the selected station
                if (transferLineShort.equals(getResources().getString(R.string.transferShortM1))) {
                    transferLine = metroLine1;
                    transfer1View.setBackgroundColor(Color.parseColor("#a7dea0"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM2))) {
                    transferLine = metroLine2;
                    transfer1View.setBackgroundColor(Color.parseColor("#fdb8b7"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM3))) {
                    transferLine = metroLine3;
                    transfer1View.setBackgroundColor(Color.parseColor("#b6cbfc"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT1))) {
                    transferLine = tramLine1;
                    transfer1View.setBackgroundColor(Color.parseColor("#d3f484"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT2))) {
                    transferLine = tramLine2;
                    transfer1View.setBackgroundColor(Color.parseColor("#f4e084"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT3))) {
                    transferLine = tramLine3;
                    transfer1View.setBackgroundColor(Color.parseColor("#ebf484"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP1))) {
                    transferLine = subwayLine1;
                    transfer1View.setBackgroundColor(Color.parseColor("#f2d28c"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP2))) {
                    transferLine = subwayLine2;
                    transfer1View.setBackgroundColor(Color.parseColor("#b8b6fc"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP3))) {
                    transferLine = subwayLine3;
                    transfer1View.setBackgroundColor(Color.parseColor("#f2b08c"));
                } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP4))) {
                    transferLine = subwayLine4;
                    transfer1View.setBackgroundColor(Color.parseColor("#a0debd"));
                } else {
                    // Left null when the short name matches none of the ten strings; the
                    // background then keeps its previous color.
                    transferLine = null;
                }
                // Load available transfer stations depending on the selected Transfer 1 station
                loadTransfer2Stations(transferLine, transferStationName);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerL: unselected";
                showMessage(msg);
            }
        });
    }

    // Displays the available transferStation2 for stations linked to the Transfer 1 station
    public void loadTransfer2Stations(final String selectedLine, final String tr1Station) {
        // Fills the transfer 2 spinner from the transfer array of the line transfer 1 belongs to,
        // with None first and transfer 1 left out under either name; its listener then decides
        // where the final leg starts and refills the final stations.
        String[] startStationArray = null;

        // Save the variables for later use
        transfer2Line = selectedLine;
        // Defaults that describe a trip without a second transfer until the listener runs: the
        // final leg would start at transfer 1 on its line.
        transfer2Station = tr1Station;
        // Use a proper copy constructor to create the new list
        List<String> transferStationList2 = new ArrayList<String>();

        if (selectedLine.equals(metroLine3)) { // for metro blue line
            startStationArray = getResources().getStringArray(R.array.transfer_m3);
        } else if (selectedLine.equals(metroLine2)) { // for metro red line
            startStationArray = getResources().getStringArray(R.array.transfer_m2);
        } else if (selectedLine.equals(metroLine1)) { // for metro green line
            startStationArray = getResources().getStringArray(R.array.transfer_m1);
        } else if (selectedLine.equals(tramLine1)) { // for tram line 1
            startStationArray = getResources().getStringArray(R.array.transfer_t1);
        } else if (selectedLine.equals(tramLine2)) { // for tram line 2
            startStationArray = getResources().getStringArray(R.array.transfer_t2);
        } else if (selectedLine.equals(tramLine3)) { // for tram line 3
            startStationArray = getResources().getStringArray(R.array.transfer_t3);
        } else if (selectedLine.equals(subwayLine1)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s1);
        } else if (selectedLine.equals(subwayLine2)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s2);
        } else if (selectedLine.equals(subwayLine3)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s3);
        } else if (selectedLine.equals(subwayLine4)) {
            startStationArray = getResources().getStringArray(R.array.transfer_s4);
        }
        // For the different renamed stations -> use the new names in the dropdowns
        if (tr1Station.equals(getResources().getString(R.string.changeNameFaliro)) ||
                tr1Station.equals(getResources().getString(R.string.changeNameSef)) ||
                tr1Station.equals(getResources().getString(R.string.changeNameFix)) ||
                tr1Station.equals(getResources().getString(R.string.changeNameSiggrouFix)) ||
                tr1Station.equals(getResources().getString(R.string.changeNameAthina)) ||
                tr1Station.equals(getResources().getString(R.string.changeNameStLarisis))) {
            // For a renamed station the field switches to the name it has on selectedLine, e.g.
            // with tramLine3 a changeNameFix transfer 1 becomes changeNameSiggrouFix, while
            // tr1Station keeps the spinner's name for the filter below.
            transfer2Station = resolveStationAlias(selectedLine, transfer2Station);
        }
        // Add a "None" option if there is no need to do another transfer to the last line
        transferStationList2.add(getResources().getString(R.string.none));
        /* If the station is the transfer 1 station (under either name), do not display it */
        for (int j = 0; j < startStationArray.length; j++) {
            // Same name (short)_offset parsing as for transfer 1; None was added before the loop,
            // so it is always at position 0.
            String s[] = startStationArray[j].split("_");
            String s1[] = s[0].split("\\(");
            String startStationTemp = s1[0].trim();
            // Drops transfer 1 under both the spinner's name and this line's name for it, so the
            // same station cannot be picked twice in a row.
            if (startStationTemp.equals(tr1Station) || (startStationTemp.equals(transfer2Station))) continue;
            else transferStationList2.add(s[0]);
        }

        transferStation2Spinner = findViewById(R.id.SpinnerTransferStation2);
        ArrayAdapter<String> adapterDynamic = new ArrayAdapter<String>(this,
                R.layout.sp_layout_center, transferStationList2);
        adapterDynamic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // As with transfer 1, the new adapter's selection reaches the listener below; with no
        // saved value that is None at position 0, so a freshly chosen transfer 1 starts out as a
        // two-leg trip.
        transferStation2Spinner.setAdapter(adapterDynamic);

        restoreSelection(transferStation2Spinner, "transfer2", false);
        /* End - Dynamic part that loads Spinner selection for Transfer Station 2 */
        // Add an ItemSelectedListener on the transferStation spinner
        transferStation2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selItem = transferStation2Spinner.getSelectedItem().toString();
                // None means the final leg starts at transfer 1: the station and line go back to
                // transfer 1's spinner name and line, the transfer 2 tile turns grey, and
                // noTransfer tells sendMessage and showInfo to use two legs.
                if (selItem.equals(getResources().getString(R.string.none))) {
                    // de-activate the 2nd transfer spinner
                    transfer2View.setBackgroundColor(Color.parseColor("#dddddd"));
                    transfer2Station = tr1Station;
                    transfer2Line = selectedLine;
                    noTransfer = true;
                } else {
                    noTransfer = false;
                    // Same split as for transfer 1: the trimmed name becomes the final leg's start
                    // and the short name decides its line.
                    String[] names = selItem.split("\\(");
                    String transferLineShort = names[1].replaceAll("\\)", "");
                    String transferStationName = names[0].trim();
                    transfer2Station = transferStationName;
                    // Change the transfer 2 background according to the line of the selected station
                    if (transferLineShort.equals(getResources().getString(R.string.transferShortM1))) {
                        transfer2Line = metroLine1;
                        transfer2View.setBackgroundColor(Color.parseColor("#a7dea0"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM2))) {
                        transfer2Line = metroLine2;
                        transfer2View.setBackgroundColor(Color.parseColor("#fdb8b7"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM3))) {
                        transfer2Line = metroLine3;
                        transfer2View.setBackgroundColor(Color.parseColor("#b6cbfc"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT1))) {
                        transfer2Line = tramLine1;
                        transfer2View.setBackgroundColor(Color.parseColor("#d3f484"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT2))) {
                        transfer2Line = tramLine2;
                        transfer2View.setBackgroundColor(Color.parseColor("#f4e084"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT3))) {
                        transfer2Line = tramLine3;
                        transfer2View.setBackgroundColor(Color.parseColor("#ebf484"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP1))) {
                        transfer2Line = subwayLine1;
                        transfer2View.setBackgroundColor(Color.parseColor("#f2d28c"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP2))) {
                        transfer2Line = subwayLine2;
                        transfer2View.setBackgroundColor(Color.parseColor("#b8b6fc"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP3))) {
                        transfer2Line = subwayLine3;
                        transfer2View.setBackgroundColor(Color.parseColor("#f2b08c"));
                    } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP4))) {
                        transfer2Line = subwayLine4;
                        transfer2View.setBackgroundColor(Color.parseColor("#a0debd"));
                    }
                }
                // Load available final stations depending on the line of the last transfer
                loadFinishStations(transfer2Line, transfer2Station);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerL: unselected";
                showMessage(msg);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen in an order later steps depend on: views are bound before their click
        // listeners are set, the transport spinner gets its adapter before its saved value is
        // restored, and the seek bar is found before restoreSelection writes the bar value into
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_combo);
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize toolbar
        setupActionBar(false);
        getSupportActionBar().setTitle("Combo Rest");
        // First time run welcome dialog
        showWelcomeDialog();

        // Full names of the three transports; they are also the TransportAdapter items, so
        // getSelectedItem in the listener below returns one of these even though the closed
        // spinner shows the short form.
        final String[] transports = getResources().getStringArray(R.array.trans_combo_full);

        /* Start of Spinner configuration */
        lineBar = findViewById(R.id.trans);
        /* Get text views from layout*/
        bindViews();

        /* Load the Transportation Spinner (Spinner1) with Available transports */
        transportSpinner = findViewById(R.id.SpinnerTrans);
        TransportAdapter transAdapter = new TransportAdapter(this, R.layout.sp_layout_center, transports);
        transportSpinner.setAdapter(transAdapter);

        // Restored before the listener is attached; the selection the spinner then reports is
        // handled by the listener registered below, which loads the line list for that transport.
        restoreSelection(transportSpinner, "mean", false);

        /* Setup the stations spinner adapter */
        lineSpinner = findViewById(R.id.SpinnerLine);
        ArrayAdapter<CharSequence> lineAdapter = ArrayAdapter.createFromResource(this, R.array.linelist,
                R.layout.sp_layout_center);
        lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        /* End setup of stations spinner */

        // Add an ItemSelectedListener on the transport spinner
        transportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedTransport = transportSpinner.getSelectedItem().toString();
                // Positions 0, 1 and 2 of trans_combo_full set lineType to 0, 1 or 2 and load
                // linelist, linelistTram or linelistSub; each branch also calls
                // setupStationSpinners, which registers the line and start station listeners
                // again, and a name matching none of the three does nothing.
                if (selectedTransport.equals((transports[0]))) {
                    lineType = 0;
                    loadLineSpinner(R.array.linelist);
                    setupStationSpinners();
                } else if (selectedTransport.equals(transports[1])) {
                    lineType = 1;
                    loadLineSpinner(R.array.linelistTram);
                    setupStationSpinners();
                } else if (selectedTransport.equals(transports[2])) {
                    lineType = 2;
                    loadLineSpinner(R.array.linelistSub);
                    setupStationSpinners();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerL: unselected";
                showMessage(msg);
            }
        });

        //  Add an OnClickListener on the transfer 1 textview
        transfer1View.setOnClickListener(new View.OnClickListener() {
            // Computes the first leg and shows its estimate; it needs the line, start station and
            // transfer 1 spinners to hold items.
            public void onClick(View v) {
                updateStartTime(true);

            }
        });
        //  Add an OnClickListener on the transfer 2 textview
        transfer2View.setOnClickListener(new View.OnClickListener() {
            // Computes the transfer 1 to transfer 2 leg with a toast; with None selected nothing
            // is computed or shown.
            public void onClick(View v) {
                updateTransfer2Time(true);
            }
        });
        //  Add an OnClickListener on the final station textview
        finishView.setOnClickListener(new View.OnClickListener() {
            // Computes the last leg from whichever transfer is last and shows its estimate.
            public void onClick(View v) {
                updateFinishTime(true);
            }
        });

        /* Setup seek bar scrolling */
        seekBarValue = findViewById(R.id.textview);
        // Found before the bar restore below, which writes into both seekBar and seekBarValue.
        seekBar = findViewById(R.id.seekbar);

        // Fix the seek bar color
        seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorOrange), PorterDuff.Mode.SRC_IN);
        // SRC_IN keeps the drawable's shape and replaces its color with the filter color, so the
        // track above and the thumb here both appear in the same orange.
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.colorOrange), PorterDuff.Mode.SRC_IN);

        /* Restore the seek bar value */
        restoreSelection(null, "bar", false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // The label is padded with a space on each side here, unlike the plain number
                // restoreSelection writes.
                seekBarValue.setText(" " + progressValue + " ");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /* Handle the menu selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Single starts MainActivity and finishes this one, so back does not return to the combo
        // screen; favorites opens on top without finishing. The method returns true for every
        // item, including any that neither branch matches.
        int itemId = item.getItemId();

        if (itemId == R.id.action_single) {
            // Start Single Activity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.action_fav) {
            // Start Favorites Activity
            Intent intent = new Intent(this, FavoritesActivity.class);
            MainActivityCombo.this.startActivity(intent);
        }
        return true;
    }

    @Override
    public void bindViews() {
        // Finds the combo views and gives all eleven text views and buttons the Roboto-Light
        // typeface loaded from assets; onCreate calls it before setting click listeners on
        // transfer1View, transfer2View and finishView, which would otherwise still be null.
        fromView = findViewById(R.id.from);
        transferSView = findViewById(R.id.transferS);
        transfer1View = findViewById(R.id.transfer1);
        transfer2View = findViewById(R.id.transfer2);
        toView = findViewById(R.id.to);
        finishView = findViewById(R.id.finish);
        goButton = findViewById(R.id.buttonGo);
        infoButton = findViewById(R.id.buttonInfo);
        firstLabel = findViewById(R.id.textviewFirst);
        lastLabel = findViewById(R.id.textviewLast);
        // R.id.textview is the same view onCreate later binds to seekBarValue, so headerView and
        // the seek bar label are one view and it gets this typeface.
        headerView = findViewById(R.id.textview);

        // Set custom font on text views
        Typeface robotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        // One Typeface, created from the asset once per bindViews call, is shared by every view
        // below.
        fromView.setTypeface(robotoLight);
        transferSView.setTypeface(robotoLight);
        transfer1View.setTypeface(robotoLight);
        transfer2View.setTypeface(robotoLight);
        toView.setTypeface(robotoLight);
        finishView.setTypeface(robotoLight);
        goButton.setTypeface(robotoLight);
        infoButton.setTypeface(robotoLight);
        firstLabel.setTypeface(robotoLight);
        lastLabel.setTypeface(robotoLight);
        headerView.setTypeface(robotoLight);
        // Lighten ups the Go, Info button colors a bit
        goButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x00222222));
        // LightingColorFilter multiplies each color channel by the first value, white, which
        // leaves it unchanged, then adds the second value, so every channel of both backgrounds
        // rises by the same fixed amount.
        infoButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0x00222222));
    }

    /**
     * Called on every transport change; registers the line spinner listener, which loads start
     * stations and colors lineBar, and the start station listener, which fills transfer 1. Setting
     * a listener replaces the previous one, so only one of each stays active.
     */
    public void setupStationSpinners() {
        startStationSpinner = findViewById(R.id.SpinnerStartStation);
        startAdapter = ArrayAdapter.createFromResource(this, R.array.startStationlistGreen,
                R.layout.sp_layout_center);
        startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Add an ItemSelectedListener on the Line spinner. As soon as a line is selected, fill the available choices
        // for the start station spinner
        lineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The line text is matched against the ten line constants; startLine is what the
                // start station listener later passes on, so it must name the same line as the
                // list loaded in each branch.
                String line = lineSpinner.getSelectedItem().toString();
                // Set the spinner display accordingly
                if (line.equals(metroLine3)) {
                    startLine = metroLine3;
                    loadStartStations(R.array.startStationlistBlue);
                    // Modify the color of the top bar
                    lineBar.setBackgroundColor(Color.parseColor("#b6cbfc"));
                } else if (line.equals(metroLine2)) {
                    startLine = metroLine2;
                    loadStartStations(R.array.startStationlistRed);
                    // Adjust the color of the first part of the page
                    lineBar.setBackgroundColor(Color.parseColor("#fdb8b7"));
                } else if (line.equals(metroLine1)) { // the green color
                    startLine = metroLine1;
                    loadStartStations(R.array.startStationlistGreen);
                    // Adjust the color of the first part of the page
                    lineBar.setBackgroundColor(Color.parseColor("#a7dea0"));
                } else if (line.equals(tramLine1)) {
                    startLine = tramLine1;
                    loadStartStations(R.array.startStationlistTram1);
                    // Adjust the color of the first part of the page
                    lineBar.setBackgroundColor(Color.parseColor("#d3f484"));
                } else if (line.equals(tramLine2)) {
                    startLine = tramLine2;
                    loadStartStations(R.array.startStationlistTram2);
                    // Adjust the color of the first part of the page
                    lineBar.setBackgroundColor(Color.parseColor("#f4e084"));
                } else if (line.equals(tramLine3)) {
                    startLine = tramLine3;
                    loadStartStations(R.array.startStationlistTram3);
                    // Adjust the color of the first part of the page
                    lineBar.setBackgroundColor(Color.parseColor("#ebf484"));
                } else if (line.equals(subwayLine1)) {
                    startLine = subwayLine1;
                    loadStartStations(R.array.startStationlistSub1);
                    lineBar.setBackgroundColor(Color.parseColor("#f2d28c"));
                } else if (line.equals(subwayLine2)) {
                    startLine = subwayLine2;
                    loadStartStations(R.array.startStationlistSub2);
                    lineBar.setBackgroundColor(Color.parseColor("#b8b6fc"));
                } else if (line.equals(subwayLine3)) {
                    startLine = subwayLine3;
                    loadStartStations(R.array.startStationlistSub3);
                    lineBar.setBackgroundColor(Color.parseColor("#f2b08c"));
                } else if (line.equals(subwayLine4)) {
                    startLine = subwayLine4;
                    loadStartStations(R.array.startStationlistSub4);
                    lineBar.setBackgroundColor(Color.parseColor("#a0debd"));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerL: unselected";
                showMessage(msg);
            }
        });

        startStationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Saves the chosen start station and its position, then refills transfer 1 for
                // startLine, which moves the cascade on toward the final stations.
                startStation = startStationSpinner.getSelectedItem().toString();
                startStationPosition = pos;
                // Try to load the possible transfer stations -- DYNAMIC Spinner part
                loadTransfer1Stations(startLine, startStation);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerS: unselected";
                showMessage(msg);
            }
        });
    }

    /** Computes all legs of the route and opens the route display */
    @Override
    public void sendMessage(View view) {
        // Firebase event
        Bundle bundle = new Bundle();
        // Logs a SELECT_CONTENT event named Go_clicked with the screen set to Combo before any
        // route work.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Go_clicked");
        bundle.putString("Screen", "Combo");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        //For first part
        updateStartTime(false);
        // Second part
        updateTransfer2Time(false);
        // Third part
        updateFinishTime(false);

        // The three legs were just recomputed in order without toasts; each update copies its
        // results into its own fields because they all read the same inherited fields. With None,
        // updateTransfer2Time stores nothing, which is why the else branch below uses the
        // third-leg fields for its second route.
        String tr1Station;
        // Three routes: start to transfer 1 on firstLine, transfer 1 to transfer 2 on secondLine,
        // and transfer 2 to the final station on thirdLine.
        if (!noTransfer) {
            String transferStation1 = String.valueOf(transferStation1Spinner.getSelectedItem());
            // Spinner items have the form "Station (Short)".
            String[] names1 = transferStation1.split("\\(");
            tr1Station = names1[0].trim();
            // For Transfer 2
            String transferStation2 = String.valueOf(transferStation2Spinner.getSelectedItem());
            String[] names2 = transferStation2.split("\\(");
            String tr2Station = names2[0].trim();

            // Start the new intent display
            Intent intent = new Intent(this, DisplayInfoActivityCombo.class);
            // SharedState is used to pass the routes
            SharedState.routes = new ArrayList<Route>();
            // Fill the stored routes object
            // First Station
            Route routeFirst = new Route(String.valueOf(startStationSpinner.getSelectedItem()),
                    firstStation, firstStations, firstTimes, firstLine, firstTime, firstStopCount,
                    firstForward, firstTravelTime, seekBar.getProgress());
            // SharedState.routes is replaced by a new list on each tap and filled before
            // startActivity, so DisplayInfoActivityCombo gets its routes from this static field
            // rather than from intent extras; routes are added in travel order and each carries
            // the seek bar's current progress.
            SharedState.routes.add(routeFirst);
            // Route second -- Transfer Station 1
            Route routeTr1 = new Route(tr1Station, secondStation, secondStations, secondTimes,
                    secondLine, secondTime, secondStopCount, secondForward, secondTravelTime, seekBar.getProgress());
            SharedState.routes.add(routeTr1);
            // Route third -- Transfer Station 2
            Route routeTr2 = new Route(tr2Station, String.valueOf(finishStationSpinner.getSelectedItem()), thirdStations,
                    thirdTimes, thirdLine, thirdTime, thirdStopCount, thirdForward, thirdTravelTime, seekBar.getProgress());
            // The third route starts at transfer 2's spinner name, while the second route ends at
            // secondStation, the name updateTransfer2Time matched on the second leg's line.
            SharedState.routes.add(routeTr2);
            // Start the new activity
            startActivity(intent);
        } else {
            // For Transfer 1
            String transferStation1 = String.valueOf(transferStation1Spinner.getSelectedItem());
            String[] names1 = transferStation1.split("\\(");
            // Two routes when transfer 2 is None: the second runs from transfer 1 to the final
            // station with the third-leg fields, because updateFinishTime measured that leg from
            // transfer 1 in this case.
            tr1Station = names1[0].trim();
            // Start the new intent display
            Intent intent = new Intent(this, DisplayInfoActivityCombo.class);
            // SharedState is used to pass the routes
            SharedState.routes = new ArrayList<Route>();
            // Fill the stored routes object
            // First Station
            Route routeFirst = new Route(String.valueOf(startStationSpinner.getSelectedItem()),
                    firstStation, firstStations, firstTimes, firstLine, firstTime, firstStopCount,
                    firstForward, firstTravelTime, seekBar.getProgress());
            SharedState.routes.add(routeFirst);
            // Route second -- Transfer Station 1
            Route routeTr1 = new Route(tr1Station, String.valueOf(finishStationSpinner.getSelectedItem()),
                    thirdStations, thirdTimes, thirdLine, thirdTime, thirdStopCount, thirdForward, thirdTravelTime, seekBar.getProgress());
            SharedState.routes.add(routeTr1);
            // Start the new activity
            startActivity(intent);
        }
    }

    // Shows a dialog with the details of every leg of the route
    public void showInfo(View view) {
        // First part
        updateStartTime(false);
        // Second part
        updateTransfer2Time(false);
        // Third part
        updateFinishTime(false);

        // Recomputes the legs in the same order as sendMessage, then lists each leg's line,
        // endpoints, minutes and stops in a dialog; with None the dialog has two legs, the second
        // built from the third-leg fields.
        String infoMessage;

        if (!noTransfer) {
            String transferStation1 = String.valueOf(transferStation1Spinner.getSelectedItem());
            String[] names1 = transferStation1.split("\\(");
            String tr1Station = names1[0].trim();
            String transferStation2 = String.valueOf(transferStation2Spinner.getSelectedItem());
            String[] names2 = transferStation2.split("\\(");
            String tr2Station = names2[0].trim();

            // Each leg's block is its route label, the line, "from -> to", then toastA, the
            // minutes, toastB and the stop count, joined by lineSeparator with an empty line
            // between blocks.
            infoMessage = getResources().getString(R.string.route1) + lineSeparator + getResources().getString(R.string.routeLine) +
                    firstLine + lineSeparator +
                    getResources().getString(R.string.route) + startStationSpinner.getSelectedItem() + " -> " +
                    firstStation + lineSeparator +
                    getResources().getString(R.string.toastA) + firstMinutes + getResources().getString(R.string.toastB) +
                    firstStops + lineSeparator + lineSeparator +
                    getResources().getString(R.string.route2) + lineSeparator + getResources().getString(R.string.routeLine) +
                    secondLine + lineSeparator +
                    getResources().getString(R.string.route) + tr1Station + " -> " +
                    secondStation + lineSeparator +
                    getResources().getString(R.string.toastA) + secondMinutes + getResources().getString(R.string.toastB) +
                    secondStops + lineSeparator + lineSeparator +
                    getResources().getString(R.string.route3) + lineSeparator + getResources().getString(R.string.routeLine) +
                    thirdLine + lineSeparator +
                    getResources().getString(R.string.route) + tr2Station + " -> " +
                    finishStationSpinner.getSelectedItem() + lineSeparator +
                    getResources().getString(R.string.toastA) + thirdMinutes + getResources().getString(R.string.toastB) +
                    thirdStops;

        } else {
            // For Transfer 1
            String transferStation1 = String.valueOf(transferStation1Spinner.getSelectedItem());
            String[] names1 = transferStation1.split("\\(");
            String tr1Station = names1[0].trim();
            infoMessage = getResources().getString(R.string.route1) + lineSeparator + getResources().getString(R.string.routeLine) +
                    firstLine + lineSeparator +
                    getResources().getString(R.string.route) + startStationSpinner.getSelectedItem() + " -> " +
                    firstStation + lineSeparator +
                    getResources().getString(R.string.toastA) + firstMinutes + getResources().getString(R.string.toastB) +
                    firstStops + lineSeparator + lineSeparator +
                    getResources().getString(R.string.route2) + lineSeparator + getResources().getString(R.string.routeLine) +
                    thirdLine + lineSeparator +
                    getResources().getString(R.string.route) + tr1Station + " -> " +
                    finishStationSpinner.getSelectedItem() + lineSeparator +
                    getResources().getString(R.string.toastA) + thirdMinutes + getResources().getString(R.string.toastB) +
                    thirdStops;
        }
        // Unlike the welcome dialog this one is cancelable, and its back button's empty listener
        // just lets the dialog close.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.routeInfoTitle)
                .setMessage(infoMessage)
                .setNegativeButton(R.string.routeInfoBack, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    // Loads the final station spinner with the stations of the given line, except the given station
    public void loadFinishStations(final String selectedLine, final String inputStation) {
        // Fills the final station spinner from the full station list of the given line, skipping
        // the station the last leg starts from, and relabels and recolors finishView for that
        // line.
        String[] startStationArray = null;
        // Use a proper copy constructor to create the new list
        List<String> finishStationList = new ArrayList<String>();

        // toM goes with the metroLine constants, toT with the tramLine ones and toP with the
        // subwayLine ones; an unmatched line leaves startStationArray null and the loop below
        // fails.
        if (selectedLine.equals(metroLine3)) { // for metro blue line
            finishView.setText(getResources().getString(R.string.toM));
            finishView.setBackgroundColor(Color.parseColor("#b6cbfc"));
            startStationArray = getResources().getStringArray(R.array.startStationlistBlue);
        } else if (selectedLine.equals(metroLine2)) { // for metro red line
            finishView.setText(getResources().getString(R.string.toM));
            finishView.setBackgroundColor(Color.parseColor("#fdb8b7"));
            startStationArray = getResources().getStringArray(R.array.startStationlistRed);
        } else if (selectedLine.equals(metroLine1)) { // for metro green line
            finishView.setText(getResources().getString(R.string.toM));
            finishView.setBackgroundColor(Color.parseColor("#a7dea0"));
            startStationArray = getResources().getStringArray(R.array.startStationlistGreen);
        } else if (selectedLine.equals(tramLine1)) { // for tram line 1
            finishView.setText(getResources().getString(R.string.toT));
            finishView.setBackgroundColor(Color.parseColor("#d3f484"));
            startStationArray = getResources().getStringArray(R.array.startStationlistTram1);
        } else if (selectedLine.equals(tramLine2)) { // for tram line 2
            finishView.setText(getResources().getString(R.string.toT));
            finishView.setBackgroundColor(Color.parseColor("#f4e084"));
            startStationArray = getResources().getStringArray(R.array.startStationlistTram2);
        } else if (selectedLine.equals(tramLine3)) { // for tram line 3
            finishView.setText(getResources().getString(R.string.toT));
            finishView.setBackgroundColor(Color.parseColor("#ebf484"));
            startStationArray = getResources().getStringArray(R.array.startStationlistTram3);
        } else if (selectedLine.equals(subwayLine1)) {
            finishView.setText(getResources().getString(R.string.toP));
            finishView.setBackgroundColor(Color.parseColor("#f2d28c"));
            startStationArray = getResources().getStringArray(R.array.startStationlistSub1);
        } else if (selectedLine.equals(subwayLine2)) {
            finishView.setText(getResources().getString(R.string.toP));
            finishView.setBackgroundColor(Color.parseColor("#b8b6fc"));
            startStationArray = getResources().getStringArray(R.array.startStationlistSub2);
        } else if (selectedLine.equals(subwayLine3)) {
            finishView.setText(getResources().getString(R.string.toP));
            finishView.setBackgroundColor(Color.parseColor("#f2b08c"));
            startStationArray = getResources().getStringArray(R.array.startStationlistSub3);
        } else if (selectedLine.equals(subwayLine4)) {
            finishView.setText(getResources().getString(R.string.toP));
            finishView.setBackgroundColor(Color.parseColor("#a0debd"));
            startStationArray = getResources().getStringArray(R.array.startStationlistSub4);
        }
        /* Do not display the station the last leg starts from */
        for (int j = 0; j < startStationArray.length; j++) {
            // Entries here are compared whole, not split, so inputStation must be spelled exactly
            // as in this array. Removing it shifts every later station down one position, which
            // updateFinishTime allows for when it counts stops.
            if (startStationArray[j].equals(inputStation)) continue;
            else finishStationList.add(startStationArray[j]);
        }

        finishStationSpinner = findViewById(R.id.SpinnerFinishStation);
        ArrayAdapter<String> adapterDynamic = new ArrayAdapter<String>(this,
                R.layout.sp_layout_center, finishStationList);
        adapterDynamic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With no saved value the spinner starts on position 0, the first station that remains.
        finishStationSpinner.setAdapter(adapterDynamic);

        restoreSelection(finishStationSpinner, "finish", true);
        /* End - Dynamic part that loads Spinner selection for the final station */
        // Add an ItemSelectedListener on the final station spinner
        finishStationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The listener keeps nothing; updateFinishTime, sendMessage and showInfo read the
                // spinner's current item whenever they need it.
                finishStationSpinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                CharSequence msg = "SpinnerL: unselected";
                showMessage(msg);

            }
        });
    }

    /* Function that receives as input a station and returns the name it has on the given line */
    public String resolveStationAlias(String line, String station) {
        // No name resolving is done for the metro blue line

        if (!line.equals(metroLine3)) {

            // Swaps a renamed station for the name it has on the given line, doing the reverse
            // pairs of mapStationAlias: on tramLine1 changeNameSef becomes changeNameFaliro, on
            // subwayLine2 changeNameAthina becomes changeNameStLarisis. Other stations come back
            // unchanged; the two transfer loaders use it to hide a station under both of its
            // names.
            if (line.equals(metroLine2)) { // for red line
                if (station.equals(getResources().getString(R.string.changeNameSiggrouFix))) {
                    station = getResources().getString(R.string.changeNameFix);
                } else if (station.equals(getResources().getString(R.string.changeNameStLarisis))) {
                    station = getResources().getString(R.string.changeNameAthina);
                }
            } else if (line.equals(metroLine1)) { // for green line
                if (station.equals(getResources().getString(R.string.changeNameFaliro))) {
                    station = getResources().getString(R.string.changeNameSef);
                }
            } else if (line.equals(tramLine1)) { // for tram line 1
                if (station.equals(getResources().getString(R.string.changeNameSef))) {
                    station = getResources().getString(R.string.changeNameFaliro);
                }
            } else if (line.equals(tramLine2)) { // for tram line 2
                if (station.equals(getResources().getString(R.string.changeNameFix))) {
                    station = getResources().getString(R.string.changeNameSiggrouFix);
                } else if (station.equals(getResources().getString(R.string.changeNameSef))) {
                    station = getResources().getString(R.string.changeNameFaliro);
                }
            } else if (line.equals(tramLine3)) { // for tram line 3
                if (station.equals(getResources().getString(R.string.changeNameFix))) {
                    station = getResources().getString(R.string.changeNameSiggrouFix);
                }
            } else if (line.equals(subwayLine1)) {
                if (station.equals(getResources().getString(R.string.changeNameAthina))) {
                    station = getResources().getString(R.string.changeNameStLarisis);
                }
            } else if (line.equals(subwayLine2)) {
                if (station.equals(getResources().getString(R.string.changeNameAthina))) {
                    station = getResources().getString(R.string.changeNameStLarisis);
                }
            } else if (line.equals(subwayLine3)) {
                if (station.equals(getResources().getString(R.string.changeNameAthina))) {
                    station = getResources().getString(R.string.changeNameStLarisis);
                }
            } else if (line.equals(subwayLine4)) {
                if (station.equals(getResources().getString(R.string.changeNameAthina))) {
                    station = getResources().getString(R.string.changeNameStLarisis);
                }
            }

        }
        return station;
    }

    /**
     * Computes the last leg, from the last transfer to the selected final station on that
     * transfer's line, and stores it in the third-leg fields used by both the two-leg and the
     * three-leg routes.
     */
    public void updateFinishTime(boolean showToast) {
        // Compute estimated travel time between the last transfer station and the final station
        CharSequence msg;
        // Both transfer spinners must hold items; the transfer 2 text decides which transfer the
        // leg starts from.
        String selItem1 = transferStation1Spinner.getSelectedItem().toString();
        String selItem2 = transferStation2Spinner.getSelectedItem().toString();
        String transferLineShort = "";
        String currentTransferStation = "";

        // With None the leg starts at transfer 1, so transfer 1's name (short) text is split;
        // otherwise transfer 2's. The None text itself is never split.
        if (selItem2.equals(getResources().getString(R.string.none))) {
            String[] names = selItem1.split("\\(");
            transferLineShort = names[1].replaceAll("\\)", "");
            currentTransferStation = names[0].trim();
        } else {
            String[] names = selItem2.split("\\(");
            transferLineShort = names[1].replaceAll("\\)", "");
            currentTransferStation = names[0].trim();
        }

        // Get the line name and the starting times according to the input station
        String selectedLine = null;
        String[] startStationArray = null;

        // The short name chooses lineType, the line constant and the transfer array; if none
        // matches, both stay null and the loop below fails on the array length.
        if (transferLineShort.equals(getResources().getString(R.string.transferShortM1))) { // metro line 1
            lineType = 0;
            selectedLine = metroLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_m1);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM2))) { // metro line 2
            lineType = 0;
            selectedLine = metroLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_m2);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortM3))) {
            lineType = 0;
            selectedLine = metroLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_m3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT1))) {
            lineType = 1;
            selectedLine = tramLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_t1);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT2))) {
            lineType = 1;
            selectedLine = tramLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_t2);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT3))) {
            lineType = 1;
            selectedLine = tramLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_t3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP1))) {
            lineType = 2;
            selectedLine = subwayLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_s1);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP2))) {
            lineType = 2;
            selectedLine = subwayLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_s2);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP3))) {
            lineType = 2;
            selectedLine = subwayLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_s3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP4))) {
            lineType = 2;
            selectedLine = subwayLine4;
            startStationArray = getResources().getStringArray(R.array.transfer_s4);
        }

        // Stays 0 when the transfer station is not found in the array.
        int startTimeOffset = 0;
        // Find the correspondent time offset for transfer station
        for (int j = 0; j < startStationArray.length; j++) {
            String s[] = startStationArray[j].split("_");
            String s1[] = s[0].split("\\(");
            String startStationTemp = s1[0].trim();
            // Use the name the station has on this line
            if (needsRename(startStationTemp)) {
                startStationTemp = mapStationAlias(selectedLine, startStationTemp);
            }
            if (currentTransferStation.equals(startStationTemp)) {
                // s[1] is the offset, passed to updateTravelTime in the place where
                // updateStartTime passes a spinner position; the loop stops at the first match,
                // and a non-numeric s[1] throws NumberFormatException.
                startTimeOffset = Integer.parseInt(s[1]);
                break;
            }
        }
        // Call the update time with the routing direction
        travelTime = updateTravelTime(selectedLine, currentTransferStation, String.valueOf(finishStationSpinner.getSelectedItem()), startTimeOffset, finishStationSpinner.getSelectedItemPosition());
        // If the final station is past the transfer station, count one more stop
        if (finishStationSpinner.getSelectedItemPosition() >= startTimeOffset) stopCount++;

        // stopCount already includes one extra stop when the final station's spinner position is
        // at or past the transfer's offset: the finish list omits the transfer station, so later
        // positions sit one lower. With a full list A, B, C, D and the transfer B at offset 1, the
        // spinner holds A, C, D and D is at position 2 rather than 3.
        if (showToast == true) {
            // A different opening text for a last leg starting at transfer 1 (toast1c) or at
            // transfer 2 (toast1d).
            if (selItem2.equals(getResources().getString(R.string.none))) {
                msg = getResources().getString(R.string.toast1c) + Integer.toString(travelTime) + getResources().getString(R.string.toast2) + stopCount + getResources().getString(R.string.toast3);
            } else {
                msg = getResources().getString(R.string.toast1d) + Integer.toString(travelTime) + getResources().getString(R.string.toast2) + stopCount + getResources().getString(R.string.toast3);
            }
            showMessage(msg);
        }

        // Store the results of the last leg
        thirdLine = selectedLine;
        // stopCount goes into both thirdStops, printed by showInfo, and thirdStopCount, passed to
        // the Route.
        thirdMinutes = Integer.toString(travelTime);
        thirdStops = stopCount;
        thirdStations = segmentStations;
        thirdTimes = segmentTimes;
        thirdForward = forward;
        thirdTime = lastTime;
        thirdStopCount = stopCount;
        thirdTravelTime = travelTime;
    }

    /**
     * Replaces the line spinner's list with the lines of the chosen transport; the resulting
     * selection reaches the line listener from setupStationSpinners, and a favorites launch gets
     * its saved line back.
     */
    public void loadLineSpinner(int arrayId) {
        lineSpinner = findViewById(R.id.SpinnerLine);
        ArrayAdapter<CharSequence> lineAdapter = ArrayAdapter.createFromResource(this, arrayId,
                R.layout.sp_layout_center);
        lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineSpinner.setAdapter(lineAdapter);
        restoreSelection(lineSpinner, "line", false);
    }

    /**
     * Computes the middle leg, from transfer 1 to transfer 2 along the line transfer 1 belongs to,
     * and stores it in the second-leg fields. With transfer 2 on None it only sets lineType and
     * returns without computing or storing anything.
     */
    public void updateTransfer2Time(boolean showToast) {
        String selItem1 = transferStation1Spinner.getSelectedItem().toString();
        String selItem2 = transferStation2Spinner.getSelectedItem().toString();
        // Transfer 1's text is split at "(": the trimmed front is the station and the back without
        // ")" is the short line name.
        String[] names = selItem1.split("\\(");
        String transferLineShort = names[1].replaceAll("\\)", "");
        String currentTransferStation = names[0].trim();

        // Get the line name and the starting times according to the input station
        String selectedLine = null;
        String[] startStationArray = null;
        // The short name chooses lineType, the line constant and the transfer array; with no match
        // startStationArray stays null and the loop below fails when a real transfer 2 is set.
        if (transferLineShort.equals(getResources().getString(R.string.transferShortM1))) {
            lineType = 0;
            selectedLine = metroLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_m1);
        }
        if (transferLineShort.equals(getResources().getString(R.string.transferShortM2))) {
            lineType = 0;
            selectedLine = metroLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_m2);
        }
        if (transferLineShort.equals(getResources().getString(R.string.transferShortM3))) {
            lineType = 0;
            selectedLine = metroLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_m3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT1))) {
            lineType = 1;
            selectedLine = tramLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_t1);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT2))) {
            lineType = 1;
            selectedLine = tramLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_t2);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortT3))) {
            lineType = 1;
            selectedLine = tramLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_t3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP1))) {
            lineType = 2;
            selectedLine = subwayLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_s1);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP2))) {
            lineType = 2;
            selectedLine = subwayLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_s2);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP3))) {
            lineType = 2;
            selectedLine = subwayLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_s3);
        } else if (transferLineShort.equals(getResources().getString(R.string.transferShortP4))) {
            lineType = 2;
            selectedLine = subwayLine4;
            startStationArray = getResources().getStringArray(R.array.transfer_s4);
        }

        // Only a real transfer 2 is parsed; None skips the whole leg.
        if (!selItem2.equals(getResources().getString(R.string.none))) {
            String[] names2 = selItem2.split("\\(");
            String currentTransferStation2 = names2[0].trim();

            // Find the correspondent time offset for both transfer stations based on the array of the line
            String transfer1Station_checked, transfer2Station_checked;

            // For Transfer station #1
            transfer1Station_checked = currentTransferStation;
            // Transfer station #2
            transfer2Station_checked = currentTransferStation2;

            // Correct possible problems with renamed stations for Transfer station #1
            if (needsRename(currentTransferStation)) {
                // Map the station to new alias
                transfer1Station_checked = mapStationAlias(selectedLine, currentTransferStation);
            }

            // Both stay 0 when their station is not found; startTimeOffset locates transfer 1 and
            // startSpinner2Index transfer 2 in the array, and the pair becomes the start and end
            // positions given to updateTravelTime.
            int startTimeOffset = 0;
            int startSpinner2Index = 0;
            // find the corresponding stations and their delay offsets
            for (int j = 0; j < startStationArray.length; j++) {
                String s[] = startStationArray[j].split("_");
                String s1[] = s[0].split("\\(");
                String startStationTemp = s1[0].trim();

                // Use the name the listed station has on this line
                if (needsRename(startStationTemp)) {
                    // Listed names are mapped to this line's names, as the two transfer names are,
                    // so both sides compare in one naming; with subwayLine1, a listed
                    // changeNameStLarisis compares as changeNameAthina.
                    startStationTemp = mapStationAlias(selectedLine, startStationTemp);
                }
                // Correct possible problems with renamed stations for Transfer station #2
                if (needsRename(currentTransferStation2)) {
                    // Map the station to new alias
                    transfer2Station_checked = mapStationAlias(selectedLine, currentTransferStation2);
                }

                // The whole array is scanned without a break, so a later matching entry overwrites
                // an earlier offset; an entry matching transfer 2 is never also tested against
                // transfer 1. currentTransferStation2 takes the mapped name, which is what
                // secondStation stores.
                if (transfer2Station_checked.equals(startStationTemp)) {
                    startSpinner2Index = Integer.parseInt(s[1]);
                    currentTransferStation2 = transfer2Station_checked;
                } else if (transfer1Station_checked.equals(startStationTemp)) {
                    startTimeOffset = Integer.parseInt(s[1]);
                }
            }

            // We got the two time offsets, now call to get the travel time
            travelTime = updateTravelTime(selectedLine, currentTransferStation, currentTransferStation2, startTimeOffset, startSpinner2Index);
            // toast1b opens the estimate for this middle leg.
            if (showToast == true) {
                CharSequence msg = getResources().getString(R.string.toast1b) + Integer.toString(travelTime) + getResources().getString(R.string.toast2) + stopCount + getResources().getString(R.string.toast3);
                showMessage(msg);
            }

            // Store the results of the second leg
            secondStation = currentTransferStation2;
            // Copied right after updateTravelTime, before another leg's call can reuse the
            // inherited fields.
            secondLine = selectedLine;
            secondMinutes = Integer.toString(travelTime);
            secondStops = stopCount;
            secondStations = segmentStations;
            secondTimes = segmentTimes;
            secondForward = forward;
            secondTime = lastTime;
            secondStopCount = stopCount;
            secondTravelTime = travelTime;
        }
    }

    /**
     * Computes the first leg, from the selected start station to transfer 1 on the line chosen in
     * the line spinner, and stores it in the first-leg fields.
     */
    public void updateStartTime(boolean showToast) {
        // Compute estimated travel time between start station and transfer 1 station
        String selItem1 = lineSpinner.getSelectedItem().toString();
        // Transfer 1's "name (short)" text gives the station name; the short part is not used for
        // the line here.
        String selItem2 = transferStation1Spinner.getSelectedItem().toString();
        String[] names = selItem2.split("\\(");
        String transferLineShort = names[1].replaceAll("\\)", "");
        String currentTransferStation = names[0].trim();
        // Get the line name and the starting times according to the input station
        String selectedLine = "";
        String[] startStationArray = null;

        // The line comes from the line spinner's text rather than a short name; an unmatched line
        // leaves selectedLine empty and startStationArray null, and the loop below then fails.
        if (selItem1.equals(metroLine1)) {
            lineType = 0;
            selectedLine = metroLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_m1);
        } else if (selItem1.equals(metroLine2)) {
            lineType = 0;
            selectedLine = metroLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_m2);
        } else if (selItem1.equals(metroLine3)) {
            lineType = 0;
            selectedLine = metroLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_m3);
        } else if (selItem1.equals(tramLine1)) {
            lineType = 1;
            selectedLine = tramLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_t1);
        } else if (selItem1.equals(tramLine2)) {
            lineType = 1;
            selectedLine = tramLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_t2);
        } else if (selItem1.equals(tramLine3)) {
            lineType = 1;
            selectedLine = tramLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_t3);
        } else if (selItem1.equals(subwayLine1)) {
            lineType = 2;
            selectedLine = subwayLine1;
            startStationArray = getResources().getStringArray(R.array.transfer_s1);
        } else if (selItem1.equals(subwayLine2)) {
            lineType = 2;
            selectedLine = subwayLine2;
            startStationArray = getResources().getStringArray(R.array.transfer_s2);
        } else if (selItem1.equals(subwayLine3)) {
            lineType = 2;
            selectedLine = subwayLine3;
            startStationArray = getResources().getStringArray(R.array.transfer_s3);
        } else if (selItem1.equals(subwayLine4)) {
            lineType = 2;
            selectedLine = subwayLine4;
            startStationArray = getResources().getStringArray(R.array.transfer_s4);
        }
        // The offset search uses the unmapped spinner name: the transfer 1 items were built from
        // this same array in loadTransfer1Stations, so the spinner name finds its own entry
        // directly.
        String currentTransferStationChecked = currentTransferStation;
        int startTimeOffset = 0;
        // Find the correspondent time offset for transfer station
        for (int j = 0; j < startStationArray.length; j++) {
            String s[] = startStationArray[j].split("_");
            String s1[] = s[0].split("\\(");
            String startStationTemp = s1[0].trim();
            // The first match wins and its s[1] is the offset; if none matches, the offset stays
            // 0.
            if (startStationTemp.equals(currentTransferStation)) {
                startTimeOffset = Integer.parseInt(s[1]);
                break;
            }
        }

        // If the transfer station has been renamed -> Use the original name to query the arrival times
        if (needsRename(currentTransferStation)) {
            // The mapped name is what updateTravelTime receives and what firstStation stores; on
            // metroLine2 a changeNameFix transfer is passed as changeNameSiggrouFix.
            currentTransferStationChecked = mapStationAlias(selectedLine, currentTransferStation);
        }

        // Call the update time with the routing direction
        travelTime = updateTravelTime(selectedLine, String.valueOf(startStationSpinner.getSelectedItem()), currentTransferStationChecked, startStationSpinner.getSelectedItemPosition(), startTimeOffset);
        // Display a message with the travel time estimate
        if (showToast == true) {
            // toast1a opens the estimate for the first leg.
            CharSequence msg = getResources().getString(R.string.toast1a) + Integer.toString(travelTime) + getResources().getString(R.string.toast2) + stopCount + getResources().getString(R.string.toast3);
            showMessage(msg);
        }
        // Store the results of the first leg
        firstStation = currentTransferStationChecked;
        // Copied right after updateTravelTime, since the next leg reads the same inherited result
        // fields.
        firstLine = selectedLine;
        firstMinutes = Integer.toString(travelTime);
        firstStops = stopCount;
        firstStations = segmentStations;
        firstTimes = segmentTimes;
        firstForward = forward;
        firstTime = lastTime;
        firstStopCount = stopCount;
        firstTravelTime = travelTime;
    }

    /**
     * True for any of the six stations that carry two names; callers use it as a gate before
     * mapStationAlias, which returns any other station unchanged anyway.
     */
    private boolean needsRename(String station) {
        // Return true if the respective station needs to be renamed. Check for every case
        return (station.equals(getResources().getString(R.string.changeNameSiggrouFix)) ||
                station.equals(getResources().getString(R.string.changeNameFix)) ||
                station.equals(getResources().getString(R.string.changeNameStLarisis)) ||
                station.equals(getResources().getString(R.string.changeNameAthina)) ||
                station.equals(getResources().getString(R.string.changeNameFaliro)) ||
                station.equals(getResources().getString(R.string.changeNameSef)));
    }

    /**
     * Shows the short transport name in the closed spinner and the full name in its drop-down,
     * while the adapter's items stay the full names passed in, which is what getSelectedItem
     * returns. Positions index both arrays directly, so trans_combo and trans_combo_full must have
     * at least as many entries as the items.
     */
    public class TransportAdapter extends ArrayAdapter<String> {

        /**
         * Field initializers of this inner class run after the ArrayAdapter constructor and read
         * resources through the enclosing activity.
         */
        String[] fullTransportNames = getResources().getStringArray(R.array.trans_combo_full);
        String[] shortTransportNames = getResources().getStringArray(R.array.trans_combo);

        public TransportAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is ignored.
            View row = getLayoutInflater().inflate(R.layout.sp_trans_popup_layout, parent, false);
            TextView tv = row.findViewById(R.id.spinnerTarget);
            tv.setText(fullTransportNames[position]);
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same row pattern for the closed spinner, showing the short name for the selected
            // position.
            View row = getLayoutInflater().inflate(R.layout.sp_trans_layout, parent, false);
            TextView tv = row.findViewById(R.id.spinnerTarget);
            tv.setText(shortTransportNames[position]);
            return row;
        }
    }
}
