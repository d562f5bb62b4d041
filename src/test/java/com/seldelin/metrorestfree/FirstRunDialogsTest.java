/*
 * Tests the dialogs a screen shows when it starts: one-time welcome messages per screen and the
 * rate prompt, which depends on a launch count and a first-launch time in the "apprater"
 * preferences. Launches within a test share preferences, so each one sees what earlier launches
 * stored. ShadowDialog keeps every dialog shown during the test, letting shown() count across
 * launches. Time passing is simulated by moving the stored first-launch time back.
 */
package com.seldelin.metrorestfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunDialogsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The idle lets dialogs posted during startup appear before they are counted.
     */
    private void launch(Class<? extends android.app.Activity> cls) {
        Robolectric.buildActivity(cls).setup();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Counts every dialog shown so far in the test whose title equals the text. String.valueOf
     * turns a null title into "null" instead of throwing, and the cast expects every shown dialog
     * to be an AlertDialog.
     */
    private int shown(String title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) count++;
        }
        return count;
    }

    /**
     * The rate prompt's title is the resource text followed by the literal app name.
     */
    private int rateShown() {
        return shown(app.getString(R.string.rate_title) + "Metro Rest");
    }

    /**
     * Requires that a launch has already stored the first-launch time (non-zero). Subtracting
     * three days, 259,200,000 ms, makes that launch count as three days old. commit() writes
     * synchronously, so the next launch reads the new value.
     */
    private void threeDaysPass() {
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        prefs.edit().putLong("date_firstlaunch", first - TimeUnit.DAYS.toMillis(3)).commit();
    }

    /**
     * Checks that the latest dialog is the rate prompt, clicks the given button and idles, then
     * checks that the dialog has closed.
     */
    private void answerRate(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_title) + "Metro Rest", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void welcomeDialogsShowOnTheFirstStartOfTheirScreenOnly() {
        String welcome = app.getString(R.string.welcome_message_title);
        String comboWelcome = app.getString(R.string.welcome_message_combo_title);
        // The welcome dialog cannot be cancelled. A second launch adds no new welcome, and the
        // combo welcome is tracked separately from the main one.
        launch(MainActivity.class);
        assertEquals(1, shown(welcome));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        launch(MainActivity.class);
        assertEquals(1, shown(welcome));
        assertEquals(0, shown(comboWelcome));

        launch(MainActivityCombo.class);
        assertEquals(1, shown(comboWelcome));
        launch(MainActivityCombo.class);
        launch(MainActivity.class);
        assertEquals(1, shown(comboWelcome));
        assertEquals(1, shown(welcome));
    }

    @Test
    public void rateDialogComesOnTheThirdLaunchAfterThreeDaysAgainAfterLaterAndNeverAfterYes() {
        // The first launch records the time. After backdating, launch two still shows no prompt,
        // but launch three does, so both a third launch and three days are needed. Negative starts
        // nothing and lets the prompt return on the next launch; positive opens the store page and
        // stops it for good.
        launch(MainActivity.class);
        threeDaysPass();
        launch(MainActivity.class);
        assertEquals(0, rateShown());
        launch(MainActivity.class);
        assertEquals(1, rateShown());
        answerRate(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        launch(MainActivity.class);
        assertEquals(2, rateShown());
        answerRate(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.seldelin.metrorestfree", store.getDataString());
        launch(MainActivity.class);
        assertEquals(2, rateShown());
    }

    @Test
    public void rateDialogWaitsThreeDaysAndNeverComesBackAfterNo() {
        // Three launches inside three days show no prompt. After backdating, the fourth launch
        // shows it, and the neutral answer stops it on later launches.
        launch(MainActivity.class);
        launch(MainActivity.class);
        launch(MainActivity.class);
        assertEquals(0, rateShown());
        threeDaysPass();
        launch(MainActivity.class);
        assertEquals(1, rateShown());
        answerRate(AlertDialog.BUTTON_NEUTRAL);
        launch(MainActivity.class);
        assertEquals(1, rateShown());
    }
}
