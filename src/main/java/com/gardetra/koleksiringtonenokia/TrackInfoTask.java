/*
 * The base for the AsyncTasks that fetch track or stream details off the main thread. It also
 * provides a shared factory for jsoup requests, so every fetch sends the same user agent and uses
 * the same timeout.
 */
package com.gardetra.koleksiringtonenokia;

import android.os.AsyncTask;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * A background fetch behind the track info dialog. The screens keep the running one in a field
 * so that cancelling the progress dialog, or leaving the screen, can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Connect and read timeout of the HTTP fetches, in ms. */
    static final int TIMEOUT_MILLIS = 15000;

    /**
     * A jsoup request for the url with the fetches' common settings. The user agent is a
     * browser's, as stream servers answer other clients with the stream instead of their pages.
     */
    static Connection connect(String url) {
        // The one timeout governs both connecting and reading, so an unreachable or silent server
        // makes the fetch throw instead of blocking the task.
        return Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Linux; Android)")
                .timeout(TIMEOUT_MILLIS);
    }
}
