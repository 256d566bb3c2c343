package com.cysatro.laguNatal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the playlist a screen hands it, driven by intents whose actions the screens
 * take from getPlayAction() and its siblings, and reports through local broadcasts. Assets are
 * played from the playlist's folder, a downloaded track from its cached copy, everything else from
 * its url.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum AudioFocus { Focused, NoFocusNoDuck, NoFocusCanDuck }

    private static final String ACTION_PREFIX = "com.cysatro.laguNatal.audio.action.";
    private static final String EXTRA_PREFIX = "com.cysatro.laguNatal.extra.";
    private static final String BROADCAST_PREFIX = "com.cysatro.laguNatal.broadcast.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * The kind of player the last client asked for, as the PLAYER_TYPE extra gives it: 0 for the
     * audio screens, 1 for the soundboard.
     */
    public int playerType;
    protected volatile PlaybackState state = PlaybackState.Stopped;
    protected PlayerControl player;
    protected AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    protected AudioFocusHelper audioFocusHelper;
    private AudioFocusRequest audioFocusRequest;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentUrl;
    private boolean streaming;
    /** A track to play once the playlist of that id arrives from its manager. */
    private boolean autoplay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        this.audioFocusHelper = new AudioFocusHelper(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.abandonAudioFocus();
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (this.getPlayAction().equals(action)) {
                this.playIntent(intent);
            }
            else if (this.getPauseAction().equals(action)) {
                this.pause(true);
            }
            else if (this.getStopAction().equals(action)) {
                this.stop();
            }
            else if (this.getSkipAction().equals(action)) {
                this.skip();
            }
            else if (this.getRewindAction().equals(action)) {
                this.rewind();
            }
            else if ((ACTION_PREFIX + "URL").equals(action)) {
                this.playUrl(intent);
            }
            else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                this.pauseIfPlaying();
            }
            else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                this.playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** Next goes to the skip action, which a subclass may rename. */
    public String getNextAction() {
        return this.getSkipAction();
    }

    /** Previous goes to the rewind action, which a subclass may rename. */
    public String getPrevAction() {
        return this.getRewindAction();
    }

    /**
     * Called on a playlist manager's worker thread with a playlist it has just loaded. A track
     * waiting for that playlist starts now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(() -> service.playPending(loaded));
        }
    }

    /**
     * Called on a playlist manager's worker thread with the list as it was before expanding. The
     * service keeps playing its own copy; the screen hands it the expanded list.
     */
    static void onPlaylistExpanded(final Playlist original) {
    }

    private void playPending(final Playlist loaded) {
        if (this.autoplay && loaded.id != null && loaded.id.equals(this.pendingPlaylistId)) {
            this.autoplay = false;
            this.playlist = loaded;
            this.playIndex(this.pendingIndex);
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track that waits for its playlist starts when that playlist is loaded. */
    public void setAutoplay(final boolean autoplay) {
        this.autoplay = autoplay;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getCurrentTitle() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** A prepared track is playing or paused. */
    public boolean hasTrack() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /** Whether the current track comes from the network rather than a file or an asset. */
    public boolean isStreaming() {
        return this.state != PlaybackState.Stopped && this.streaming;
    }

    /** -1 while no track is prepared. */
    public int getPosition() {
        return this.hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared. */
    public int getDuration() {
        return this.hasTrack() ? this.player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(final int position) {
        if (this.hasTrack() && this.player.supports(PlayerControl.Feature.SEEK_TO)) {
            this.player.seekTo(position);
            this.broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the TRACK_INDEX of the playlist. The track already playing goes on; a paused one
     * resumes. With a PLAYLIST_ID the service doesn't hold, the track waits for that playlist: its
     * PLAYLIST_LOAD_INTENT asks the manager to load it, and onPlaylistLoaded starts it.
     */
    void playIntent(final Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.playerType);
        final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.autoplay = true;
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    this.autoplay = false;
                }
            }
            return;
        }
        if (this.playlist != null && index == this.playlist.getCurrentIndex() && this.currentItem != null && this.currentItem.matches(this.playlist.getItem(index))) {
            if (this.state == PlaybackState.Paused) {
                this.resume();
            }
            if (this.state != PlaybackState.Stopped) {
                return;
            }
        }
        this.playIndex(index);
    }

    private void playIndex(final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            this.stop();
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.play(this.playlist.getItem(index));
    }

    /** Plays the URL in the intent's data, titled by its TITLE extra, outside the playlist. */
    void playUrl(final Intent intent) {
        final String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        this.play(new AudioItem(intent.getDataString(), title != null ? title : "", "", AudioItem.TrackType.LIVE));
    }

    void pauseIfPlaying() {
        if (this.state == PlaybackState.Playing) {
            this.pause(true);
        }
    }

    void playIfPaused(final Intent intent) {
        if (this.state == PlaybackState.Paused) {
            this.resume();
        }
    }

    void skip() {
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            this.playIndex(this.playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (this.playlist != null && this.playlist.size() > 0) {
            this.playlist.previous();
            this.playIndex(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Pausing for the user also gives up audio focus; a pause for a passing focus loss keeps the
     * request.
     */
    void pause(final boolean abandonFocus) {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.onPlaybackPaused();
            this.setState(PlaybackState.Paused);
            if (abandonFocus) {
                this.abandonAudioFocus();
            }
        }
    }

    void stop() {
        if (this.state != PlaybackState.Stopped) {
            this.onPlaybackStopped();
        }
        this.releasePlayer();
        this.abandonAudioFocus();
        this.markStopped();
        this.setState(PlaybackState.Stopped);
        this.stopForeground(true);
    }

    /** The stopped track's cache entry no longer shows it playing: the screens' pass leaves it as it is. */
    private void markStopped() {
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        final String url = this.currentItem != null ? this.currentItem.url : null;
        final CacheItem.CacheState state = cache != null ? cache.getStatus(url) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
            cache.setStatus(url, CacheItem.CacheState.STOPPED);
        }
    }

    private void resume() {
        this.setState(PlaybackState.Playing);
        this.updateNotification(this.getCurrentTitle());
        this.startPlayer();
    }

    private void play(final AudioItem item) {
        this.releasePlayer();
        this.currentItem = item;
        this.setCurrentUrl(item.url);
        this.player = this.createPlayer();
        final CacheItem cached = AudioCacheMap.itemOf(item.url);
        final boolean fromCache = item.isCacheable() && cached.downloaded && new File(cached.path).exists();
        this.streaming = !fromCache && !item.isAsset() && item.trackType != AudioItem.TrackType.FILE;
        try {
            if (item.isAsset()) {
                final String folder = this.playlist != null ? this.playlist.folder : "";
                try (AssetFileDescriptor descriptor = this.getAssets().openFd(folder.isEmpty() ? item.url : folder + "/" + item.url)) {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            else {
                this.player.setDataSource(fromCache ? cached.path : item.url);
            }
        }
        catch (IOException | RuntimeException e) {
            this.fail(e.getMessage());
            return;
        }
        this.setState(PlaybackState.Preparing);
        this.broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        this.broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
        this.player.prepareAsync();
    }

    /** The player for each track. */
    PlayerControl createPlayer() {
        final PlayerControl player = new PlayerControl();
        player.setAudioAttributes(this.getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        return player;
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        this.setState(PlaybackState.Playing);
        this.updateNotification(this.getCurrentTitle());
        this.startPlayer();
        this.onPlaybackStarted();
    }

    /**
     * At a track's end the playlist moves on as its repeat mode says; a MANUAL playlist that does
     * not repeat stops after each track.
     */
    @Override
    public void onCompletion(final MediaPlayer player) {
        this.onPlaybackCompleted();
        if (this.playlist != null && (this.playlist.loadMode == Playlist.LoadMode.AUTOMATIC || this.playlist.repeatMode != Playlist.RepeatMode.OFF)
                && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            this.playIndex(this.playlist.getCurrentIndex());
        }
        else {
            this.stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        this.fail("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void fail(final String message) {
        this.releasePlayer();
        this.abandonAudioFocus();
        this.markStopped();
        this.setState(PlaybackState.Stopped);
        this.stopForeground(true);
        this.broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    void startPlayer() {
        this.requestAudioFocus();
        this.player.start();
    }

    void setVolume(final float volume) {
        if (this.player != null) {
            this.player.setVolume(volume, volume);
        }
    }

    void setState(final PlaybackState state) {
        this.state = state;
        this.broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", this.getStreamKind()));
    }

    private void broadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows the playing notification, which opens the playlist's screen, and keeps the service in
     * the foreground.
     */
    void updateNotification(final String text) {
        final NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(text)
                .setOngoing(true);
        if (this.playlist != null && this.playlist.activityClassName != null) {
            final Intent open = new Intent().setClassName(this, this.playlist.activityClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        this.startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** The PLAYER_TYPE that the state broadcasts carry. */
    int getStreamKind() {
        return this.playerType;
    }

    /** The focus gain asked for. */
    int getFocusMode() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioFocusRequest buildFocusRequest() {
        // Abandoning must pass the same request object that asked for focus.
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(this.getFocusMode())
                    .setAudioAttributes(this.getAudioAttributes())
                    .setOnAudioFocusChangeListener(this.audioFocusHelper)
                    .build();
        }
        return this.audioFocusRequest;
    }

    @SuppressWarnings("deprecation")
    void requestAudioFocus() {
        if (this.audioFocus != AudioFocus.Focused && this.audioFocusHelper != null) {
            final boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.audioFocusHelper.requestFocus(this.buildFocusRequest()) : this.audioFocusHelper.requestFocus(this.getFocusMode());
            if (granted) {
                this.audioFocus = AudioFocus.Focused;
            }
        }
    }

    @SuppressWarnings("deprecation")
    void abandonAudioFocus() {
        if (this.audioFocus == AudioFocus.Focused && this.audioFocusHelper != null) {
            final boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.audioFocusHelper.abandonFocus(this.buildFocusRequest()) : this.audioFocusHelper.abandonFocus();
            if (abandoned) {
                this.audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    /** Remembers the url being played, under which its position is saved. */
    protected void setCurrentUrl(final String url) {
        this.currentUrl = url;
    }

    protected void savePosition(final String mediaId, final long position) {
        this.getSharedPreferences("com.cysatro.laguNatal.AudioService", MODE_PRIVATE).edit().putLong(mediaId, position).apply();
    }

    /** A track starts where it was left. */
    protected void onPlaybackStarted() {
        final long position = this.getSharedPreferences("com.cysatro.laguNatal.AudioService", MODE_PRIVATE).getLong(this.currentUrl, 0);
        if (position > 0 && this.player.supports(PlayerControl.Feature.SEEK_TO)) {
            this.player.seekTo((int)position);
        }
    }

    protected void onPlaybackPaused() {
        this.savePosition(this.currentUrl, this.player.getCurrentPosition());
    }

    protected void onPlaybackStopped() {
        if (this.hasTrack()) {
            this.savePosition(this.currentUrl, this.player.getCurrentPosition());
        }
    }

    /** A track heard to its end starts from the beginning next time. */
    protected void onPlaybackCompleted() {
        this.savePosition(this.currentUrl, 0);
    }
}
