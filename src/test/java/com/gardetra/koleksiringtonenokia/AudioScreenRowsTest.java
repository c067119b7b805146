package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens 269530, 269531, 269535 and 269541 as a user meets them: the rows hold the screen's
 * tracks, and tapping a row asks SoundboardService to play that row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenRowsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio269530.class, Audio269530_PlaylistManager.class, R.array.Audio269530_track_titles},
            {Audio269531.class, Audio269531_PlaylistManager.class, R.array.Audio269531_track_titles},
            {Audio269535.class, Audio269535_PlaylistManager.class, R.array.Audio269535_track_titles},
            {Audio269541.class, Audio269541_PlaylistManager.class, R.array.Audio269541_track_titles},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends IntentService> manager;
    private final int titlesId;

    public AudioScreenRowsTest(Class<? extends Activity> screen, Class<? extends IntentService> manager, int titlesId) {
        this.screen = screen;
        this.manager = manager;
        this.titlesId = titlesId;
    }

    @Test
    public void rowsHoldTheTracksAndATapPlaysTheRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service.onBind(new Intent()));
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        runPlaylistManager(app);

        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        String[] titles = app.getResources().getStringArray(titlesId);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertNotNull(row);
        row.itemView.performClick();
        Intent play = lastStarted(app, SoundboardService.class);
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", -1));
    }

    /** Runs the playlist manager on each request the screen sends it (an expandable list's LOAD and EXPAND). */
    private void runPlaylistManager(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        Intent request;
        while ((request = nextStarted(app, manager)) != null) {
            handle.invoke(Robolectric.buildIntentService(manager, request).create().get(), request);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextStarted(Application app, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent lastStarted(Application app, Class<?> target) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent intent = started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        throw new AssertionError("nothing started " + target.getSimpleName());
    }
}
