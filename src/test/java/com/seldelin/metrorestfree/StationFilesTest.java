/*
 * Checks how MainActivity's startup writes the station time files into the app's files directory,
 * guided by version numbers kept in preferences. The metro file is rewritten only when its stored
 * version is older than the current one. The tram and suburban files are created on the first
 * start, but their versions are stored only on the next start.
 */
package com.seldelin.metrorestfree;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StationFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> rows(String file) throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), file).toPath());
    }

    private int version(String prefs, String key) {
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(key, 0);
    }

    @Test
    public void filesHoldEachRowOnceAndAreRewrittenOnlyWhenOutdated() throws Exception {
        // An install whose metro file came from the previous data version
        context.getFilesDir().mkdirs();
        // Seeds a one-row metro file stored as version 7, one below the 8 checked afterwards, so
        // startup must replace it.
        Files.write(new File(context.getFilesDir(), "stationtimes").toPath(), Collections.singletonList("Old_Station_0_1"));
        context.getSharedPreferences("FILEVERSION", Context.MODE_PRIVATE).edit().putInt("fileVersion", 7).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> metro = rows("stationtimes");
        // The rewritten file has 84 rows (24 + 20 + 24 + 16). A set of the same size means no row
        // repeats, and rows take the form name_station_number_number.
        assertEquals(24 + 20 + 24 + 16, metro.size());
        assertEquals(metro.size(), new HashSet<>(metro).size());
        assertEquals("Piraeus - Kifisia_Piraeus_0_51", metro.get(0));
        assertEquals(8, version("FILEVERSION", "fileVersion"));
        // New files are created, their version is stored on the next start
        assertEquals(31 + 28 + 37, rows("stationtimestram").size());
        assertEquals(14 + 14 + 6 + 19, rows("stationtimessuburbanNEW").size());
        // The tram version is still unset (0) after the first start, even though the file exists.
        assertEquals(0, version("FILEVERSIONTRAM", "fileVersionTram"));

        // The metro file now carries the current version, so a second start keeps the hand-written
        // row while storing version 3 for the tram and suburban files. The tram file still has 96
        // rows.
        Files.write(new File(context.getFilesDir(), "stationtimes").toPath(), Collections.singletonList("Kept_Station_0_1"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Collections.singletonList("Kept_Station_0_1"), rows("stationtimes"));
        assertEquals(3, version("FILEVERSIONTRAM", "fileVersionTram"));
        assertEquals(3, version("FILEVERSIONSUBNEW", "fileVersionSubNEW"));
        assertEquals(31 + 28 + 37, rows("stationtimestram").size());
    }
}
