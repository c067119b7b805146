/*
 * Resolves the app's display name: the manifest label's string resource when there is one,
 * otherwise R.string.app_name.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;

/**
 * The app's name as the audio screens show it in the "listening to" line of a track that has no
 * text of its own.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /** The string id of the app's name: the application's label, or app_name when it has none. */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the label is missing or is given as plain text instead of a resource.
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : R.string.app_name;
    }

    /** The text of the id that getAppNameId gave. */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
