/*
 * Unit tests of Playlist and AudioItem on their own. They cover index movement under each repeat
 * and shuffle mode, bounds checks and lookups, identity versus equality, whether resource arrays
 * call for expansion, builder cancellation, and how items classify their URIs and survive a
 * parcel. list() builds playlists whose files, titles and descriptions are all t0.wav to tN.wav
 * with an empty type array. The index tests therefore depend only on the track count and the
 * chosen modes.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules the screens and the audio service rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/list", "List");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        // The file names are reused as titles and descriptions, so every item differs from the
        // others in all three.
        return builder.addTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousInOrderUnderEachRepeatMode() {
        for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values()) {
            Playlist p = list(3, repeat, Playlist.ShuffleMode.SEQUENTIAL);
            // A new playlist starts with no current track, shown as -1. The first manual next
            // selects index 0.
            assertEquals(-1, p.getCurrentIndex());
            p.next(Playlist.AdvanceMode.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.previous();
            // At the first track, previous stays at 0 when repeat is OFF and wraps to the last
            // index, 2, under every other mode.
            assertEquals(repeat + " previous at the first", repeat == Playlist.RepeatMode.OFF ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(2);
            p.next(Playlist.AdvanceMode.MANUAL);
            // From the last track, OFF ends the list with -1, while the other modes wrap to 0. The
            // moves from index 1 afterwards show that ordinary steps do not depend on the mode.
            assertEquals(repeat + " next at the last", repeat == Playlist.RepeatMode.OFF ? -1 : 0, p.getCurrentIndex());
            p.setCurrentIndex(1);
            p.next(Playlist.AdvanceMode.MANUAL);
            assertEquals(2, p.getCurrentIndex());
            p.previous();
            assertEquals(1, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleWalksEveryTrackOncePerRoundAndBackAgain() {
        for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values()) {
            Playlist p = list(5, repeat, Playlist.ShuffleMode.SHUFFLE);
            // Starting at 3, four more nexts must visit the other four indices, so one round
            // covers all five tracks exactly once.
            p.setCurrentIndex(3);
            int[] round = new int[5];
            Set<Integer> seen = new HashSet<Integer>();
            round[0] = 3;
            seen.add(3);
            for (int i = 1; i < 5; i++) {
                p.next(Playlist.AdvanceMode.MANUAL);
                round[i] = p.getCurrentIndex();
                seen.add(round[i]);
            }
            assertEquals(5, seen.size());
            // previous follows the recorded shuffle order back to round[3].
            p.previous();
            assertEquals(round[3], p.getCurrentIndex());
            p.next(Playlist.AdvanceMode.MANUAL);
            // The first next returns to round[4] and the second goes past the end of the round.
            // OFF then ends with -1, while the other modes start a new round whose first track
            // differs from the last round's final one.
            p.next(Playlist.AdvanceMode.MANUAL);
            if (repeat == Playlist.RepeatMode.OFF) {
                assertEquals(-1, p.getCurrentIndex());
            } else {
                assertTrue(p.isValidIndex(p.getCurrentIndex()));
                assertNotEquals("a new round does not repeat the last track", round[4], p.getCurrentIndex());
            }
        }
    }

    @Test
    public void indexChecksAndLookups() {
        Playlist p = list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(p.isValidIndex(-1));
        assertFalse(p.isValidIndex(2));
        assertNull(p.getItem(2));
        assertNull(p.getUrl(-1));
        assertNull(p.getCurrentItem());
        // An out-of-range index is not kept; the current index becomes -1 instead.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.isCurrentIndex(1));
        assertFalse(p.isCurrentIndex(0));
        assertEquals("t1.wav", p.getUrl(1));
        assertEquals(1, p.indexOfUrl("t1.wav"));
        assertEquals(-1, p.indexOfUrl("t9.wav"));
        // indexOf finds an item taken from a separately built but identical list, so it matches by
        // content rather than by reference.
        assertEquals(1, p.indexOf(list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL).getItem(1)));
        // folder is the part of the id before the slash: Folder from Folder/list.
        assertEquals("Folder", p.folder);
    }

    @Test
    public void sameListIsTheIdWhileEqualsAlsoWeighsTheTracks() {
        Playlist two = list(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist three = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // isSameAs compares ids only, so lists of 2 and 3 tracks with the same id match. equals
        // also needs the same tracks but ignores the repeat mode, as the OFF against ALL_TRACKS
        // comparison shows.
        assertTrue(two.isSameAs(three));
        assertFalse(two.equals(three));
        assertTrue(two.equals(list(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL)));
        Playlist other = new Playlist.PlaylistBuilder("Folder/other", "List").build();
        assertFalse(other.isSameAs(two));
        // A null argument gives false rather than throwing.
        assertFalse(two.isSameAs(null));
    }

    @Test
    public void onlyAListWithATrackOverHttpIsExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // Per the test name, the 269541 arrays hold a track over HTTP and the 269516 arrays hold
        // none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio269541_track_types, R.array.Audio269541_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio269516_track_types, R.array.Audio269516_track_files));
    }

    @Test
    public void aCancelledBuilderBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/list", "List");
        assertTrue(builder.isRunning());
        // After cancel the builder reports not running. build then returns null even though a
        // track was added.
        builder.cancel();
        assertFalse(builder.isRunning());
        assertNull(builder.addTracks(new String[]{"a.wav"}, new String[0], new String[0], new String[0]).build());
    }

    @Test
    public void itemsKnowTheirKindAndSurviveAParcel() {
        Playlist p = new Playlist.PlaylistBuilder("F/l", "L").addTracks(
                new String[]{"a.wav", "https://example.com/b.wav", "http://example.com:8000/live"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "remote", "stream"}).build();
        AudioItem asset = p.getItem(0);
        AudioItem remote = p.getItem(1);
        AudioItem stream = p.getItem(2);
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasWebUri() && !asset.type.isLiveStream());
        assertTrue(!remote.isAsset() && remote.isDownloadable() && remote.hasWebUri() && !remote.type.isLiveStream());
        assertTrue(stream.isDownloadable() && stream.hasWebUri() && stream.type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        // artist is set after building, so the round trip shows the parcel also carries a field
        // the builder did not fill.
        remote.artist = "Artist";
        parcel.writeParcelable(remote, 0);
        // The position must be rewound to 0 before reading back what was just written into the
        // same parcel.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        // areSame holds for the parceled copy. It is false for a different item and when null is
        // on either side.
        assertTrue(AudioItem.areSame(remote, back));
        assertEquals("Artist", back.artist);
        assertFalse(AudioItem.areSame(remote, stream));
        assertFalse(AudioItem.areSame(null, remote));
    }
}
