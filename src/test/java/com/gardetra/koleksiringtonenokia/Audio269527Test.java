/*
 * Opens Audio269527 bound to a fresh SoundboardService and runs BoundSoundboard's shared
 * list-and-play check against its title array; the activity title is not checked.
 */
package com.gardetra.koleksiringtonenokia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio269527Test {

    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269527 screen = BoundSoundboard.open(Audio269527.class, service);
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269527_track_titles);
    }
}
