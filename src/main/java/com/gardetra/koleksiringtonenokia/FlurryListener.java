package com.gardetra.koleksiringtonenokia;

/**
 * The listener handed to the analytics agent at start-up; the app reacts to none of its events.
 */
public class FlurryListener {
}
