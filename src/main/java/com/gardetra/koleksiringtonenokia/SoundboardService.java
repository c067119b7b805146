/*
 * Ties AudioService to one action prefix so the screens and the player agree on intent actions;
 * the class adds nothing else.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * The audio screens' player. They bind it with its START action and then start it with its play,
 * pause, stop, next and previous actions, all under the soundboard's action namespace.
 */
public class SoundboardService extends AudioService {

    public SoundboardService() {
        super("com.gardetra.koleksiringtonenokia.soundboard.action.");
    }
}
