/*
 * Drives the multi-leg route screens end to end. route fills the MainActivityCombo spinners by
 * item text and sets the warning seek bar. Go stores one Route per leg in SharedState.routes, and
 * open builds each DisplayInfoActivityCombo from the intent the previous screen started. assertLeg
 * parses the moreInfo text for a leg's ends, its ordered stops and its clock times, while
 * assertCountdown allows for one tick between start and check. The tests cover a two-leg transfer
 * to the tram, plus a three-leg trip with per-leg toasts, an info dialog and a leg screen rebuilt
 * from stored state.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldelin.metrorestfree.model.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComboTest {

    /**
     * Chooses by the item's toString, not its position, and fails with the missing name instead of
     * leaving the old selection in place.
     */
    static void pick(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                // Idling runs the posted item-selected callback before the next spinner is picked.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not in spinner");
    }

    /**
     * MainActivity is set up first and its instance dropped; only its setup side effects matter.
     * Warning 0 leaves a countdown equal to the full leg time, as in the three-leg test where a 13
     * min leg counts from 780 s.
     */
    static MainActivityCombo route(String line, String start, String transfer1, String transfer2, String finish, int warning) {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityCombo activity = Robolectric.buildActivity(MainActivityCombo.class).setup().get();
        shadowOf(getMainLooper()).idle();
        pick(activity, R.id.SpinnerLine, line);
        pick(activity, R.id.SpinnerStartStation, start);
        pick(activity, R.id.SpinnerTransferStation1, transfer1);
        pick(activity, R.id.SpinnerTransferStation2, transfer2);
        pick(activity, R.id.SpinnerFinishStation, finish);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(warning);
        return activity;
    }

    static DisplayInfoActivityCombo open(Activity from) {
        // Consumes the next started activity, so each call must follow exactly one click that
        // started a screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DisplayInfoActivityCombo.class.getName(), intent.getComponent().getClassName());
        DisplayInfoActivityCombo screen = Robolectric.buildActivity(DisplayInfoActivityCombo.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The countdown shows the seconds left, or one less once a tick has passed. */
    static void assertCountdown(int seconds, Activity screen) {
        // For 330 seconds this accepts 0:05:30 or 0:05:29.
        String shown = text(screen, R.id.textviewTime);
        assertTrue(shown, shown.equals(String.format("%01d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60))
                || shown.equals(String.format("%01d:%02d:%02d", (seconds - 1) / 3600, (seconds - 1) % 3600 / 60, (seconds - 1) % 60)));
    }

    /** Checks the leg's ends and its stops, in riding order, each once, with clock times rising from the start. */
    static void assertLeg(Activity screen, String start, String finish, String... stops) {
        String info = text(screen, R.id.moreInfo);
        assertTrue(info, info.contains("Start: " + start + " (") && info.contains("Finish: " + finish + " ("));
        // Takes the text from the stops heading to the end, so the start and finish lines are
        // excluded from the list comparison.
        String list = info.substring(info.indexOf("Stops in between"));
        // Compares after stripping every " (HH:MM)" suffix; with no stops the text reads ":  -",
        // which the ": " plus " -" in the expected string reproduces.
        assertEquals("Stops in between (" + stops.length + "): " + (stops.length == 0 ? " -" : String.join(", ", stops)),
                list.replaceAll(" \\(\\d\\d:\\d\\d\\)", "").trim());
        // Matches every clock in the text, including those of start and finish.
        Matcher clock = Pattern.compile("\\((\\d\\d):(\\d\\d)\\)").matcher(info);
        int first = -1, last = 0;
        while (clock.find()) {
            int minute = Integer.parseInt(clock.group(1)) * 60 + Integer.parseInt(clock.group(2));
            if (first < 0) first = minute;
            // Minutes after the first clock, modulo a day, so a ride past midnight still rises:
            // first 23:58 and a stop at 00:03 give (3 - 1438 + 1440) % 1440 = 5.
            int after = (minute - first + 1440) % 1440;
            // The clock followed by two line separators and "Stops" is the finish time, which is
            // printed before the stops; skipping it means only the start and then each stop must
            // rise.
            if (!info.substring(clock.start()).startsWith("(" + clock.group(1) + ":" + clock.group(2) + ")" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Stops")) {
                assertTrue(info, after >= last);
                last = after;
            }
        }
    }

    @Test
    public void twoLegsFromTheGreenLineToTheTramAtNeoFaliro() {
        MainActivityCombo activity = route("Piraeus - Kifisia", "Piraeus", "SEF (T1)", "None", "Flisvos", 30);
        activity.findViewById(R.id.buttonGo).performClick();
        // One leg up to the transfer and one after it; "None" as the second transfer adds no leg.
        assertEquals(2, SharedState.routes.size());

        DisplayInfoActivityCombo first = open(activity);
        // The transfer picked as "SEF (T1)" is named Neo Faliro on the metro leg and SEF on the
        // tram leg.
        assertLeg(first, "Piraeus", "Neo Faliro");
        assertCountdown(90, first);
        // textviewTime1 holds the next leg's time, the same 330 s the second screen then counts
        // down.
        assertEquals("0:05:30", text(first, R.id.textviewTime1));
        // Next is enabled only while another leg follows.
        assertTrue(first.findViewById(R.id.buttonNext).isEnabled());

        first.findViewById(R.id.buttonNext).performClick();
        DisplayInfoActivityCombo second = open(first);
        assertLeg(second, "SEF", "Flisvos", "Tzitzifies", "Delta Falirou", "Trokadero", "Parko Flisvou");
        assertCountdown(330, second);
        assertFalse(second.findViewById(R.id.buttonNext).isEnabled());
    }

    @Test
    public void threeLegsOneAgainstTheFileOrderWithTransfersAtRenamedStations() {
        MainActivityCombo activity = route("Anthoupoli - Elliniko", "Elliniko", "Fix (T2)", "SEF (T1)", "Edem", 0);
        // Each toast gives the leg's minutes and its stop count including the leg's end. Stops in
        // between plus one gives 7 + 1 = 8, 23 + 1 = 24 and 7 + 1 = 8 for the three legs asserted
        // below.
        activity.findViewById(R.id.transfer1).performClick();
        assertEquals("1st leg: 13 min, 8 stops", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.transfer2).performClick();
        assertEquals("2nd leg: 38 min, 24 stops", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.finish).performClick();
        assertEquals("3rd (last) leg: 10 min, 8 stops", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonInfo).performClick();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Each leg names stations as its own line does, so the first transfer is Syggrou-Fix on
        // the metro and Fix on the tram.
        assertTrue(info, info.contains("Route: Elliniko -> Syggrou-Fix") && info.contains("Route: Fix -> SEF")
                && info.contains("Route: SEF -> Edem") && info.contains("Time: 10 min, stops: 8"));

        activity.findViewById(R.id.buttonGo).performClick();
        DisplayInfoActivityCombo first = open(activity);
        String[] firstStops = {"Argyroupoli", "Alimos", "Ilioupoli", "Agios Dimitrios", "Dafni", "Agios Ioannis", "Neos Kosmos"};
        assertLeg(first, "Elliniko", "Syggrou-Fix", firstStops);
        // With warning 0 the 13 min first leg counts down from 13 * 60 = 780 s.
        assertCountdown(780, first);
        // textviewTime1 and textviewTime2 show the second (38 min) and third (10 min) legs.
        assertEquals("0:38:00", text(first, R.id.textviewTime1));
        assertEquals("0:10:00", text(first, R.id.textviewTime2));

        // A minute later the same leg's screen made again shows the same stops and resumes from the stored end
        Route leg = SharedState.routes.get(0);
        // Moving both stored times back keeps the leg's length but shortens what is left, so the
        // countdown must come from the stored end: 780 - 60 = 720.
        leg.setStartTimeMillis(leg.getStartTimeMillis() - 60000);
        leg.setEndTimeMillis(leg.getEndTimeMillis() - 60000);
        shadowOf(activity).getNextStartedActivity();
        // No intent at all, so the leg has to come from SharedState.routes.
        DisplayInfoActivityCombo again = Robolectric.buildActivity(DisplayInfoActivityCombo.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertLeg(again, "Elliniko", "Syggrou-Fix", firstStops);
        assertCountdown(720, again);

        again.findViewById(R.id.buttonNext).performClick();
        DisplayInfoActivityCombo second = open(again);
        // The stops must read in riding order from Fix toward SEF, which assertLeg checks through
        // rising clocks.
        assertLeg(second, "Fix", "SEF", "Kasomouli", "Panaretou", "Baknana", "Agia Fotini", "Aigaiou", "Nea Smyrni",
                "Evangeliki Scholi", "Agios Sostis", "Thiseos", "Davaki", "Kalypsous", "Posidonos", "Pikrodafni",
                "Mousson", "Amfitheas", "Edem", "Agias Skepis", "Batis", "Flisvos", "Parko Flisvou", "Trokadero",
                "Delta Falirou", "Tzitzifies");
        assertEquals("0:10:00", text(second, R.id.textviewTime1));

        second.findViewById(R.id.buttonNext).performClick();
        DisplayInfoActivityCombo third = open(second);
        // The last leg retraces part of the second leg's tram stops from SEF back to Edem.
        assertLeg(third, "SEF", "Edem", "Tzitzifies", "Delta Falirou", "Trokadero", "Parko Flisvou", "Flisvos", "Batis", "Agias Skepis");
        assertCountdown(600, third);
        // No leg follows the last one, so Next is disabled.
        assertFalse(third.findViewById(R.id.buttonNext).isEnabled());
    }
}
