/*
 * Checks the track-list adapter and the player controls inside Host, a bare Activity that records
 * each callback it receives as a string in calls. The row test lays out a two-track playlist in a
 * RecyclerView. It then checks the row texts, the hiding of a blank description, the positions
 * reported for a tap and a long press, and which row is activated as current. The controls test
 * clicks each control in audio_main and expects their resource entry names, in order.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The audio screens' track list rows and their player controls, in a bare host screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenPartsTest {

    /** Stands in for an audio screen: it takes the list's callbacks and the controls' clicks. */
    public static class Host extends Activity
            implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
        /**
         * Callbacks in the order they arrived, compared as one joined string.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
            // The menu item's id is the row position, so a selection could be traced back to its
            // row.
            menu.add(1, position, 0, "Set as ringtone");
        }

        /**
         * Reached by every control in audio_main, as the second test shows; it records the id's
         * entry name, such as "play" for R.id.play.
         */
        public void onClick(View view) {
            calls.add(getResources().getResourceEntryName(view.getId()));
        }
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReportTapsAndLongPressesByPosition() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The first track has a blank description and the second has text; both are of type
        // "asset".
        Playlist playlist = new Playlist.PlaylistBuilder("Audio269516/list", "List")
                .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"Alpha", "Beta"},
                        new String[] {"", "Second tone"}, new String[] {"asset", "asset"})
                .build();
        RecyclerView recycler = new RecyclerView(host);
        recycler.setLayoutManager(new LinearLayoutManager(host));
        // Host is both the context and the receiver of the list's callbacks.
        AudioListAdapter adapter = new AudioListAdapter(host, host, host, playlist, R.layout.audio_list_row_audio269516);
        recycler.setAdapter(adapter);
        host.setContentView(recycler);
        // The rows are only laid out once the main looper runs.
        ShadowLooper.idleMainLooper();

        View second = recycler.getChildAt(1);
        assertEquals("Beta", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second tone", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // A blank description hides its view with GONE rather than showing empty text.
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.row_description).getVisibility());
        second.performClick();
        second.performLongClick();
        assertEquals("[click 1, menu 1]", host.calls.toString());
        assertEquals("Alpha", ((AudioItem) adapter.getItem(0)).title);
        // Position 2 is past the two tracks and gives null, not an exception.
        assertNull(adapter.getItem(2));

        // After rebinding, only the row at the playlist's current index is activated.
        playlist.setCurrentIndex(1);
        adapter.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals("false true", recycler.getChildAt(0).isActivated() + " " + recycler.getChildAt(1).isActivated());
    }

    @Test
    public void playerControlsCallTheScreensOnClick() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.setContentView(R.layout.audio_main);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            host.findViewById(id).performClick();
        }
        assertEquals("[play, pause, stop, prev, next, indicator_shuffle, indicator_repeat]", host.calls.toString());
    }
}
