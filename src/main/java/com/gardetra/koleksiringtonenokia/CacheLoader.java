/*
 * An interface for a store of CacheItem entries keyed by the URI they come from. It has setters
 * for size, status, path and file presence, getters that read those values back, and createPath to
 * choose where a download lands. The listener set through setListener is where status changes are
 * reported. Only the interface is defined here, so how entries are kept depends on the
 * implementation.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Reads and writes the entries of an audio cache, each keyed by the URI it is downloaded from.
 */
public interface CacheLoader {

    /** The item for the URI, or an empty item when the cache holds none. */
    CacheItem getItem(String fromUri);

    /** The folder the cached files are written to. */
    String getDirectory();

    /** Sets the listener told of every status change; null removes it. */
    void setListener(CacheListener listener);

    void setSize(String fromUri, int total);

    void setItemSize(String fromUri, int total, CacheItem.State status);

    void setStatus(String fromUri, CacheItem.State status);

    void setPath(String fromUri, String toPath);

    void setFileExists(String fromUri, boolean exists);

    /** The path in the cache folder that a download from the URI is written to. */
    String createPath(String fromUri);

    boolean containsItem(String fromUri);

    /** True when the item's file has been downloaded. */
    boolean isCached(String fromUri);

    CacheItem.State getStatus(String fromUri);

    String getPath(String fromUri);

    String getTitle(String fromUri);
}
