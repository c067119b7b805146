/*
 * Keeps the version name and key it is given but sends no analytics, unlike the Flurry SDK, which
 * reports sessions to its service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK (not served by any registry reached here), under the
 * minified names the app calls. It records the configuration it is given and sends nothing.
 */
public final class a {

    private static String versionName;
    private static String apiKey;

    /** Sets the version name reported with the sessions. */
    public static void a(String version) {
        versionName = version;
    }

    /** Starts the agent with the builder's options; the stand-in only keeps the key. */
    public static void a(Object listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, int performanceMetrics, boolean includeBackgroundSessions,
            Context context, String key) {
        apiKey = key;
        if (logEnabled) {
            Log.println(logLevel, "Analytics", "analytics stand-in started, version " + versionName);
        }
    }

    /** The agent's builder: its options with the SDK's defaults. */
    public static final class a_2 {
        public static Object a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000L;
        public boolean e = true;
        public boolean f = false;
        public int g = 0;
        public boolean h = true;
    }
}
