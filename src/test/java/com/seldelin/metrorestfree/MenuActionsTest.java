/*
 * Exercises the route screens' options menus: the guide and info dialogs, a fourth line unlocked
 * by repeated info visits, the language toggle kept in preferences, the store links, and switching
 * between single and combo screens. Menus are inflated into a standalone MenuBuilder, so items can
 * be fired or checked for visibility without a real action bar. Actions that restart a screen
 * finish the current activity and record a new start, which next() pops and checks against the
 * expected class.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void click(Activity activity, int id) {
        assertTrue(menu(activity).performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Passing null skips the class check, for store intents that are matched by action and data
     * and would fail on getComponent().
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Counts shown dialogs whose title equals the given string resource.
     */
    private int shown(int title) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) count++;
        }
        return count;
    }

    /**
     * The Go button text serves as a language probe, because it differs between English and Greek.
     */
    private static String go(Activity activity) {
        return ((Button) activity.findViewById(R.id.buttonGo)).getText().toString();
    }

    @Test
    public void guideAndInfoShowTheirDialogsAndTheThirdInfoVisitUnlocksLineFour() {
        MainActivity main = start(MainActivity.class, null);
        // Guide shows one dialog, and the first two info clicks each show a dialog. The third
        // click shows none and restarts the screen with the linelistFour entries, the fourth line
        // (position 3) selected and a one-time message. A later fresh start keeps four lines
        // without repeating the message.
        click(main, R.id.action_guide);
        assertEquals(1, shown(R.string.opt_guide));
        click(main, R.id.action_info);
        click(main, R.id.action_info);
        assertEquals(2, shown(R.string.opt_info));
        assertFalse(main.isFinishing());

        click(main, R.id.action_info);
        assertEquals(2, shown(R.string.opt_info));
        assertTrue(main.isFinishing());
        MainActivity unlocked = start(MainActivity.class, next(MainActivity.class));
        Spinner lines = unlocked.findViewById(R.id.SpinnerLine);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lines.getCount(); i++) items.add(lines.getItemAtPosition(i).toString());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.linelistFour)), items);
        assertEquals(3, lines.getSelectedItemPosition());
        assertEquals(1, shown(R.string.reach2022_message_title));

        assertEquals(4, ((Spinner) start(MainActivity.class, null).findViewById(R.id.SpinnerLine)).getCount());
        assertEquals(1, shown(R.string.reach2022_message_title));
    }

    @Test
    public void languageSwitchesToGreekAndBackAndLastsAcrossRestarts() {
        // The Greek text comes from a separate configuration context, so the application's own
        // locale is unchanged.
        String greekGo = greekGo();
        String englishGo = app.getString(R.string.button_go);
        assertNotEquals(englishGo, greekGo);

        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.action_language);
        assertTrue(main.isFinishing());
        assertEquals(greekGo, go(start(MainActivity.class, next(MainActivity.class))));

        // Resets the application's resources to US English, as a new start on an English phone
        // would. The stored choice must still turn the metro and suburban screens Greek.
        restartInEnglish();
        MainActivity restarted = start(MainActivity.class, null);
        assertEquals(greekGo, go(restarted));
        assertEquals(greekGo, go(start(MainActivitySuburban.class, null)));

        // Toggling again returns to English, and that choice also survives a reset.
        click(restarted, R.id.action_language);
        assertEquals(englishGo, go(start(MainActivity.class, next(MainActivity.class))));
        restartInEnglish();
        assertEquals(englishGo, go(start(MainActivity.class, null)));
    }

    private String greekGo() {
        // The configuration is copied, so setting the Greek locale does not alter the
        // application's own resources.
        Configuration greekConfig = new Configuration(app.getResources().getConfiguration());
        greekConfig.setLocale(new Locale("el"));
        return app.createConfigurationContext(greekConfig).getString(R.string.button_go);
    }

    @Test
    @Config(qualifiers = "de")
    public void onAPhoneInAThirdLanguageTheStoredLanguageIsAppliedAndKept() {
        // The device runs in German, yet the "el" stored under "Language" is applied on start and
        // left as it was.
        SharedPreferences prefs = app.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("Language", "el").commit();
        assertEquals(greekGo(), go(start(MainActivity.class, null)));
        assertEquals("el", prefs.getString("Language", null));
    }

    private void restartInEnglish() {
        // updateConfiguration changes the shared application resources in place, unlike
        // createConfigurationContext.
        Resources resources = app.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(Locale.US);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Test
    public void rateAndBuyOpenTheFreeAndPaidStorePages() {
        // In the free build, rate opens the free package's store page and buy opens the paid
        // package's page.
        MainActivity main = start(MainActivity.class, null);
        assertFalse(((MetroRestApplication) main.getApplication()).isPaid());
        click(main, R.id.action_rate);
        Intent rate = next(null);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.seldelin.metrorestfree", rate.getDataString());
        click(main, R.id.action_buy);
        assertEquals("market://details?id=com.seldelin.metrorestpaid", next(null).getDataString());
    }

    @Test
    public void comboAndSingleItemsSwitchBetweenTheScreens() {
        // MainActivity is started first; its startup writes the tram and suburban station files.
        start(MainActivity.class, null);
        MainActivityTram tram = start(MainActivityTram.class, null);
        MenuBuilder menu = menu(tram);
        // On the tram screen only the combo item is visible. Firing it finishes the screen and
        // opens the combo screen, where visibility is reversed, and the single item leads back to
        // MainActivity.
        assertTrue(menu.findItem(R.id.action_combo).isVisible());
        assertFalse(menu.findItem(R.id.action_single).isVisible());
        shadowOf(tram).clickMenuItem(R.id.action_combo);
        assertTrue(tram.isFinishing());

        MainActivityCombo combo = start(MainActivityCombo.class, next(MainActivityCombo.class));
        menu = menu(combo);
        assertTrue(menu.findItem(R.id.action_single).isVisible());
        assertFalse(menu.findItem(R.id.action_combo).isVisible());
        shadowOf(combo).clickMenuItem(R.id.action_single);
        assertTrue(combo.isFinishing());
        next(MainActivity.class);
    }
}
