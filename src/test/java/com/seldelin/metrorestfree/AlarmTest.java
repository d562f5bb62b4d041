/*
 * Checks the arrival alarm path in Robolectric. Firing MyBroadcastReceiver must take a wake lock,
 * publish it in SharedState.wakeLock and start PopupActivity in a new task. The popup built from
 * that same intent must ring and vibrate until OK is pressed. Each test uses the helpers in order:
 * alarmGoesOff captures the launch intent, popup builds the activity from it, and pressOk clicks
 * the dialog. After OK the lock is released, CountdownService is stopped and the popup finishes.
 */
package com.seldelin.metrorestfree;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls onReceive synchronously instead of sending a broadcast, so the activity it started is
     * already queued on the application shadow; returns that intent, or null if none was started.
     */
    private Intent alarmGoesOff() {
        new MyBroadcastReceiver().onReceive(app, new Intent(app, MyBroadcastReceiver.class));
        return shadowOf(app).getNextStartedActivity();
    }

    private static PopupActivity popup(Intent intent) {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // Draining the main looper lets posted work, such as showing the dialog and starting
        // playback, run before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return popup;
    }

    /**
     * The latest dialog must be the popup's AlertDialog, or the cast fails.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void receiverWakesTheScreenAndOpensThePopup() {
        Intent popup = alarmGoesOff();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The popup later releases the lock through SharedState, so the receiver must publish the
        // very object it acquired.
        assertSame(lock, SharedState.wakeLock);
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // A receiver context has no task of its own, so the launch needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void popupRingsAndVibratesUntilOk() {
        // Registers the raw resource URI with a 1000 ms duration and no preparation delay, so the
        // shadow player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://com.seldelin.metrorestfree/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer created from here on, giving the test the popup's player
        // without a reference from PopupActivity.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = alarmGoesOff();
        // Kept now because OK sets SharedState.wakeLock to null.
        PowerManager.WakeLock lock = SharedState.wakeLock;

        PopupActivity popup = popup(intent);
        MediaPlayer player = players.get(0);
        ShadowMediaPlayer sound = shadowOf(player);
        assertEquals(R.raw.alarm, sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        assertTrue(player.isLooping());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // Starts at once, vibrates 500 ms, pauses 500 ms; repeat index 0 loops the whole pattern
        // until it is cancelled.
        assertArrayEquals(new long[]{0, 500, 500}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        assertEquals(app.getString(R.string.popupDoneTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        pressOk();
        // END means the player was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertFalse(vibrator.isVibrating());
        assertFalse(lock.isHeld());
        assertNull(SharedState.wakeLock);
        assertEquals(CountdownService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(popup.isFinishing());

        // A second popup while SharedState.wakeLock is null must accept OK without error and leave
        // the old lock released.
        popup(intent);
        pressOk();
        assertFalse(lock.isHeld());
    }
}
