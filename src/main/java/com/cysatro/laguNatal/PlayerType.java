package com.cysatro.laguNatal;

/**
 * How the app plays its tracks.
 */
public enum PlayerType {
    STREAM
}
