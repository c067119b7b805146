/*
 * Names the players a screen can ask for; STREAM is the only one.
 */
package com.gardetra.koleksiringtonenokia;

/** The kinds of player a screen can ask the audio service for. */
public enum PlayerType {
    STREAM
}
