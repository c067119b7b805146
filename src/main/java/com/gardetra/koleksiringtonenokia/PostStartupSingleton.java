/*
 * Keeps one instance, which the JVM creates the first time the nested Holder class is used, so no
 * locking is needed.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * A shared instance that the Application creates at start-up through its lazy holder.
 */
public final class PostStartupSingleton {

    private PostStartupSingleton() {
    }

    static class Holder {
        static final PostStartupSingleton INSTANCE = new PostStartupSingleton();
    }
}
