package com.gardetra.koleksiringtonenokia;

import android.app.Application;

/**
 * Stand-in for the push service's Application base. No push service is reached here, so it adds
 * nothing to android.app.Application.
 */
public class AirBopApplication extends Application {
}
