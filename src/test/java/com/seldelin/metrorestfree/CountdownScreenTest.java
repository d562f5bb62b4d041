/*
 * Exercises DisplayInfoActivity on a red line trip chosen by spinner position on MainActivity. It
 * covers the moreInfo text with clocks for start, finish and each stop, the ticking countdown and
 * the stop button. It also covers the back dialog before and after arrival, and resuming a saved
 * trip when the screen opens without extras. The shared-preference counter must set the reach2022
 * flag on the second stop. go drives the main screen and returns the intent it started, and open
 * builds the screen from that intent and drains the looper. Expected clocks are offsets from the
 * printed start time.
 */
package com.seldelin.metrorestfree;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountdownScreenTest {

    /**
     * moreInfo separates its lines with this separator, so expected strings built from N match on
     * any platform.
     */
    private static final String N = System.getProperty("line.separator");
    private final Application app = RuntimeEnvironment.getApplication();

    // Red line, Go from the main screen with the warning seek bar set
    private static Intent go(int start, int finish, int warning) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Position 1 is the Anthoupoli - Elliniko line, and the expected texts show stations 4 and
        // 9 as Attiki and Syntagma.
        for (int[] pick : new int[][]{{R.id.SpinnerLine, 1}, {R.id.SpinnerStartStation, start}, {R.id.SpinnerFinishStation, finish}}) {
            ((Spinner) main.findViewById(pick[0])).setSelection(pick[1]);
            // Idles after each pick so the selection callback runs before the next spinner is set.
            shadowOf(getMainLooper()).idle();
        }
        ((SeekBar) main.findViewById(R.id.seekbar)).setProgress(warning);
        main.findViewById(R.id.buttonGo).performClick();
        // The Go intent is returned unopened, so tests can open it more than once.
        return shadowOf(main).getNextStartedActivity();
    }

    private static ActivityController<DisplayInfoActivity> open(Intent intent) {
        ActivityController<DisplayInfoActivity> c = Robolectric.buildActivity(DisplayInfoActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private static String text(DisplayInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Converts H:MM:SS to seconds, for example 0:07:30 to 450. It fails with the shown text when
     * the view holds something else, such as "Arrived!".
     */
    private static int secondsLeft(DisplayInfoActivity a) {
        Matcher m = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)").matcher(text(a, R.id.textviewTime));
        assertTrue(text(a, R.id.textviewTime), m.matches());
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
    }

    /**
     * Adds whole minutes to an HH:mm clock; only hours and minutes are formatted, so it wraps at
     * midnight: plus("23:58", 5) gives "00:03".
     */
    private static String plus(String hhmm, int minutes) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        return f.format(new Date(f.parse(hhmm).getTime() + minutes * 60000L));
    }

    /**
     * Accepts the current or the previous minute, since the minute can roll over between building
     * the screen and this check.
     */
    private static String startClock(String info) {
        Matcher m = Pattern.compile("Start: .* \\((\\d\\d:\\d\\d)\\)").matcher(info);
        assertTrue(info, m.find());
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        String before = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() - 60000));
        assertTrue(m.group(1), m.group(1).equals(now) || m.group(1).equals(before));
        return m.group(1);
    }

    @Test
    public void showsTheRideAndCountsDown() throws Exception {
        DisplayInfoActivity screen = open(go(4, 9, 30)).get();
        String info = text(screen, R.id.moreInfo);
        String t = startClock(info);
        // Each clock is the start plus the ride time to that stop, for example Omonia at start +
        // 5.
        assertEquals("Line 2 . Anthoupoli - Elliniko" + N + N + "Start: Attiki (" + t + ")" + N + N
                + "Finish: Syntagma (" + plus(t, 8) + ")" + N + N + "Stops in between (4): Larissa Station ("
                + plus(t, 2) + "), Metaxourgeio (" + plus(t, 3) + "), Omonia (" + plus(t, 5)
                + "), Panepistimio (" + plus(t, 6) + ")" + N, info);
        int left = secondsLeft(screen);
        // The 8 min ride minus the 30 s warning is 450 s, and 449 allows one tick already passed.
        assertTrue("" + left, left == 8 * 60 - 30 || left == 8 * 60 - 31);
        // Advancing the looper 75 s must lower the display by exactly 75, one step per looper
        // second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(75));
        assertEquals(left - 75, secondsLeft(screen));
    }

    @Test
    public void showsAReverseRideInRidingOrder() throws Exception {
        // In reverse the ride lasts 7 minutes, not 8, and the stop offsets differ, so the times
        // are not mirrored; warning 0 leaves the full 420 s.
        DisplayInfoActivity screen = open(go(9, 4, 0)).get();
        String info = text(screen, R.id.moreInfo);
        String t = startClock(info);
        assertEquals("Line 2 . Anthoupoli - Elliniko" + N + N + "Start: Syntagma (" + t + ")" + N + N
                + "Finish: Attiki (" + plus(t, 7) + ")" + N + N + "Stops in between (4): Panepistimio ("
                + plus(t, 2) + "), Omonia (" + plus(t, 3) + "), Metaxourgeio (" + plus(t, 4)
                + "), Larissa Station (" + plus(t, 6) + ")" + N, info);
        int left = secondsLeft(screen);
        assertTrue("" + left, left == 7 * 60 || left == 7 * 60 - 1);
    }

    @Test
    public void stopStopsTheServiceAndCloses() {
        DisplayInfoActivity screen = open(go(4, 9, 0)).get();
        // Opening the screen starts CountdownService; reading that intent here makes the next read
        // return the stop intent.
        assertEquals(CountdownService.ACTION_START_FOREGROUND, shadowOf(app).getNextStartedService().getAction());
        screen.findViewById(R.id.buttonStop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(CountdownService.ACTION_STOP_FOREGROUND, stop.getAction());
        assertEquals(CountdownService.class.getName(), stop.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static AlertDialog backDialog(DisplayInfoActivity screen) {
        // Back is pressed directly, and the screen must answer with a dialog that is showing.
        screen.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static String label(AlertDialog d, int which) {
        return d.getButton(which).getText().toString();
    }

    @Test
    public void backDialogOffersStopBackgroundBackAndChangesAfterArrival() {
        DisplayInfoActivity screen = open(go(4, 9, 0)).get();
        AlertDialog d = backDialog(screen);
        assertEquals("Leave the countdown?", shadowOf(d).getTitle().toString());
        assertEquals(screen.getString(R.string.onback_message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Stop", label(d, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Background", label(d, AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Back", label(d, AlertDialog.BUTTON_NEGATIVE));
        // Back only closes the dialog; the screen keeps counting.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(screen.isFinishing());

        // 481 s passes the 480 s ride with zero warning, so the screen has reached arrival and the
        // stop button reads OK.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8 * 60 + 1));
        assertEquals("Arrived!", text(screen, R.id.textviewTime));
        assertEquals("OK", text(screen, R.id.buttonStop));
        d = backDialog(screen);
        assertEquals(screen.getString(R.string.onbackAfter_message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Home", label(d, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Exit", label(d, AlertDialog.BUTTON_NEUTRAL));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Home both finishes the screen and stops the service.
        assertTrue(screen.isFinishing());
        assertEquals(CountdownService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenWithoutExtrasResumesTheSavedTrip() throws Exception {
        ActivityController<DisplayInfoActivity> first = open(go(9, 4, 0));
        String info = text(first.get(), R.id.moreInfo);
        // The first screen is destroyed, and the running-service entry then tells the next screen
        // that a trip is in progress.
        first.pause().stop().destroy();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CountdownService.class);
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Cleared so the last assertion shows that resuming does not start the service again.
        shadowOf(app).clearStartedServices();
        // A real 2.1 s sleep; the resumed countdown must reflect it, so the remaining time comes
        // from wall-clock time.
        Thread.sleep(2100);

        // No extras, so the screen has to rebuild the trip from saved state.
        DisplayInfoActivity resumed = open(new Intent(app, DisplayInfoActivity.class)).get();
        assertEquals(info, text(resumed, R.id.moreInfo));
        int left = secondsLeft(resumed);
        // Between 401 and 417: at least the 2.1 s slept has gone, with up to 20 s of slack for
        // slow runs.
        assertTrue("" + left, left < 7 * 60 - 2 && left > 7 * 60 - 20);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void secondStopSetsReach2022AndOpensMain() {
        Intent trip = go(4, 9, 0);
        DisplayInfoActivity first = open(trip).get();
        first.findViewById(R.id.buttonStop).performClick();
        // The first stop only raises the visit counter to 1 and starts no activity.
        assertEquals(1, app.getSharedPreferences("TIMESVISITEDINFO", Context.MODE_PRIVATE).getInt("timesVisitedInfo", 0));
        assertFalse(app.getSharedPreferences("REACH2022", Context.MODE_PRIVATE).getBoolean("reach2022", false));
        assertNull(shadowOf(first).getNextStartedActivity());

        // Reuses the same trip intent for a second screen, so the counter reaches 2.
        DisplayInfoActivity second = open(trip).get();
        second.findViewById(R.id.buttonStop).performClick();
        assertTrue(app.getSharedPreferences("REACH2022", Context.MODE_PRIVATE).getBoolean("reach2022", false));
        Intent main = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must be exactly these two; together they clear the back stack so main stands
        // alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
