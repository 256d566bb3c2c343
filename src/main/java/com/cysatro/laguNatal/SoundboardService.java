/*
 * Plays short clips for a soundboard by mapping incoming intent actions onto the playback
 * operations inherited from AudioService. The empty hook overrides mean no URL, position or
 * playback events are recorded. The action getters return the same strings that onStartCommand
 * recognizes, so intents built from them come back to this dispatch. Audio focus is requested as a
 * transient gain that may duck. On API 26 and later this uses a cached AudioFocusRequest, below
 * that the older integer form, and audioFocus records whether focus is held.
 */
package com.cysatro.laguNatal;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.laguNatal.soundboard.action.PLAY".equals(action)) {
                playIntent(intent);
            } else if ("com.example.laguNatal.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.laguNatal.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.laguNatal.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.laguNatal.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.laguNatal.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.example.laguNatal.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.laguNatal.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // Unknown or missing actions are ignored. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new ServiceBinder wrapping this service is created for every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    protected final void setCurrentUrl(final String url) {
    }

    @Override
    protected final void savePosition(final String mediaId, final long position) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    final int getStreamKind() {
        return 1;
    }

    @Override
    final int getFocusMode() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    final void playIntent(final Intent intent) {
        // when the user taps play a second time, restart from the beginning
        if (state == PlaybackState.Playing) {
            // The rewind is skipped when there is no player or the player can't seek, and
            // super.playIntent then runs in every case.
            if (player != null && player.supports(PlayerControl.Feature.SEEK_TO))
                player.seekTo(0);
        }
        super.playIntent(intent);
    }

    @Override
    public final String getPlayAction() {
        return "com.example.laguNatal.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.laguNatal.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.laguNatal.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.laguNatal.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.laguNatal.soundboard.action.REWIND";
    }

    protected AudioFocusRequest focusRequest = null;

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built once and cached, so abandonAudioFocus passes the very object that
        // requestAudioFocus used. setWillPauseWhenDucked(true) asks the system not to duck
        // automatically but to report the duck to audioFocusHelper as the listener.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @SuppressWarnings("deprecation")
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // audioFocus moves to Focused only when the helper reports a grant. On a refusal it
            // stays unchanged and the next call asks again, and with no helper nothing is
            // requested.
            if (audioFocus != AudioFocus.Focused) {
                // Request audio focus for playback
                if (audioFocusHelper != null) {
                    boolean granted = audioFocusHelper.requestFocus(buildFocusRequest());
                    if (granted) {
                        audioFocus = AudioFocus.Focused;
                    }
                }
            }
        } else {
            if (audioFocus != AudioFocus.Focused) {
                // Request audio focus for playback
                if (audioFocusHelper != null) {
                    boolean granted = audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    if (granted) {
                        audioFocus = AudioFocus.Focused;
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only while it is held. A failed abandon leaves audioFocus at
            // Focused, so a later call tries again.
            if (audioFocus == AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    boolean success = audioFocusHelper.abandonFocus(buildFocusRequest());
                    if (success) {
                        audioFocus = AudioFocus.NoFocusNoDuck;
                    }
                }
            }
        } else {
            if (audioFocus == AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    boolean success = audioFocusHelper.abandonFocus();
                    if (success) {
                        audioFocus = AudioFocus.NoFocusNoDuck;
                    }
                }
            }

        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // State becomes Playing before the player starts. The notification shows the title with
        // the localized playing label in parentheses, so a title Bells becomes "Bells (Playing)"
        // if that string reads Playing.
        setState(PlaybackState.Playing);
        String text = getString(R.string.audio_notification_playing);
        updateNotification(getCurrentTitle() + " (" + text + ")");
        startPlayer();
    }
}
