package com.cysatro.laguNatal;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
