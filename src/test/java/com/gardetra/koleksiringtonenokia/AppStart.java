/*
 * Launches one activity under Robolectric the way a device would, runs the services it starts,
 * then prints its visible texts and saves its decor view as a PNG. The screen name must be a class
 * in this package; a wrong -Dscreen value fails with an exception before anything is built. The
 * player is bound to one SoundboardService instance, and every other started service is built and
 * run fresh for each of its intents.
 */
package com.gardetra.koleksiringtonenokia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as the launcher does (through the manifest and the real
 * Application), or the screen named by -Dscreen=NAME, prints the texts on the screen and writes a
 * PNG of it to target/screenshots/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // asSubclass rejects a class that is not an Activity before any intent is built.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.gardetra.koleksiringtonenokia", type.getName());
        Application app = RuntimeEnvironment.getApplication();
        // The player service is bound as on a device; the services the screen starts run in turn.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                new ServiceBinder<>(Robolectric.setupService(SoundboardService.class)));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Polls until no started service is left. Idling the main looper after each one lets
        // results posted back to the screen run, and those may start further services before the
        // next poll.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // IntentServices have their handler called directly on this thread rather than on a
            // worker thread.
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
            } else if (service != SoundboardService.class) {
                Robolectric.buildService(service.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
        }
        // A final idle lets layout and posted UI work finish before the view is drawn.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        printTexts(decor);
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + screen + ".png");
        // mkdirs creates the folder on the first run; its result is ignored, so a failure shows up
        // when the FileOutputStream opens.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the views depth-first, printing each non-empty TextView in child order. A view that is
     * not VISIBLE is skipped together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
