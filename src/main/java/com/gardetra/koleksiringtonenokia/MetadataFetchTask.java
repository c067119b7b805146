/*
 * Fetches a stream's status on TrackInfoTask. doInBackground builds the status-page URL, fetches
 * it with jsoup and parses it, and on failure records an error code and returns null.
 * onPostExecute then reports any error and always delivers a StreamInfo. The url and error fields
 * are set in doInBackground and read in onPostExecute, so one task instance serves one fetch.
 */
package com.gardetra.koleksiringtonenokia;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Reads a live stream's status from its server's status page, 7.html beside the stream (for the
 * stream http://host:8000/live the page is http://host:8000/7.html). The page's body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the song
 * title, comma-separated. Param: the stream's url.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {

    /** Receives the task's result on the main thread. */
    public interface MetadataListener {

        /** The stream's status; StreamInfo.empty() after an error. */
        void onMetadataLoaded(StreamInfo info);

        /**
         * The status could not be read; called before onMetadataLoaded. url is the stream's url
         * the task was given, code one of the ERROR_ codes.
         */
        void onMetadataError(String url, int code);
    }

    /** The server sent a page, but no status line: asking it again gives the same page. */
    public static final int ERROR_UNUSABLE_PAGE = -1;
    /** The server could not be reached or read; a later try may work. */
    public static final int ERROR_CONNECTION = -2;
    /** The stream has no status page: its url is not http(s), or the server refuses the page. */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    /** A status page is a short line; more than this is the stream itself. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final MetadataListener listener;
    private String url;
    /**
     * Set only on the paths that return null, and always to one of the ERROR_ codes.
     */
    private int error;

    public MetadataFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        // Only the first param is read; the url is kept for the error callback.
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            String protocol = stream.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            URL statusPage = new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
            // HTTP errors and any content type are let through so the status code can be checked
            // below instead of raising an exception, and the body is cut at MAX_PAGE_BYTES.
            Connection.Response response = connect(statusPage.toString())
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .maxBodySize(MAX_PAGE_BYTES)
                    .execute();
            // Any answer other than 200 counts as no status page.
            if (response.statusCode() != 200) {
                error = ERROR_NO_STATUS_PAGE;
                return null;
            }
            page = response.body();
        } catch (MalformedURLException e) {
            error = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            error = ERROR_UNUSABLE_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A null result always comes with error set; listener is called without a null check, so
        // it must not be null.
        if (info == null) {
            listener.onMetadataError(url, error);
            info = StreamInfo.empty();
        }
        listener.onMetadataLoaded(info);
    }

    /** The status line in the page's body, or null when the body holds none. */
    private static StreamInfo parse(String page) {
        // Jsoup strips the HTML around the line, and the limit of 7 keeps commas inside the title:
        // "3,1,10,100,5,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Jsoup.parse(page).body().text().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The first six fields must be integers after trimming, so one non-number rejects the
        // whole page; "3,1,x,..." gives null and therefore ERROR_UNUSABLE_PAGE.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
