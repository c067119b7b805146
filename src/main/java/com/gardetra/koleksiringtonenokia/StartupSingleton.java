/*
 * A singleton with a private constructor; class initialisation of Holder creates its one instance
 * the first time Holder is used.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * A shared instance that the Application creates at start-up through its lazy holder.
 */
public final class StartupSingleton {

    private StartupSingleton() {
    }

    static class Holder {
        static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
