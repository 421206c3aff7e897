/*
 * Names the audio service's play types; STREAM is the only one.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}
