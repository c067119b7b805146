/*
 * Opens Audio269535 bound to a fresh SoundboardService and runs BoundSoundboard's shared
 * list-and-play check against its title array; the activity title is not checked.
 */
package com.gardetra.koleksiringtonenokia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio269535Test {

    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269535 screen = BoundSoundboard.open(Audio269535.class, service);
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269535_track_titles);
    }
}
