/*
 * Helpers shared by the screen tests. start makes bindService on SoundboardService return a binder
 * around a given service, sets up the screen, and drains the main looper so the connection
 * callback runs. The other helpers register a folder's asset tones with the MediaPlayer shadow and
 * wait for an AlertDialog. They also check that a screen's rows show its titles and that tapping
 * row 1 sends a play start intent with TRACK_INDEX 1.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.IOException;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens an audio screen with SoundboardService bound to it, and checks what every screen must do
 * with its list: its rows hold its tracks, and a tapped row is played by the service.
 */
final class BoundSoundboard {

    /**
     * Static helpers only; no instances.
     */
    private BoundSoundboard() {
    }

    /** Opens the screen after handing a real SoundboardService to its bindService. */
    static <A extends Activity> A open(Class<A> screen, SoundboardService service) {
        return start(screen, service).get();
    }

    /** As open, but hands back the controller, which can recreate the screen as a rotation does. */
    static <A extends Activity> ActivityController<A> start(Class<A> screen, SoundboardService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to SoundboardService receives this binder, so the screen talks to the given
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                new ServiceBinder<SoundboardService>(service));
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        // The bind's connection callback is delivered through the main looper, so it runs before
        // the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Lets the sandbox's MediaPlayer play these asset tones of a screen's folder (2 s each). */
    static void playableAssets(String folder, String... files) throws IOException {
        // The same transform the service tests use, so asset sources compare as "asset@" plus the
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : files) {
            AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
            asset.close();
        }
    }

    /** Runs the main looper until an AlertDialog shows (track info is read on a background thread). */
    static AlertDialog awaitAlertDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops on the first AlertDialog or after 10 s; if time runs out, the cast returns null
        // when no dialog exists and fails when the latest dialog is of another type.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The rows show the titles of the screen's track array, and tapping row 1 plays track 1. */
    static void assertListsAndPlays(Activity activity, SoundboardService service, int titlesArray) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Laid out at 480 by 800, so every title's row must fit in that height to exist as a
        // child.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(titlesArray);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }

        // Requires at least two tracks.
        list.getChildAt(1).performClick();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The last start intent is the one the tap produced.
        Intent play = started.get(started.size() - 1);
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", -1));
    }
}
