/*
 * Tests the Audio269541 screen, whose rows exist only after its IntentService playlist manager has
 * run. Each test therefore replays started intents by hand with runStartedServices. Manager
 * intents run in a freshly built IntentService, and player intents go to the one bound
 * SoundboardService, with the main looper idled after each.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio269541Test {

    /** Its list holds web tracks, so the screen has its playlist manager load it, then expand it. */
    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269541 screen = BoundSoundboard.open(Audio269541.class, service);
        // Runs the manager's load, without which the list has no rows to check.
        runStartedServices(service);
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269541_track_titles);
    }

    /** The refreshed list takes over the track that plays, so next goes on from there. */
    @Test
    public void refreshWhilePlayingKeepsTheTrackThatPlays() throws Exception {
        BoundSoundboard.playableAssets("Audio269541", "mid_beep.wav", "high_beep.wav");
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269541 screen = BoundSoundboard.open(Audio269541.class, service);
        runStartedServices(service);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Runs the play request for row 1, so that track is current before the refresh.
        runStartedServices(service);

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The reloaded list must keep index 1 as current, so next goes on from there and plays
        // High Beep.
        runStartedServices(service);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.next).performClick();
        runStartedServices(service);
        assertEquals("High Beep", service.getCurrentItem().title);
    }

    /**
     * Rotated while a row's track info is read, the screen comes back before its manager has handed
     * it the list again: it still shows the info, then its list.
     */
    @Test
    public void rotationWhileTrackInfoIsReadShowsTheInfoThenTheList() throws Exception {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        ActivityController<Audio269541> controller = BoundSoundboard.start(Audio269541.class, service);
        runStartedServices(service);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list.getChildAt(0).createContextMenu(menu);
        // Track info is picked by its group id, 6, rather than by position, since positions depend
        // on which items the menu shows.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }

        // Recreated while the info is still being read, the new screen has no list yet because the
        // manager has not delivered it again.
        controller.recreate();
        // The system shows the restored progress dialog again; this sandbox keeps no managed dialogs.
        controller.get().showDialog(3);
        AlertDialog info = BoundSoundboard.awaitAlertDialog();
        assertEquals("Low Beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Only now does the manager's reload run, after which all five rows are back.
        runStartedServices(service);
        assertEquals(5, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Runs what the screen started, as the system would: its playlist manager's and the player's intents. */
    private static void runStartedServices(SoundboardService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent request;
        // Polls until nothing is left, so intents started while handling one are run as well.
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            if (Audio269541_PlaylistManager.class.getName().equals(request.getComponent().getClassName())) {
                // onHandleIntent is called directly on this thread, so the load finishes before
                // the loop goes on.
                Robolectric.buildIntentService(Audio269541_PlaylistManager.class, request).create().get()
                        .onHandleIntent(request);
            } else if (SoundboardService.class.getName().equals(request.getComponent().getClassName())) {
                // Player intents go to the bound instance the screen talks to; intents for any
                // other service are dropped.
                service.onStartCommand(request, 0, 1);
            }
            // Idling after each intent lets the broadcasts and callbacks it caused reach the
            // screen before the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
