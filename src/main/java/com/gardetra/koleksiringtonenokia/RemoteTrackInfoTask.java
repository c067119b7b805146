/*
 * Fetches a page through the inherited connect call and picks three meta tags out of it into a
 * TrackDetails. It then hands that result, or null on failure, to the listener given at
 * construction.
 */
package com.gardetra.koleksiringtonenokia;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a remote track's details from the HTML page at the track's url: the content of its
 * &lt;meta name="artist"&gt;, "album" and "year" tags ("" for a missing one). Param: the url.
 * The listener gets null when no page can be read there, for instance when the url gives the
 * audio file itself.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    public RemoteTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        try {
            Document page = connect(params[0]).get();
            return new TrackDetails(meta(page, "artist"), meta(page, "album"), meta(page, "year"));
        } catch (IOException | IllegalArgumentException e) {
            // Any IOException or IllegalArgumentException from connecting or parsing becomes null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }

    private static String meta(Document page, String name) {
        // Only the first matching tag counts; its content is trimmed, so a tag holding only spaces
        // gives "".
        Element tag = page.selectFirst("meta[name=" + name + "]");
        return tag != null ? tag.attr("content").trim() : "";
    }
}
