/*
 * Opens Audio269523 bound to a fresh SoundboardService, checks that its title matches its string
 * resource, and runs BoundSoundboard's shared list-and-play check against its track titles.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio269523Test {

    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269523 screen = BoundSoundboard.open(Audio269523.class, service);
        assertEquals(screen.getString(R.string.Audio269523_activity_title), screen.getTitle().toString());
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269523_track_titles);
    }
}
