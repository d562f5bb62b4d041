package com.seldelin.metrorestfree.model;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One leg of a combo route: built by MainActivityCombo, counted down by DisplayInfoActivityCombo.
 * The stops in between come as the station time file lists them, so a leg that runs against the
 * file's order has them backwards until resetStops and resetTiming put them in riding order.
 */
public class Route {

	/**
	 * Names, line and counts are fixed at construction; only the direction flag and the two times
	 * change later.
	 */
	private final String startStopName, endStopName, currentLine;
	private final ArrayList<String> stopNames, stopTimeStrings;
	private final int startStopOffset, stopCount, intervalMinutes, warningSeconds;
	private boolean forward;
	/**
	 * Both times stay 0 until their setters are called.
	 */
	private long startTimeMillis, endTimeMillis;

	/**
	 * @param startStopOffset the leg's minutes at its start stop, in the same column as the stop times
	 * @param forward         true when the leg runs in the file's order
	 * @param intervalMinutes the ride minutes
	 * @param warningSeconds  the seconds of warning before arrival
	 */
	public Route(String startStopName, String endStopName, ArrayList<String> stopNames,
			ArrayList<String> stopTimeStrings, String currentLine, int startStopOffset, int stopCount,
			boolean forward, int intervalMinutes, int warningSeconds) {
		this.startStopName = startStopName;
		this.endStopName = endStopName;
		// The lists are kept as given, not copied. resetStops and resetTiming therefore also
		// reorder the caller's lists, and the getters hand out these same objects.
		this.stopNames = stopNames;
		this.stopTimeStrings = stopTimeStrings;
		this.currentLine = currentLine;
		this.startStopOffset = startStopOffset;
		this.stopCount = stopCount;
		this.forward = forward;
		this.intervalMinutes = intervalMinutes;
		this.warningSeconds = warningSeconds;
	}

	/** Puts the stop names in riding order. */
	public void resetStops() {
		// This leaves forward unchanged, so it must run before resetTiming. If called after it,
		// the stops stay in file order.
		if (!forward) {
			Collections.reverse(stopNames);
		}
	}

	/**
	 * Puts the stop times in riding order, after resetStops. The leg then counts as forward, so a
	 * screen recreated for it shows the same lists.
	 */
	public void resetTiming() {
		if (!forward) {
			// Setting forward makes both methods do nothing from then on, so neither reverses its
			// list again.
			Collections.reverse(stopTimeStrings);
			forward = true;
		}
	}

	public String getStartStopName() { return startStopName; }
	public String getEndStopName() { return endStopName; }
	public String getCurrentLine() { return currentLine; }
	public ArrayList<String> getStopNames() { return stopNames; }
	public ArrayList<String> getStopTimeStrings() { return stopTimeStrings; }
	public int getStartStopOffset() { return startStopOffset; }
	public int getStopCount() { return stopCount; }
	public int getIntervalMinutes() { return intervalMinutes; }
	public int getWarningSeconds() { return warningSeconds; }
	public long getStartTimeMillis() { return startTimeMillis; }
	public void setStartTimeMillis(long startTimeMillis) { this.startTimeMillis = startTimeMillis; }
	public long getEndTimeMillis() { return endTimeMillis; }
	public void setEndTimeMillis(long endTimeMillis) { this.endTimeMillis = endTimeMillis; }
}
