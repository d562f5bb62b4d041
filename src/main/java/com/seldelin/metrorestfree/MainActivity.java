/*
 * Runs the metro start screen of the app. When the countdown service is running, onCreate first
 * opens an info screen, then wires the action bar and navigation to the tram and suburban screens,
 * counts launches for a rating prompt, shows a one-time welcome dialog, brings three station-time
 * files in private storage up to date and fills the line spinners. Each station-time file is plain
 * text with one row per station, built in writeStationTimeFile from string-array resources and
 * literal minute counts. Persistent state lives in several SharedPreferences files: first-run and
 * message flags, a data version per file, and the launch count and first-launch time for the
 * rating prompt. The order in onCreate matters: firebaseAnalytics is assigned before any dialog
 * that logs events, checkFileVersions rewrites only files that already exist before createFileNeed
 * writes the missing ones, and getLineListId runs before reachMessageShown is read.
 */
package com.seldelin.metrorestfree;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Relies on members it does not declare, such as firebaseAnalytics, setupActionBar,
 * setupNavigation, prepareStorage, bindViews, setupLineSpinners, isServiceRunning, isPaidVersion
 * and afterStationTimesWritten, so they come from BaseActivity or above; onCreate assigns
 * firebaseAnalytics before anything here logs an event.
 */
public class MainActivity extends BaseActivity{
	/**
	 * Check if the given file exists.
	 * 
	 * If the specified file doesn't exist, we should create it.
	 * @param locFile name of the file
	 */
	private void createFileNeed(final String locFile) {
		// getFileStreamPath only resolves the name inside the app's private files directory; it
		// does not create the file, so exists() reports whether an earlier run already wrote it.
		File testFile = getBaseContext().getFileStreamPath(locFile);
		if (!testFile.exists()) {
			// An existing file is never touched here, even if its rows are old; replacing outdated
			// content is left to updateFileIfOutdated, which onCreate calls first.
			writeStationTimeFile(locFile);
		} else {
			return;
		}
	}

