/*
 * Tests CountdownService through Robolectric controllers. A trip started from MainActivity queues
 * a start-foreground intent, which startService replays into a built service. The checks cover the
 * notification's countdown text and its switch to the arrival message, a second start replacing
 * the first countdown, and a null restart intent stopping the service. They also cover an
 * RTC_WAKEUP alarm for MyBroadcastReceiver set at the warning time and gone after destroy, and
 * MainActivity reopening the matching countdown screen while the service is listed as running.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountdownServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T start(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    // Go on a red line ride of 8 minutes with a 30 s warning; returns the countdown screen
    private ActivityController<DisplayInfoActivity> countdownScreen() {
        MainActivity main = start(MainActivity.class);
        for (int[] pick : new int[][]{{R.id.SpinnerLine, 1}, {R.id.SpinnerStartStation, 4}, {R.id.SpinnerFinishStation, 9}}) {
            ((Spinner) main.findViewById(pick[0])).setSelection(pick[1]);
            shadowOf(getMainLooper()).idle();
        }
        ((SeekBar) main.findViewById(R.id.seekbar)).setProgress(30);
        main.findViewById(R.id.buttonGo).performClick();
        ActivityController<DisplayInfoActivity> c = Robolectric.buildActivity(DisplayInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private ServiceController<CountdownService> startService() {
        // Replays the intent the screen queued, so the service gets the same extras the screen
        // sent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CountdownService.ACTION_START_FOREGROUND, intent.getAction());
        // Start id 1; later commands use 2, as a further start of the same service would.
        return Robolectric.buildService(CountdownService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Names the activity a notification tap would open, failing if the PendingIntent does not
     * target an activity.
     */
    private static String opens(PendingIntent pi) {
        assertTrue(shadowOf(pi).isActivityIntent());
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    /**
     * The ActivityManager shadow then lists CountdownService as a running foreground service,
     * which MainActivity takes as a trip in progress.
     */
    private void markServiceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CountdownService.class);
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    @Test
    public void foregroundNotificationCountsDown() {
        countdownScreen();
        CountdownService service = startService().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Countdown started", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 480 s of ride minus the 30 s warning leaves 450 s, shown as 0:07:30.
        assertEquals("Time left: 0:07:30", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Time left: 0:07:25", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 5 + 450 s reaches the 450 s mark, so the text turns to the arrival message and a tap
        // opens PopupActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(450));
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Metro Rest", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your stop is coming up!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PopupActivity.class.getName(), opens(n.contentIntent));
    }

    @Test
    public void aSecondStartReplacesTheCountdownAndARestartWithoutIntentStops() {
        Intent start = new Intent(app, CountdownService.class).setAction(CountdownService.ACTION_START_FOREGROUND);
        // ftime is in milliseconds: 60 000 is one minute.
        ServiceController<CountdownService> controller = Robolectric.buildService(CountdownService.class,
                new Intent(start).putExtra("ftime", 60_000L)).create().startCommand(0, 1);
        controller.withIntent(new Intent(start).putExtra("ftime", 120_000L)).startCommand(0, 2);
        // At 61 s the first countdown would be over; 0:00:59 shows the two-minute one replaced it:
        // 120 - 61 = 59.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Countdown started", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Time left: 0:00:59", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        CountdownService restarted = Robolectric.buildService(CountdownService.class).create().get();
        // The system passes a null intent when it restarts a killed service; with nothing to
        // count, the service must stop itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void alarmIsSetAtTheWarningAndCancelledWhenStopped() {
        DisplayInfoActivity screen = countdownScreen().get();
        // Taken right after the screen starts the trip, so the 450 000 ms expectation is measured
        // from near that start, with 5 s of slack.
        long now = System.currentTimeMillis();
        ServiceController<CountdownService> controller = startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue("" + (alarm.getTriggerAtMs() - now), Math.abs(alarm.getTriggerAtMs() - now - 450_000) < 5_000);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(MyBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        screen.findViewById(R.id.buttonStop).performClick();
        // The stop button queues a stop intent, which is replayed into the same service as start
        // id 2.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        controller.destroy();
        // Destroy must cancel the pending alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void runningTripReopensTheCountdownScreen() {
        ActivityController<DisplayInfoActivity> screen = countdownScreen();
        CountdownService service = startService().get();
        // During a single-route trip, tapping the notification opens DisplayInfoActivity.
        assertEquals(DisplayInfoActivity.class.getName(), opens(shadowOf(service).getLastForegroundNotification().contentIntent));
        // With the screen destroyed, only the running-service entry can tell MainActivity that a
        // trip is in progress.
        screen.pause().stop().destroy();

        markServiceRunning();
        MainActivity main = start(MainActivity.class);
        assertEquals(DisplayInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runningComboTripReopensTheComboScreen() {
        // MainActivity is set up first, then Go is pressed on the combo screen with its default
        // choices.
        start(MainActivity.class);
        MainActivityCombo combo = start(MainActivityCombo.class);
        combo.findViewById(R.id.buttonGo).performClick();
        ActivityController<DisplayInfoActivityCombo> screen = Robolectric.buildActivity(DisplayInfoActivityCombo.class,
                shadowOf(combo).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        CountdownService service = startService().get();
        // For a combo trip the notification opens the combo screen instead.
        assertEquals(DisplayInfoActivityCombo.class.getName(), opens(shadowOf(service).getLastForegroundNotification().contentIntent));
        screen.pause().stop().destroy();

        markServiceRunning();
        MainActivity main = start(MainActivity.class);
        assertEquals(DisplayInfoActivityCombo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
