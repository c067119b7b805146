/*
 * A callback with one method, which gets an entry's URI and its new state.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener {

    void onStatusChanged(String fromUri, CacheItem.State status);
}
