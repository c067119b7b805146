package com.gardetra.koleksiringtonenokia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio269541Test {

    /** Its list holds web tracks, so the screen has its playlist manager load it, then expand it. */
    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269541 screen = BoundSoundboard.open(Audio269541.class, service);
        Application app = RuntimeEnvironment.getApplication();
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            if (Audio269541_PlaylistManager.class.getName().equals(request.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio269541_PlaylistManager.class, request).create().get()
                        .onHandleIntent(request);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269541_track_titles);
    }
}
