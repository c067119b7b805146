/*
 * Keeps the Runnable given to its constructor in a final field, and no code in the class ever runs
 * it.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Holds the task that blinks a screen's current time. The screens make one but never start it,
 * so it holds the task and does nothing more.
 */
public class BlinkTimer {

    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
