/*
 * Static helpers driven by the store field: predicates that name the store, a parser that pulls
 * the id= value out of a store sublink, and openLink, which falls back to a web address when no
 * app handles the store uri.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Knows which store this build is for and opens store links.
 */
public final class MarketLauncher {

    /** The store this build is published in: "google", "amazon" or "alternative". */
    static String store = "google";

    private MarketLauncher() {
    }

    public static boolean isAmazonMarket() {
        return "amazon".equals(store);
    }

    public static boolean isAlternativeMarket() {
        return "alternative".equals(store);
    }

    /** The app id of a sublink such as "details?id=com.example.app", or "" when it names none. */
    public static String extractAmazonAppId(String subLink) {
        // With no '?', indexOf gives -1, so the whole sublink is searched and "id=x" alone yields
        // "x"; only the first id= counts, so "details?id=a&id=b" gives "a".
        int query = subLink.indexOf('?');
        for (String parameter : subLink.substring(query + 1).split("&")) {
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return "";
    }

    /** The alternative store's page for the sublink's app, or null when the sublink names no app. */
    public static String getAlternativeMarketLink(Context context, String subLink) {
        String appId = extractAmazonAppId(subLink);
        return appId.length() == 0 ? null : context.getString(R.string.alternative_market_link, appId);
    }

    /** Opens the uri, or the fallback web address when no installed app takes the uri. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity chooses the fallback up front; the catch still shows a toast instead of
        // crashing when nothing can open the fallback either.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
