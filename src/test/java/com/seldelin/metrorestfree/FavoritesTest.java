/*
 * Drives the favorites feature end to end: each route screen saves its current spinner picks and
 * seek bar value through its options menu, FavoritesActivity lists the saved routes, and tapping
 * or long-pressing a row reopens or deletes one. Every helper that triggers work on the main
 * looper idles it afterwards, so listeners, toasts and dialogs have run before anything is
 * checked. Each activity start is popped from the application shadow with next(), and the
 * following screen is built from that intent. The empty-list test shows that a test begins with no
 * saved rows, so row positions follow each test's own save order.
 */
package com.seldelin.metrorestfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Spinner ids in the order shown() reads them back. SINGLE serves the metro and suburban
     * screens; COMBO follows the combo screen's mean, line, start, first transfer, second transfer
     * and finish, which matches the expected list checked in the first test.
     */
    private static final int[] SINGLE = {R.id.SpinnerLine, R.id.SpinnerStartStation, R.id.SpinnerFinishStation};
    private static final int[] COMBO = {R.id.SpinnerTrans, R.id.SpinnerLine, R.id.SpinnerStartStation,
            R.id.SpinnerTransferStation1, R.id.SpinnerTransferStation2, R.id.SpinnerFinishStation};

    /**
     * setup() takes the activity through creation to a resumed, visible state, and the idle runs
     * anything it posted. A null intent leaves Robolectric to build a default one.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * idPositions is a flat list of (spinner id, position) pairs, so an odd length fails with an
     * index error on the last id. The idle after each pick lets any listener reacting to one
     * spinner finish before the next spinner is set.
     */
    private static void pick(Activity activity, int... idPositions) {
        for (int i = 0; i < idPositions.length; i += 2) {
            ((Spinner) activity.findViewById(idPositions[i])).setSelection(idPositions[i + 1]);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Inflates the screen's options menu into a standalone MenuBuilder and fires the item by id.
     * The assertion fails if the id is absent or the action reports that it did not handle the
     * click.
     */
    private static void menu(Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Pops the oldest recorded activity start, so each call consumes one start. It returns null
     * once none remain.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns the selected text of each spinner, then the seek bar progress as the last entry.
     * This lets a saved state and a reopened state be compared with a single equals.
     */
    private static List<String> shown(Activity activity, int... ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) values.add(((Spinner) activity.findViewById(id)).getSelectedItem().toString());
        values.add(Integer.toString(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress()));
        return values;
    }

    /**
     * Reads the labels from the adapter's items rather than from child views, so every row is
     * counted whether or not it has been laid out.
     */
    private static List<String> rows(FavoritesActivity favorites) {
        ListView list = favorites.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItemAtPosition(i).toString());
        return names;
    }

    /**
     * Sets the picks and then the bar, fires "add favorite", and checks the latest toast. It
     * returns the screen state as it was saved. With no picks it saves the current selection
     * again, which the duplicate test uses to make a second favorite with the same stations.
     */
    private static List<String> save(Activity activity, int bar, int[] spinners, int... picks) {
        pick(activity, picks);
        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(bar);
        menu(activity, R.id.action_add_fav);
        assertEquals(activity.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        return shown(activity, spinners);
    }

    /**
     * Opens a fresh favorites list with no intent and clicks the row at the given position.
     * getChildAt needs that row to exist as a laid-out view. The list must finish itself and start
     * the target screen with exactly NEW_TASK and CLEAR_TASK set.
     */
    private static Intent tap(int position) {
        FavoritesActivity favorites = start(FavoritesActivity.class, null);
        ListView list = favorites.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        assertTrue(favorites.isFinishing());
        Intent intent = next();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        return intent;
    }

    @Test
    public void savedRoutesAreListedNewestFirstReopenTheirScreensAndCanBeDeleted() {
        // The routes are saved metro first, then suburban, then combo. Because the list shows the
        // newest first, the combo route ends at row 0 and the metro route at row 2.
        List<String> metro = save(start(MainActivity.class, null), 7, SINGLE,
                R.id.SpinnerLine, 1, R.id.SpinnerStartStation, 4, R.id.SpinnerFinishStation, 9);
        List<String> sub = save(start(MainActivitySuburban.class, null), 12, SINGLE,
                R.id.SpinnerLine, 3, R.id.SpinnerStartStation, 1, R.id.SpinnerFinishStation, 4);
        MainActivityCombo comboScreen = start(MainActivityCombo.class, null);
        List<String> combo = save(comboScreen, 20, COMBO, R.id.SpinnerTrans, 1, R.id.SpinnerLine, 1,
                R.id.SpinnerStartStation, 5, R.id.SpinnerTransferStation1, 1,
                R.id.SpinnerTransferStation2, 5, R.id.SpinnerFinishStation, 3);
        // The state mirrors the picks: SpinnerTrans position 1 shows "Tram (T)", and a bar value
        // of 20 becomes the last entry, "20".
        assertEquals(Arrays.asList("Tram (T)", "Syntagma - SEF", "Panaretou", "Syntagma (M3)", "Koropi (P1)", "Athina", "20"), combo);

        // The favorites item on the combo screen starts FavoritesActivity, and that very intent is
        // used to open the list.
        shadowOf(comboScreen).clickMenuItem(R.id.action_fav);
        Intent open = next();
        assertEquals(FavoritesActivity.class.getName(), open.getComponent().getClassName());
        FavoritesActivity favorites = start(FavoritesActivity.class, open);
        assertNotEquals(View.VISIBLE, favorites.findViewById(R.id.empty_list).getVisibility());
        // A combo row joins start, both transfers and finish with " -> ". A single-line row joins
        // only start and finish, as the suburban row built from entries 1 and 2 of its saved state
        // shows.
        assertEquals(Arrays.asList("Panaretou -> Syntagma (M3) -> Koropi (P1) -> Athina",
                sub.get(1) + " -> " + sub.get(2), "Attiki -> Syntagma"), rows(favorites));

        // Row 2 is the oldest, the metro route. Its intent carries the line name and bar 7, and it
        // has no isCombo extra.
        Intent intent = tap(2);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anthoupoli - Elliniko", intent.getStringExtra("line"));
        assertEquals(7, intent.getIntExtra("bar", 0));
        assertFalse(intent.hasExtra("isCombo"));
        assertEquals(metro, shown(start(MainActivity.class, intent), SINGLE));

        intent = tap(1);
        assertEquals(MainActivitySuburban.class.getName(), intent.getComponent().getClassName());
        assertEquals(sub, shown(start(MainActivitySuburban.class, intent), SINGLE));

        intent = tap(0);
        assertEquals(MainActivityCombo.class.getName(), intent.getComponent().getClassName());
        assertEquals("Tram (T)", intent.getStringExtra("mean"));
        assertEquals("Syntagma (M3)", intent.getStringExtra("transfer1"));
        assertEquals("Koropi (P1)", intent.getStringExtra("transfer2"));
        assertEquals(combo, shown(start(MainActivityCombo.class, intent), COMBO));

        favorites = start(FavoritesActivity.class, null);
        ListView list = favorites.findViewById(R.id.list);
        // Long-pressing row 1, the suburban route, opens a confirmation dialog. Its positive
        // button deletes the row and finishes the list, which restarts itself through the intent
        // popped by next().
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(favorites.getString(R.string.fav_alert_msg), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(favorites.isFinishing());
        List<String> left = rows(start(FavoritesActivity.class, next()));
        assertEquals(Arrays.asList("Panaretou -> Syntagma (M3) -> Koropi (P1) -> Athina", "Attiki -> Syntagma"), left);
    }

    @Test
    public void deletingOneOfTwoSameNamedFavoritesKeepsTheOther() {
        MainActivity main = start(MainActivity.class, null);
        // The second save reuses the same stations with bar 40, so both rows read "Attiki ->
        // Syntagma". Deleting row 0, the newer one, must remove only that row; the remaining row
        // reopens with bar 5.
        save(main, 5, SINGLE, R.id.SpinnerLine, 1, R.id.SpinnerStartStation, 4, R.id.SpinnerFinishStation, 9);
        save(main, 40, SINGLE);
        ListView list = start(FavoritesActivity.class, null).findViewById(R.id.list);
        assertTrue(list.getChildAt(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Attiki -> Syntagma"), rows(start(FavoritesActivity.class, next())));
        assertEquals(5, tap(0).getIntExtra("bar", 0));
    }

    @Test
    public void withoutRowsTheEmptyTextShowsAndHelpOpensItsDialog() {
        // A fresh list shows the empty text and has no rows. The help menu item then opens a
        // dialog with the help title and message.
        FavoritesActivity favorites = start(FavoritesActivity.class, null);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.empty_list).getVisibility());
        assertTrue(rows(favorites).isEmpty());
        shadowOf(favorites).clickMenuItem(R.id.action_help);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(favorites.getString(R.string.fav_help_title), shadowOf(dialog).getTitle().toString());
        assertEquals(favorites.getString(R.string.fav_help_msg), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aGreekFavoriteOpenedInEnglishSwitchesToGreekFirst() {
        // The language item finishes MainActivity and records a restart. Starting from that intent
        // gives the Greek screen, where a route is saved with bar 5 before switching back to
        // English.
        menu(start(MainActivity.class, null), R.id.action_language);
        MainActivity greek = start(MainActivity.class, next());
        List<String> saved = save(greek, 5, SINGLE,
                R.id.SpinnerLine, 1, R.id.SpinnerStartStation, 4, R.id.SpinnerFinishStation, 9);
        String greekGo = greek.getString(R.string.button_go);
        menu(greek, R.id.action_language);
        MainActivity english = start(MainActivity.class, next());
        assertEquals("en", english.getResources().getConfiguration().locale.getLanguage());
        assertNotEquals(greekGo, english.getString(R.string.button_go));

        // Opening the Greek favorite switches the application's configuration to "el" before the
        // screen starts. The reopened screen therefore shows the saved picks and the Greek Go
        // label.
        Intent intent = tap(0);
        assertEquals("el", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        MainActivity reopened = start(MainActivity.class, intent);
        assertEquals(saved, shown(reopened, SINGLE));
        assertEquals(greekGo, ((Button) reopened.findViewById(R.id.buttonGo)).getText().toString());
    }
}