	/**
	 * Create a station time file.
	 * 
	 * Each line of the file holds the line name, the station, the minutes
	 * from the first station and the minutes to the last station.
	 * 
	 * @param locFile name of the file
	 */ 
	private void writeStationTimeFile(final String locFile) {
		BufferedWriter writer = null;//needed here to close (writer.close())
		// Each of these counts is how many times its loop below runs. Every pass writes the full
		// block of rows again and calls afterStationTimesWritten again. The readers take every row
		// they find, so each file is written once.
		int amountMetro = 1;
		int amountTram = 1;
		int amountSuburban = 1;
		
		/* BEGIN METRO */
		if(locFile.equals("stationtimes")){
			// Each row ends with the platform line separator, which is a single newline on
			// Android, so readers can split the file line by line.
			final String strNewLine = System.getProperty("line.separator");
			try {
				// openFileOutput in MODE_PRIVATE replaces any earlier content instead of
				// appending, so every call starts from an empty file. If the open fails, writer
				// stays null and the catch below handles it.
				writer = new BufferedWriter(new OutputStreamWriter(
						openFileOutput("stationtimes", MODE_PRIVATE)));
				for(int i=0; i<amountMetro; i++){
								 
					/* Line names */
					final String[] lineList = getResources().getStringArray(R.array.linelistFour);
					// Metro line names are always taken from linelistFour here, whatever
					// getLineListId picks for the spinner, so that array needs at least four
					// entries in the order green, red, blue, orange.
					final String strLineGreen = lineList[0];
					final String strLineRed = lineList[1];
					final String strLineBlue = lineList[2];
					final String strLineOrange = lineList[3];
			
					/* Stations of each line */
					final String[] strListLineGreen = getResources().getStringArray(R.array.startStationlistGreen);
					// The rows below index these arrays directly, so green and blue need at least
					// 24 entries, red 20 and orange 16; a shorter array throws
					// ArrayIndexOutOfBoundsException partway through, and that is caught by the
					// generic handler further down.
					final String[] strListLineRed = getResources().getStringArray(R.array.startStationlistRed);
					final String[] strListLineBlue = getResources().getStringArray(R.array.startStationlistBlue);
					final String[] strListLineOrange = getResources().getStringArray(R.array.startStationlistOrange);
			
					//first write the line and the station, after that the two times
					//all of these are separated by an underscore "_"

					/* Green line */
					writer.write(strLineGreen + "_" +
							strListLineGreen[0] + "_" + "0" + "_" + "51" + strNewLine);
					// Every row is line name, station name, minutes from the line's first station
					// and minutes to its last station, joined with underscores; this one becomes,
					// for example, the green name, the second green station, then 2 and 49. Both
					// minute values are typed in as they stand and not worked out from each other,
					// so a reader should take them as written.
					writer.write(strLineGreen + "_" +
							strListLineGreen[1] + "_" + "2" + "_" + "49" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[2] + "_" + "5" + "_" + "47" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[3] + "_" + "8" + "_" + "44" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[4] + "_" + "10" + "_" + "42" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[5] + "_" + "12" + "_" + "39" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[6] + "_" + "15" + "_" + "37" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[7] + "_" + "16" + "_" + "35" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[8] + "_" + "18" + "_" + "34" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[9] + "_" + "20" + "_" + "31" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[10] + "_" + "22" + "_" + "30" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[11] + "_" + "24" + "_" + "28" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[12] + "_" + "25" + "_" + "26" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[13] + "_" + "27" + "_" + "24" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[14] + "_" + "30" + "_" + "21" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[15] + "_" + "32" + "_" + "19" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[16] + "_" + "35" + "_" + "17" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[17] + "_" + "36" + "_" + "15" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[18] + "_" + "39" + "_" + "13" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[19] + "_" + "41" + "_" + "11" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[20] + "_" + "42" + "_" + "9" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[21] + "_" + "45" + "_" + "7" + strNewLine);
					writer.write(strLineGreen + "_" +
							strListLineGreen[22] + "_" + "48" + "_" + "4" + strNewLine);
					// The last station of a line mirrors the first row: its first number is the
					// line's full running time and its second is 0, here 51 and 0 against 0 and 51
					// at the start.
					writer.write(strLineGreen + "_" +
							strListLineGreen[23] + "_" + "51" + "_" + "0" + strNewLine);
		
					/* Red line */
					writer.write(strLineRed + "_" +
							strListLineRed[0] + "_" + "0" + "_" + "29" + strNewLine);
					// Red uses the same four-field layout; its ends are 0 and 29 at index 0 and 29
					// and 0 at index 19, so the red array must follow the same travel direction as
					// these numbers.
					writer.write(strLineRed + "_" +
							strListLineRed[1] + "_" + "1" + "_" + "28" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[2] + "_" + "2" + "_" + "27" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[3] + "_" + "4" + "_" + "25" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[4] + "_" + "5" + "_" + "23" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[5] + "_" + "7" + "_" + "22" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[6] + "_" + "8" + "_" + "20" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[7] + "_" + "10" + "_" + "19" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[8] + "_" + "11" + "_" + "18" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[9] + "_" + "13" + "_" + "16" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[10] + "_" + "14" + "_" + "14" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[11] + "_" + "16" + "_" + "13" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[12] + "_" + "17" + "_" + "11" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[13] + "_" + "18" + "_" + "10" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[14] + "_" + "20" + "_" + "8" +  strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[15] + "_" + "22" + "_" + "7" +  strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[16] + "_" + "24" + "_" + "5" +  strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[17] + "_" + "25" + "_" + "3" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[18] + "_" + "28" + "_" + "1" + strNewLine);
					writer.write(strLineRed + "_" +
							strListLineRed[19] + "_" + "29" + "_" + "0" + strNewLine);
					
					/* Blue line */
					writer.write(strLineBlue + "_" +
							strListLineBlue[0] + "_" + "0" + "_" + "54" + strNewLine);
					// The minute steps between blue stations are not even, for example 35 to 41
					// between indexes 19 and 20, so any change to a station list needs its pair of
					// numbers changed by hand as well.
					writer.write(strLineBlue + "_" +
							strListLineBlue[1] + "_" + "2" + "_" + "52" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[2] + "_" + "4" + "_" + "50" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[3] + "_" + "6" + "_" + "48" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[4] + "_" + "8" + "_" + "46" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[5] + "_" + "10" + "_" + "44" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[6] + "_" + "12" + "_" + "42" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[7] + "_" + "14" + "_" + "40" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[8] + "_" + "16" + "_" + "38" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[9] + "_" + "18" + "_" + "36" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[10] + "_" + "19" + "_" + "34" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[11] + "_" + "21" + "_" + "33" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[12] + "_" + "23" + "_" + "31" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[13] + "_" + "25" + "_" + "30" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[14] + "_" + "27" + "_" + "28" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[15] + "_" + "29" + "_" + "27" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[16] + "_" + "30" + "_" + "25" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[17] + "_" + "32" + "_" + "23" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[18] + "_" + "33" + "_" + "21" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[19] + "_" + "35" + "_" + "20" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[20] + "_" + "41" + "_" + "14" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[21] + "_" + "43" + "_" + "12" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[22] + "_" + "49" + "_" + "6" + strNewLine);
					writer.write(strLineBlue + "_" +
							strListLineBlue[23] + "_" + "54" + "_" + "0" + strNewLine);
					
					/* Orange line */
					writer.write(strLineOrange + "_" +
							strListLineOrange[0] + "_" + "0" + "_" + "23" + strNewLine);
					// Orange has only 16 rows, indexes 0 to 15, running from 0 and 23 to 23 and 0.
					writer.write(strLineOrange + "_" +
							strListLineOrange[1] + "_" + "1" + "_" + "22" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[2] + "_" + "2" + "_" + "21" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[3] + "_" + "4" + "_" + "19" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[4] + "_" + "5" + "_" + "18" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[5] + "_" + "7" + "_" + "16" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[6] + "_" + "8" + "_" + "15" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[7] + "_" + "10" + "_" + "13" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[8] + "_" + "11" + "_" + "12" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[9] + "_" + "13" + "_" + "10" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[10] + "_" + "14" + "_" + "9" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[11] + "_" + "16" + "_" + "7" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[12] + "_" + "18" + "_" + "5" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[13] + "_" + "19" + "_" + "4" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[14] + "_" + "21" + "_" + "2" + strNewLine);
					writer.write(strLineOrange + "_" +
							strListLineOrange[15] + "_" + "23" + "_" + "0" + strNewLine);			

					// Runs once per loop pass, after all four metro blocks and before the writer
					// is closed in the finally block, so at that moment the rows may still be
					// sitting in the BufferedWriter buffer and not yet on disk.
					afterStationTimesWritten();}//metro file
            } catch (Exception e) {
            	// A failing resource lookup, a short array or an I/O error all land here and are
            	// only printed. The rows written before the failure stay in the file, because
            	// closing the writer in finally flushes them, so the caller cannot tell a partial
            	// file from a full one.
            	e.printStackTrace();
            } finally {
                    // writer is null only when openFileOutput or the writer setup threw; otherwise
                    // close flushes the buffer and releases the file whether writing succeeded or
                    // not.
                    if (writer != null)
                            try {
                                    writer.close();
                            } catch (IOException e) {
                            	e.printStackTrace();
                            }
            }
		}
		
		
		
		/* BEGIN TRAM */
		else if(locFile.equals("stationtimestram")){
			// Any locFile other than the three names tested here matches no branch, and the method
			// then returns without writing anything.
			final String strNewLineTram = System.getProperty("line.separator");
			try {
				writer = new BufferedWriter(new OutputStreamWriter(
						openFileOutput("stationtimestram", MODE_PRIVATE)));
				for(int i=0; i<amountTram; i++){
					final String[] lineListTram = getResources().getStringArray(R.array.linelistTram);
					final String strLineTram1 = lineListTram[0];
					final String strLineTram2 = lineListTram[1];
					final String strLineTram3 = lineListTram[2];
			
					final String[] strListLineTram1 = getResources().getStringArray(R.array.startStationlistTram1);
					final String[] strListLineTram2 = getResources().getStringArray(R.array.startStationlistTram2);
					final String[] strListLineTram3 = getResources().getStringArray(R.array.startStationlistTram3);			

					// Tram rows use the same layout as metro rows, for example the first tram 1
					// station with 0 minutes from the start and 43 to the end.
					writer.write(strLineTram1 + "_" +
							strListLineTram1[0] + "_" + "0" + "_" + "43" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[1] + "_" + "1" + "_" + "41" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[2] + "_" + "3" + "_" + "40" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[3] + "_" + "4" + "_" + "39" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[4] + "_" + "5" + "_" + "38" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[5] + "_" + "6" + "_" + "37" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[6] + "_" + "7" + "_" + "35" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[7] + "_" + "9" + "_" + "34" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[8] + "_" + "10" + "_" + "32" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[9] + "_" + "12" + "_" + "31" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[10] + "_" + "13" + "_" + "30" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[11] + "_" + "15" + "_" + "28" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[12] + "_" + "17" + "_" + "26" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[13] + "_" + "18" + "_" + "25" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[14] + "_" + "20" + "_" + "23" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[15] + "_" + "21" + "_" + "22" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[16] + "_" + "23" + "_" + "21" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[17] + "_" + "24" + "_" + "20" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[18] + "_" + "25" + "_" + "19" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[19] + "_" + "26" + "_" + "18" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[20] + "_" + "27" + "_" + "16" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[21] + "_" + "28" + "_" + "15" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[22] + "_" + "29" + "_" + "14" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[23] + "_" + "31" + "_" + "12" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[24] + "_" + "32" + "_" + "11" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[25] + "_" + "34" + "_" + "9" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[26] + "_" + "36" + "_" + "7" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[27] + "_" + "38" + "_" + "5" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[28] + "_" + "39" + "_" + "4" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[29] + "_" + "41" + "_" + "2" + strNewLineTram);
					writer.write(strLineTram1 + "_" +
							strListLineTram1[30] + "_" + "43" + "_" + "0" + strNewLineTram);
					
					writer.write(strLineTram2 + "_" +
							strListLineTram2[0] + "_" + "0" + "_" + "46" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[1] + "_" + "3" + "_" + "44" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[2] + "_" + "6" + "_" + "42" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[3] + "_" + "7" + "_" + "40" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[4] + "_" + "9" + "_" + "38" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[5] + "_" + "11" + "_" + "37" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[6] + "_" + "13" + "_" + "34" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[7] + "_" + "15" + "_" + "32" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[8] + "_" + "17" + "_" + "30" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[9] + "_" + "19" + "_" + "28" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[10] + "_" + "21" + "_" + "26" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[11] + "_" + "22" + "_" + "25" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[12] + "_" + "23" + "_" + "23" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[13] + "_" + "24" + "_" + "22" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[14] + "_" + "26" + "_" + "20" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[15] + "_" + "27" + "_" + "18" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[16] + "_" + "29" + "_" + "16" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[17] + "_" + "32" + "_" + "13" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[18] + "_" + "33" + "_" + "12" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[19] + "_" + "34" + "_" + "10" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[20] + "_" + "36" + "_" + "9" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[21] + "_" + "37" + "_" + "7" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[22] + "_" + "39" + "_" + "6" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[23] + "_" + "40" + "_" + "5" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[24] + "_" + "41" + "_" + "4" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[25] + "_" + "42" + "_" + "3" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[26] + "_" + "43" + "_" + "1" + strNewLineTram);
					writer.write(strLineTram2 + "_" +
							strListLineTram2[27] + "_" + "45" + "_" + "0" + strNewLineTram);
					
					writer.write(strLineTram3 + "_" +
							strListLineTram3[0] + "_" + "0" + "_" + "61" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[1] + "_" + "3" + "_" + "58" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[2] + "_" + "6" + "_" + "56" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[3] + "_" + "7" + "_" + "55" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[4] + "_" + "9" + "_" + "53" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[5] + "_" + "11" + "_" + "51" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[6] + "_" + "13" + "_" + "49" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[7] + "_" + "15" + "_" + "47" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[8] + "_" + "17" + "_" + "44" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[9] + "_" + "19" + "_" + "42" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[10] + "_" + "21" + "_" + "41" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[11] + "_" + "22" + "_" + "39" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[12] + "_" + "23" + "_" + "38" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[13] + "_" + "24" + "_" + "36" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[14] + "_" + "26" + "_" + "35" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[15] + "_" + "27" + "_" + "33" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[16] + "_" + "29" + "_" + "31" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[17] + "_" + "32" + "_" + "28" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[18] + "_" + "33" + "_" + "26" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[19] + "_" + "35" + "_" + "25" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[20] + "_" + "36" + "_" + "23" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[21] + "_" + "38" + "_" + "22" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[22] + "_" + "39" + "_" + "21" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[23] + "_" + "40" + "_" + "20" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[24] + "_" + "41" + "_" + "19" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[25] + "_" + "42" + "_" + "18" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[26] + "_" + "44" + "_" + "16" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[27] + "_" + "45" + "_" + "15" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[28] + "_" + "46" + "_" + "14" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[29] + "_" + "47" + "_" + "12" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[30] + "_" + "49" + "_" + "11" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[31] + "_" + "50" + "_" + "9" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[32] + "_" + "53" + "_" + "7" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[33] + "_" + "54" + "_" + "5" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[34] + "_" + "56" + "_" + "4" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[35] + "_" + "58" + "_" + "2" + strNewLineTram);
					writer.write(strLineTram3 + "_" +
							strListLineTram3[36] + "_" + "60" + "_" + "0" + strNewLineTram);

				// Same place in the sequence as in the metro branch: once per pass, before the
				// finally block closes the tram writer.
				afterStationTimesWritten();}//tram file
			} catch (Exception e) {
				// As in the metro branch, the error is only printed and any rows already written
				// stay in stationtimestram.
				e.printStackTrace();
			} finally {
				if (writer != null)
						try {
								writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			}
		}


		/* SUBURBAN */
		else if(locFile.equals("stationtimessuburbanNEW")){
			// The suburban file name ends in NEW, and checkFileVersions tracks its version under
			// FILEVERSIONSUBNEW, so every use of this name must match it exactly.
			final String strNewLineSubNEW = System.getProperty("line.separator");
			try {
				writer = new BufferedWriter(new OutputStreamWriter(
						openFileOutput("stationtimessuburbanNEW", MODE_PRIVATE)));
				for(int i=0; i<amountSuburban; i++){

					final String[] lineListSub = getResources().getStringArray(R.array.linelistSub);
					final String strLineSub1 = lineListSub[0];
					final String strLineSub2 = lineListSub[1];
					final String strLineSub3 = lineListSub[2];
					final String strLineSub4 = lineListSub[3];
	
					final String[] strListLineSub1 = getResources().getStringArray(R.array.startStationlistSub1);
					final String[] strListLineSub2 = getResources().getStringArray(R.array.startStationlistSub2);
					final String[] strListLineSub3 = getResources().getStringArray(R.array.startStationlistSub3);
					final String[] strListLineSub4 = getResources().getStringArray(R.array.startStationlistSub4);
	
					// Suburban rows follow the metro layout, for example the first suburban 1
					// station with 0 and 41, down to 44 and 0 at index 13.
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[0] + "_" + "0" + "_" + "41" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[1] + "_" + "4" + "_" + "38" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[2] + "_" + "7" + "_" + "35" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[3] + "_" + "9" + "_" + "33" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[4] + "_" + "13" + "_" + "29" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[5] + "_" + "16" + "_" + "27" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[6] + "_" + "20" + "_" + "25" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[7] + "_" + "22" + "_" + "22" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[8] + "_" + "24" + "_" + "20" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[9] + "_" + "27" + "_" + "18" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[10] + "_" + "31" + "_" + "13" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[11] + "_" + "33" + "_" + "11" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[12] + "_" + "39" + "_" + "5" + strNewLineSubNEW);
					writer.write(strLineSub1 + "_" + 
							strListLineSub1[13] + "_" + "44" + "_" + "0" + strNewLineSubNEW);
					
					
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[0] + "_" + "0" + "_" + "78" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[1] + "_" + "4" + "_" + "74" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[2] + "_" + "6" + "_" + "72" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[3] + "_" + "8" + "_" + "69" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[4] + "_" + "15" + "_" + "63" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[5] + "_" + "21" + "_" + "56" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[6] + "_" + "27" + "_" + "51" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[7] + "_" + "34" + "_" + "44" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[8] + "_" + "38" + "_" + "40" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[9] + "_" + "47" + "_" + "31" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[10] + "_" + "52" + "_" + "26" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[11] + "_" + "63" + "_" + "15" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[12] + "_" + "71" + "_" + "8" + strNewLineSubNEW);
					writer.write(strLineSub2 + "_" + 
							strListLineSub2[13] + "_" + "79" + "_" + "0" + strNewLineSubNEW);
					
					
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[0] + "_" + "0" + "_" + "18" + strNewLineSubNEW);
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[1] + "_" + "4" + "_" + "14" + strNewLineSubNEW);
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[2] + "_" + "8" + "_" + "11" + strNewLineSubNEW);
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[3] + "_" + "11" + "_" + "8" + strNewLineSubNEW);
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[4] + "_" + "13" + "_" + "5" + strNewLineSubNEW);
					writer.write(strLineSub3 + "_" + 
							strListLineSub3[5] + "_" + "18" + "_" + "0" + strNewLineSubNEW);
					
					
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[0] + "_" + "0" + "_" + "77" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[1] + "_" + "4" + "_" + "73" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[2] + "_" + "7" + "_" + "71" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[3] + "_" + "9" + "_" + "69" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[4] + "_" + "11" + "_" + "67" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[5] + "_" + "14" + "_" + "64" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[6] + "_" + "17" + "_" + "61" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[7] + "_" + "23" + "_" + "54" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[8] + "_" + "29" + "_" + "48" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[9] + "_" + "38" + "_" + "40" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[10] + "_" + "45" + "_" + "33" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[11] + "_" + "49" + "_" + "29" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[12] + "_" + "53" + "_" + "25" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" + 
							strListLineSub4[13] + "_" + "58" + "_" + "22" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[14] + "_" + "60" + "_" + "19" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[15] + "_" + "63" + "_" + "16" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[16] + "_" + "67" + "_" + "12" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[17] + "_" + "70" + "_" + "9" + strNewLineSubNEW);
					writer.write(strLineSub4 + "_" +
							strListLineSub4[18] + "_" + "79" + "_" + "0" + strNewLineSubNEW);

					// Called once per pass before the suburban writer is closed, just like the
					// metro and tram branches.
					afterStationTimesWritten();}//suburban file
			} catch (Exception e) {
				// Only printed; a partly written suburban file stays on disk and is still counted
				// as present by createFileNeed.
				e.printStackTrace();
			} finally {
				if (writer != null)
						try {
								writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
			}
		}

	}

	/**
	 * Picks the string array for the metro line spinner: the four-line list once the REACH2022
	 * flag is set, otherwise the default list. Calling it can also show a dialog and set
	 * reachMessageShown as a side effect.
	 */
	private int getLineListId() {
		SharedPreferences reach2022SharedPreference = getSharedPreferences("REACH2022", MODE_PRIVATE);
		// The flag defaults to false, so on a fresh install or when the key is absent the default
		// line list is used.
		final boolean reach2022Unlocked = reach2022SharedPreference.getBoolean("reach2022", false);
		int linelistId;
		if(reach2022Unlocked) {
			linelistId = R.array.linelistFour;
			// This must run before reachMessageShown is read. onCreate calls it inside the
			// setupLineSpinners argument list, and Java evaluates arguments left to right, so the flag
			// is already set when it is passed.
			showReach2022Message();
		}
		else linelistId = R.array.linelist;
		// The result is a resource id, not the names; setupLineSpinners receives it and loads the
		// array itself.
		return linelistId;
	}
	
	/**
	 * Set to true only on the launch where showReach2022Message actually opens its dialog; every
	 * new activity instance starts with false, so later launches pass false to setupLineSpinners.
	 */
	private boolean reachMessageShown;
	/**
	 * Shows the line-four message at most once per install: the DISPLAYEDMESSAGE flag is checked
	 * first and set right after the dialog is shown.
	 */
	private void showReach2022Message() {
		SharedPreferences displayedMessageSharedPreference = getSharedPreferences("DISPLAYEDMESSAGE", MODE_PRIVATE);
		final boolean reach2022MessageAlreadyDisplayed = displayedMessageSharedPreference.getBoolean("messageAlreadyDisplayed", false);
        // When the message was shown on an earlier launch, nothing happens here and
        // reachMessageShown keeps its value of false.
        if(!reach2022MessageAlreadyDisplayed) {
            Bundle bundle = new Bundle();
            // A view_item analytics event with item name Line_4_unlocked is logged once per
            // install, just before the dialog appears.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Line_4_unlocked");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            // A message got displayed...
            reachMessageShown = true;
            // The dialog has only one button, set as the negative one; tapping it logs a rate
            // event and opens the store page, and its label comes from reach2022_message_rate.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reach2022_message_title)
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(R.string.reach2022_message)
                    .setNegativeButton(R.string.reach2022_message_rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Rate_clicked");
                            bundle.putString("Rated_from", "Surprise");
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            try {
                                // This link always uses the free package id, while the rating
                                // dialog further down chooses the id through isPaidVersion.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "com.seldelin.metrorestfree")));
                            } catch (ActivityNotFoundException e) {
                                // No app on the device opens store links
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // commit writes the flag to disk synchronously, so it is saved even if the app is
            // closed while the dialog is still open.
            displayedMessageSharedPreference.edit().putBoolean("messageAlreadyDisplayed", true).commit();
        }
	}
	
	/**
	 * Shows a welcome dialog only while the firstrun flag in PREFERENCE is still true, which it is
	 * by default on a fresh install.
	 */
	private void showWelcomeDialog() {
		final SharedPreferences preference = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		final boolean firstRun = preference.getBoolean("firstrun", true);
		if(firstRun){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With cancelling turned off, the back key cannot close the dialog; only the OK button
			// can.
			builder.setCancelable(false);
			builder.setTitle(R.string.welcome_message_title)
			.setIcon(R.drawable.ic_launcher)
			.setMessage(R.string.welcome_message)
			.setNegativeButton(R.string.welcome_message_ok, new DialogInterface.OnClickListener(){ 
				@Override
				public void onClick(final DialogInterface dialog, final int which) {} 
			});
			AlertDialog alert = builder.create();
			alert.show();
			// This is called after show; together with setCancelable(false), only the OK button
			// dismisses the dialog, and its empty listener relies on the default dismiss that
			// follows a button tap.
			alert.setCanceledOnTouchOutside(false);//disables the feature that the user can click outside the alert dialog to dismiss it...
			// The flag is cleared as soon as the dialog is shown, not when OK is tapped, so if the
			// app is closed while it is open the welcome does not return.
			preference.edit().putBoolean("firstrun", false).commit();
		}//end first run
	}
	
	/**
	 * The first argument is the data version built into this code for each file. Raise it when the
	 * rows in writeStationTimeFile change, so that installed copies get rewritten.
	 */
	private void checkFileVersions() {
		// Worked case for the metro file: the stored version starts at 0, 0 is at most 7, so an
		// existing file is rewritten and 8 is stored; on the next launch 8 is greater than 7 and
		// nothing happens. Raising 7 to 8 makes the stored 8 qualify again, and 9 is saved
		// afterwards.
		updateFileIfOutdated(7, "FILEVERSION", "fileVersion", "stationtimes");
		updateFileIfOutdated(2, "FILEVERSIONTRAM", "fileVersionTram", "stationtimestram");
		updateFileIfOutdated(2, "FILEVERSIONSUBNEW", "fileVersionSubNEW", "stationtimessuburbanNEW");
	}

	/**
	 * fileVersionFromPrefs is the version built into the code, not a value read from preferences;
	 * filePrefs and keyPrefs name the SharedPreferences file and key that hold the version last
	 * applied for locFile.
	 */
	private void updateFileIfOutdated(final int fileVersionFromPrefs, final String filePrefs, final String keyPrefs, final String locFile) {
		final int prevFileVersion = getSharedPreferences(filePrefs, MODE_PRIVATE).getInt(keyPrefs, 0);
		// A missing key reads as 0, so on a first install every file qualifies; the check uses at
		// most rather than less than because the saved value is always one above the built-in
		// version.
		if (prevFileVersion <= fileVersionFromPrefs) {
			File file = getBaseContext().getFileStreamPath(locFile);
			// Only an existing file is rewritten, and no version is stored when it is absent. On a
			// fresh install createFileNeed then writes the file, and on the next launch this
			// method rewrites it once more and only then saves the version.
			if (file.exists()) {
				// The delete is not needed for the rewrite, because openFileOutput in MODE_PRIVATE
				// already replaces the content, but it does mean a failed open leaves no file at
				// all for createFileNeed to find on the next launch.
				file.delete();
				writeStationTimeFile(locFile);
				// The version is saved even if writing failed, because writeStationTimeFile only
				// prints its errors.
				getSharedPreferences(filePrefs, MODE_PRIVATE).edit().putInt(keyPrefs, fileVersionFromPrefs + 1).commit();
			}
		}
	}

	/**
	 * Builds the metro screen; the order of the steps below decides which dialogs can appear,
	 * which files exist before the views are bound, and what setupLineSpinners receives.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must come before showWelcomeDialog, the rating prompt and getLineListId, because their
		// dialogs and click handlers log events through this field.
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		/* Redirect to the info screen (or Combo) if the countdown service is running */
		if (isServiceRunning(MainActivity.this, CountdownService.class)) {
			// The isComboPref flag picks which info screen to open. onCreate does not return after
			// startActivity, so the rest of the setup below still runs for this activity.
			final boolean isComboPref = getSharedPreferences("isComboPref", MODE_PRIVATE).getBoolean("isComboPref", false);
			if (isComboPref) startActivity(new Intent(MainActivity.this, DisplayInfoActivityCombo.class));
			else startActivity(new Intent(MainActivity.this, DisplayInfoActivity.class)); 
		}
		
		/* Action bar */
		setupActionBar(true);
		// Passes the metro action list and the tram and suburban activities to navigate to; the
		// tram and suburban screens are separate activities.
		setupNavigation(R.array.action_list_metro, MainActivityTram.class, MainActivitySuburban.class);
		
		/* Rating of Metro Rest */
		trackLaunchForRating(MainActivity.this);
		
		/* Info */
		showWelcomeDialog();

		/* File management */
		checkFileVersions();
		// Runs after the version check and before createFileNeed, so any storage setup done by the
		// base class happens between the rewrite of outdated files and the first writing of
		// missing ones.
		prepareStorage();
        // Each call writes its file only if it is absent, so after these three lines all
        // station-time files exist unless writing failed.
        createFileNeed("stationtimes");
        createFileNeed("stationtimestram");
        createFileNeed("stationtimessuburbanNEW");

		/* Remainder of it all */
		bindViews();
		// Java evaluates the arguments left to right, so getLineListId, which may set
		// reachMessageShown, runs before the field is read for the last argument; the default
		// start-station array is always the blue one.
		setupLineSpinners("metro", getLineListId(), R.array.startStationlistBlue, reachMessageShown);
	}
	
    /**
     * Counts launches and shows the rating dialog once at least three launches and three days
     * since the first recorded launch have passed. It stops completely once dontshowagain is set
     * by either the rate button or the never button.
     */
    public void trackLaunchForRating(Context context) {
        // Both thresholds are fixed here; they are not read from preferences.
        int launchesUntilPrompt = 3, daysUntilPrompt = 3;
        SharedPreferences prefs = context.getSharedPreferences("apprater", MODE_PRIVATE);
        // Returning early leaves the launch count and first-launch date frozen at their last
        // values.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // The count goes up by one on every launch that gets past the dontshowagain check and is
        // never reset, so once the thresholds are met the dialog comes back on each launch until
        // the user picks rate or never.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch has been recorded yet, so the current time is saved
        // once and kept from then on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= launchesUntilPrompt) {
            // Three days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 milliseconds, which still fits
            // in an int before it is widened and added to the long timestamp.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                // The same editor is handed to the dialog, so a later button tap can add
                // dontshowagain through it and commit it again.
                showRateDialog(editor);
            }
        }

        // Commits the launch count and first-launch date right away, whether or not the dialog was
        // shown, so these counters never wait for a button tap.
        editor.commit();
    }

    /**
     * Builds the rating dialog with three choices: rate sets dontshowagain and opens the store,
     * later only closes the dialog, and never only sets dontshowagain. The app name is added to
     * the title and message as the literal Metro Rest.
     */
    public void showRateDialog(final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder;
        Resources resources = this.getResources();
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(resources.getString(R.string.rate_title) + "Metro Rest")
                .setMessage(resources.getString(R.string.rate_content1) + "Metro Rest" + resources.getString(R.string.rate_content2))
                .setPositiveButton(R.string.rate_yes, new dialogClickListener(editor))
                .setNegativeButton(R.string.rate_later, null)
                .setNeutralButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The never choice sets dontshowagain through the caller's editor and
                        // commits it, so trackLaunchForRating returns early on every later launch.
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                    }
                });
        // show returns at once without waiting; trackLaunchForRating goes on and commits its
        // counters while the dialog is still open.
        builder.create().show();
    }

	/**
	 * Listener for the rate button; it keeps the editor from trackLaunchForRating so that it can
	 * set dontshowagain after the method that created it has returned.
	 */
	private class dialogClickListener implements DialogInterface.OnClickListener {
        final SharedPreferences.Editor editor;
        dialogClickListener(SharedPreferences.Editor editor){
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // dontshowagain is saved before the store is opened, so the prompt stays away even if
            // no store app can open the link.
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
            // isPaidVersion picks between the paid and free package ids, so the store page that
            // opens matches the installed edition.
            String pack = isPaidVersion() ? "com.seldelin.metrorestpaid" : "com.seldelin.metrorestfree";
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Rate_clicked");
            bundle.putString("Rated_from", "Dialog");
            // A select_content event with item Rate_clicked and source Dialog tells this path
            // apart from the Surprise source logged by the line-four message.
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // A market: URI needs an app that can handle it. If none is installed, nothing opens.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pack)));
            } catch (ActivityNotFoundException e) {
                // No app on the device opens store links
            }
        }
    }

}//MainActivity
