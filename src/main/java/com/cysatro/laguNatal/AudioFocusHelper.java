/*
 * Connects system audio focus to the playback service. The service asks for and gives up focus
 * through the request-object methods on newer platforms and the stream-based ones otherwise. Focus
 * changes then arrive in onAudioFocusChange, which records the new state in the service's
 * audioFocus field and changes its volume or pauses it.
 */
package com.cysatro.laguNatal;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the service and follows its changes: a loss pauses playback,
 * a loss that allows ducking lowers the volume, a gain restores it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(final AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True only when focus is granted at once; the service marks itself Focused only then.
     */
    public boolean requestFocus(final AudioFocusRequest request) {
        return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean requestFocus(final int focusGain) {
        return this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(final AudioFocusRequest request) {
        return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        // Removes this listener, the one the deprecated request registered.
        return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.service.audioFocus = AudioService.AudioFocus.Focused;
            this.service.setVolume(1.0f);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            this.service.audioFocus = AudioService.AudioFocus.NoFocusCanDuck;
            // Both channels drop to a fifth of full volume; setVolume ignores this while no player
            // exists.
            this.service.setVolume(0.2f);
        }
        else {
            // Any other change, including a full loss, pauses with false, so the focus request is
            // kept. A later gain restores the volume but does not resume playback.
            this.service.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
            this.service.pause(false);
        }
    }
}
