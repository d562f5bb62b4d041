package com.seldelin.metrorestfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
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
}
