/*
 * Robolectric tests that boot MainActivity through the manifest and check its list of entries: how
 * many there are and their labels, which activity a tap starts, up navigation from an audio
 * screen, the settings fragment and the store fallback. A last test checks that Glide's module is
 * found through manifest metadata. start() builds a fully set-up activity. tap() clicks a list row
 * and returns the intent Robolectric recorded, so every test works from recorded intents rather
 * than from real navigation.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity start() {
        // setup() runs the whole create, start and resume lifecycle, so the list exists and its
        // adapter is filled before a test reads R.id.entries.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * performItemClick with a null view passes the position as both position and id. The started
     * intent is only recorded, not launched, so getNextStartedActivity returns it, or null when
     * the click starts nothing.
     */
    private static Intent tap(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.entries);
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appStartsThroughItsManifestAndListsItsScreens() {
        MainActivity activity = start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.getAppContext());
        ListView list = (ListView) activity.findViewById(R.id.entries);
        // There are twelve rows. Row 0 is the Audio269516 title, and the last row, index 11, is
        // settings, which theSettingsEntryShowsThePreferences taps.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio269516_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.settings), list.getAdapter().getItem(11));
    }

    @Test
    public void anEntryOpensItsScreen() {
        MainActivity activity = start();
        assertEquals(Audio269535.class.getName(), tap(activity, 8).getComponent().getClassName());
    }

    @Test
    public void upLeadsFromAnAudioScreenBackToTheMainScreen() {
        Audio269528 screen = BoundSoundboard.open(Audio269528.class, Robolectric.setupService(SoundboardService.class));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back the MainActivity already on the stack instead of
        // stacking a new one. The screen must also be finishing, so up does not leave it behind.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSettingsEntryShowsThePreferences() {
        Intent intent = tap(start(), 11);
        // The intent from tapping row 11 is fed to a new SettingsActivity, so the test covers both
        // the row-to-activity mapping and the fragment that activity puts in android.R.id.content.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Fragment fragment = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof AndromoPreferencesFragment);
    }

    @Test
    public void theStoreEntryOpensThePlayWebPageWhenNoStoreAppIsThere() {
        // Robolectric's package manager has no activity for the market scheme here, so row 10 ends
        // in a plain VIEW of the web page. MarketLauncherTest covers the case with a store app.
        Intent intent = tap(start(), 10);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.gardetra.koleksiringtonenokia"), intent.getData());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifest() {
        // ManifestParser reads GlideModule meta-data entries from the application's manifest.
        // Exactly one must be declared, and it must be a GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
