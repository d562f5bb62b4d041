/*
 * Checks what each route screen sends to DisplayInfoActivity when Go is pressed, and that the
 * action bar's navigation list moves between the metro, tram and suburban screens. A route is
 * chosen by spinner positions, with an idle after each pick. The extras carry start and finish
 * names, line, timing values, a station count, a direction flag and the in-between stations with
 * their times. The tram and suburban tests first start MainActivity, whose startup writes those
 * screens' station files.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {

    static <T extends Activity> T start(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static void pick(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void metroGoOpensTheCountdownWithTheRoute() {
        MainActivity activity = start(MainActivity.class);
        pick(activity, R.id.SpinnerLine, 1);
        pick(activity, R.id.SpinnerStartStation, 4);
        pick(activity, R.id.SpinnerFinishStation, 9);
        activity.findViewById(R.id.buttonGo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayInfoActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("Attiki", extras.getString("myStart"));
        assertEquals("Syntagma", extras.getString("myFinish"));
        assertEquals("Anthoupoli - Elliniko", extras.getString("lineColor"));
        assertEquals(8, extras.getInt("ftime"));
        assertEquals(5, extras.getInt("startDur"));
        assertEquals(5, extras.getInt("noOfStations"));
        assertEquals(true, extras.getBoolean("oneWay"));
        assertEquals(Arrays.asList("Larissa Station", "Metaxourgeio", "Omonia", "Panepistimio"), extras.getStringArrayList("restStations"));
        assertEquals(Arrays.asList("7", "8", "10", "11"), extras.getStringArrayList("restStationsTime"));
    }

    @Test
    public void tramGoAgainstTheFileOrder() {
        start(MainActivity.class);
        MainActivityTram activity = start(MainActivityTram.class);
        // The start position (10) lies after the finish (7), so oneWay is false. The two
        // in-between stations come in reverse order with descending times 32 and 31, and
        // noOfStations is 2 + 1 = 3.
        pick(activity, R.id.SpinnerStartStation, 10);
        pick(activity, R.id.SpinnerFinishStation, 7);
        activity.findViewById(R.id.buttonGo).performClick();
        Bundle extras = shadowOf(activity).getNextStartedActivity().getExtras();
        assertEquals("Mousson", extras.getString("myStart"));
        assertEquals("Agias Skepis", extras.getString("myFinish"));
        assertEquals("SEF - Kolymvitirio", extras.getString("lineColor"));
        assertEquals(4, extras.getInt("ftime"));
        assertEquals(30, extras.getInt("startDur"));
        assertEquals(3, extras.getInt("noOfStations"));
        assertEquals(false, extras.getBoolean("oneWay"));
        assertEquals(Arrays.asList("Edem", "Amfitheas"), extras.getStringArrayList("restStations"));
        assertEquals(Arrays.asList("32", "31"), extras.getStringArrayList("restStationsTime"));
    }

    @Test
    public void suburbanGoOpensTheCountdown() {
        start(MainActivity.class);
        MainActivitySuburban activity = start(MainActivitySuburban.class);
        pick(activity, R.id.SpinnerStartStation, 10);
        pick(activity, R.id.SpinnerFinishStation, 3);
        // The suburban layout has no info button. Its route from 10 to 3 lists six in-between
        // stations, and noOfStations is 7.
        assertNull(activity.findViewById(R.id.buttonInfo));
        activity.findViewById(R.id.buttonGo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Piraeus - Airport", intent.getStringExtra("lineColor"));
        assertEquals(20, intent.getIntExtra("ftime", 0));
        assertEquals(7, intent.getIntExtra("noOfStations", 0));
        assertEquals(Arrays.asList("Agioi Anargyroi", "SKA", "Metamorfosi", "Neratziotissa", "Pentelis", "Doukissis Plakentias"),
                intent.getStringArrayListExtra("restStations"));
    }

    @Test
    public void actionBarListSwitchesBetweenTheThreeScreens() {
        // Each row holds the screen to start, followed by the screens expected at navigation
        // positions 1 and 2; position 0 is the screen itself.
        Class<?>[][] screens = {{MainActivity.class, MainActivityTram.class, MainActivitySuburban.class},
                {MainActivityTram.class, MainActivity.class, MainActivitySuburban.class},
                {MainActivitySuburban.class, MainActivity.class, MainActivityTram.class}};
        for (Class<?>[] screen : screens) {
            for (int position = 1; position <= 2; position++) {
                // Robolectric's spinner also reports a selection at once, so earlier picks leave a second start behind
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                AppCompatActivity activity = start(screen[0].asSubclass(AppCompatActivity.class));
                // Starting the screen must record no start of its own, so the start found after
                // the selection comes from it alone.
                assertEquals(3, activity.getSupportActionBar().getNavigationItemCount());
                assertNull(shadowOf(activity).getNextStartedActivity());
                activity.getSupportActionBar().setSelectedNavigationItem(position);
                shadowOf(getMainLooper()).idle();
                assertEquals(screen[position].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
