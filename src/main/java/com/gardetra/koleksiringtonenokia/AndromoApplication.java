/*
 * Application subclass that prepares process-wide state before any activity runs. MultiDex is
 * installed when the base context attaches. onCreate then creates a Picasso loader, stores the
 * application resources and context in static fields, and starts two groups of singletons around
 * the analytics and AdManager setup. getAppContext hands the stored context to code that has no
 * Context of its own.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.squareup.picasso.Picasso;

public class AndromoApplication extends AirBopApplication {

    private static Context                  appContext;
    private Picasso imageLoader;

    private static Resources appResources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        imageLoader = Picasso.with(this);

        appResources = getResources();
        appContext = getApplicationContext();

        // Touch the shared singletons so they are created at startup
        StartupSingleton instance1 = StartupSingleton.Holder.INSTANCE;
        // Only the first read creates the holder's instance; later reads return that same object.
        StartupSingleton instance2 = StartupSingleton.Holder.INSTANCE;
        StartupSingleton instance3 = StartupSingleton.Holder.INSTANCE;
        StartupSingleton instance4 = StartupSingleton.Holder.INSTANCE;

		/*
		 *  Flurry analytics tracking.
		 */
        com.flurry.android.a.a("5.0.11");

        com.flurry.android.a.a_2 flurryBuilder = new com.flurry.android.a.a_2();
        flurryBuilder.b = false;
        flurryBuilder.c = Log.VERBOSE;
        com.flurry.android.a.a_2.a = new FlurryListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d,
                flurryBuilder.e, flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this,
                "YOUR_FLURRY_API_KEY");

        AdManager.init(this);

        // These reads come after AdManager.init, so this group is created later than the first
        // group.
        PostStartupSingleton instance5 = PostStartupSingleton.Holder.INSTANCE;
        PostStartupSingleton instance6 = PostStartupSingleton.Holder.INSTANCE;
    }
}
