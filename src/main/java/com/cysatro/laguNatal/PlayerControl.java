package com.cysatro.laguNatal;

import android.media.MediaPlayer;

/**
 * The service's media player, which also tells what the current source allows.
 */
public class PlayerControl extends MediaPlayer {

    public enum Feature { SEEK_TO }

    /**
     * A live stream has no duration, so it can't seek. Ask only once the player is prepared.
     */
    public boolean supports(final Feature feature) {
        return feature == Feature.SEEK_TO && this.getDuration() > 0;
    }
}
