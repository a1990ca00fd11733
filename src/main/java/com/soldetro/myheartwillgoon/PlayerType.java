package com.soldetro.myheartwillgoon;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    /** Tracks are played by AudioService as they are read, without downloading them first. */
    STREAM
}
