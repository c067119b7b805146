/*
 * Static checks that gate the cache: isAutoDownloadEnabled first calls isStorageAvailable, then
 * asks the connectivity service for an active, connected network.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the audio cache may use storage and fetch queued tracks by itself.
 */
public class CacheSettings {

    /** True when the shared storage that holds the cache folder is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued tracks can be downloaded now: storage is available and the device is online. */
    public static boolean isAutoDownloadEnabled() {
        Context context = AndromoApplication.getAppContext();
        // The system service can't be fetched without an application context, so auto-download
        // counts as off in that case.
        if (context == null || !isStorageAvailable()) return false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
