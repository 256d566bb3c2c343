/*
 * Shows one playlist of bundled tracks and plays it through a bound AudioService, while a bound
 * AudioCacheService tracks downloads of its tracks. The playlist is built at once from resource
 * arrays or, when those arrays need expanding, is requested from Audio462410_PlaylistManager,
 * which answers with local broadcasts; the receivers then adopt the manager's current playlist and
 * pass it to the service. Player broadcasts keep the controls bar (title, seek bar, times, play
 * and pause buttons, mode icons) in step, and state changes start a background pass that
 * reconciles cache entries with files and playback. Row context menus lead to share, cache,
 * playback, ringtone and track-info actions, with permission steps carried across callbacks in
 * pending fields and dialog state kept in the saved instance bundle.
 */
package com.cysatro.laguNatal;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen for one set of bundled tracks. It binds AudioService for playback and
 * AudioCacheService for downloads, and talks to Audio462410_PlaylistManager through intents and
 * local broadcasts.
 */
public class Audio462410 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by all instances of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color of the controls bar, written only by onToolbarSwatchReady and only when the
     * swatch color is not -1.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view was missing. It is saved as
     * "StatusText", shown again in onCreate, and compared with the no_track string by
     * refreshPlayerState and the stop handling to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder on connect and cleared only in onDestroy; after onStop unbinds it
     * still holds its last reference, so most uses check it for null rather than for binding.
     */
    private AudioService audioService;
    /**
     * Player broadcast receiver; null means not registered, which onStart checks so each receiver
     * is registered once per start and stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's connect callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Reference taken from the cache binder, null until the first connect; several actions fall
     * back to explicit service intents while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task in flight. syncCache cancels it before starting the next one and
     * onStop cancels it, so a newer pass supersedes an older one.
     */
    private CacheRefreshTask pendingTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved only while the dialog shows,
     * restored with a default of 0, reset to 0 whenever new info arrives, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The info strings below are the dialog's content: applyStreamInfo fills them, the bundle
     * carries them across recreation, and onPrepareDialog hides any section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight; non-null means the progress dialog (id 3) belongs to
     * it. It is parcelled as "GettingTrackInfo", and a restored non-null value makes onCreate
     * treat the info dialog as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it, and
     * onTrackInfoReady clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url checked by isNewUrl; a live item whose url equals it gets empty stream info instead of a
     * fetch. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable accepts the resource arrays; the playlist then comes from
     * the manager, is saved in onStop and is re-requested in onRestart.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or after the item was
     * removed; startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation asked for while refreshItem was null; onCreateOptionsMenu starts it
     * once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True from onTrackInfoReady until the info dialog's OK button or cancel; saved and restored
     * under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. A LOADED or EXPANDED broadcast may replace it with the manager's
     * playlist, and onServiceConnected may swap it for the service's own instance when isSameAs
     * matches, after which list and service share one object.
     */
    private Playlist playlist;
    private BackgroundTask cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share actions use it for the
     * fallback text.
     */
    int appNameId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 for
     * none. It and pendingTrackIndex survive the confirm dialogs, the permission request and the
     * write-settings screen, and the ends of that flow reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for mode icons that are on; applyToolbarColors sets it from the
     * theme or the swatch.
     */
    private int activeTint = -536870913;
    /**
     * Tint for mode icons that are off, taken from the toolbar theme's secondary color with
     * activeTint as fallback.
     */
    private int inactiveTint = -536870913;
    /**
     * Becomes true in onServiceConnected; onStop unbinds when this or serviceBinding is set, since
     * either means bindService was called.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind started in onStart or playTrackAt; it is reset only in onStop, so onStart never
     * binds a second time before then.
     */
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink callback applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the track-info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. onServiceConnected or
     * updatePlaylistAdapter consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connect to the player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, redraws the controls and starts the time blink when
        // the service is paused on this playlist. It then reconciles playlists: a non-empty
        // service playlist that isSameAs ours replaces our field, so list and service share one
        // instance, while a missing or empty one is replaced by ours. A pending autoPlayTrack is
        // played last, once the service holds the right playlist, and the mode icons are set from
        // stored preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio462410.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio462410.this.serviceBound = true;
            // Runs before the playlists are reconciled below, so it sees the service's playlist as
            // it was at bind time.
            Audio462410.this.refreshPlayerState();
            isProgressTracking();
            if (null != Audio462410.this.audioService && Audio462410.this.isCurrentPlaylistActive()
                    && Audio462410.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio462410.this.startBlinking();
            }
            if (null != Audio462410.this.playlist && null != Audio462410.this.audioService) {
                Playlist boundPlaylist = Audio462410.this.audioService.getPlaylist();
                // Example: the service already holds this screen's playlist after the activity was
                // recreated, so its instance with its current index is adopted; a service holding
                // a different non-empty playlist is left as it is.
                if (null != boundPlaylist && boundPlaylist.size() != 0) {
                    if (Audio462410.this.playlist.isSameAs(boundPlaylist)) {
                        Audio462410.this.playlist = boundPlaylist;
                        Audio462410.this.audioService.playerType = 0;
                        // refreshCacheStatus returns false, so this call turns the service's
                        // autoplay off.
                        Audio462410.this.audioService.setAutoplay(refreshCacheStatus());
                        refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio462410.this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it is handed this screen's
                    // playlist as player type 0.
                    Audio462410.this.audioService.setPlaylist(Audio462410.this.playlist);
                    Audio462410.this.audioService.playerType = 0;
                    Audio462410.this.audioService.setAutoplay(refreshCacheStatus());
                }
                refreshCacheStatus();
                // The autoplay request runs once here and is then cleared, so a later reconnect
                // does not restart the track.
                if (Audio462410.this.autoPlayTrack >= 0) {
                    Audio462410.this.playTrackAt(Audio462410.this.autoPlayTrack);
                    Audio462410.this.autoPlayTrack = -1;
                    Audio462410.this.playFirstPending = false;
                }
                else if (Audio462410.this.playFirstPending) {
                    Audio462410.this.playTrackAt(0);
                    Audio462410.this.playFirstPending = false;
                }
            }
            // Icons come from stored preferences through getPlaylistMode and getRepeatMode, not
            // from the service.
            Audio462410.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio462410.this.serviceBound = false;
        }
    };

    /**
     * Connects the cache service. On connect the cache data files are set up and a reconciliation
     * pass is started, since CacheRefreshTask does nothing while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio462410.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio462410.this.cacheBound = true;
            // syncCache is started only after both file calls, so its pass reads the entries after
            // the merge.
            Audio462410.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio462410.this.cacheService.loadAndMerge("Audio462410_cache.dat");
            refreshCacheStatus();
            Audio462410.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again; the cacheService field keeps its
            // last reference.
            Audio462410.this.cacheBound = false;
            Audio462410.this.cacheListener = null;
            refreshCacheStatus();
        }
    };

    // toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Called on each blink tick. Starting from blinkVisible false, the first call hides the
        // current time and the next shows it, so the label alternates until stopBlinking forces it
        // visible.
        @Override
        public final void run() {
            if (null != Audio462410.this.currentTimeView) {
                if (Audio462410.this.blinkVisible) {
                    Audio462410.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio462410.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio462410.this.blinkVisible = !Audio462410.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once a second. It posts itself again only while the service
     * reports playing, so a pause or stop ends the cycle, and once onStop has cleared seekBar it
     * stops without rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != Audio462410.this.audioService) {
                if (null != Audio462410.this.seekBar) {
                    int seekPosition = Audio462410.this.audioService.getPosition();
                    // A position of -1 means none; ProgressBar clamps the -1 given below to 0, and
                    // the label reads "0:00".
                    if (seekPosition != -1) {
                        Audio462410.this.seekBar.setProgress(seekPosition);
                        Audio462410.this.setCurrentTime(formatTime(seekPosition));
                    }
                    else {
                        Audio462410.this.seekBar.setProgress(seekPosition);
                        Audio462410.this.setCurrentTime("0:00");
                    }
                    if (Audio462410.this.audioService.isPlaying()) {
                        // Posted through the seek bar view, so the next update also runs on the UI
                        // thread.
                        Audio462410.this.seekBar.postDelayed(Audio462410.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressTracking();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared ParentChecker for this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio462410_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views first so later steps find the controls, then restores dialog, title and
     * menu flags from the bundle and reads the autoplay extra. The playlist takes one of three
     * paths: an expandable playlist is requested from the manager with LOAD, a plain one is built
     * at once from the four resource arrays, and while the manager is already loading or expanding
     * nothing is requested and its later broadcast supplies the playlist. The services are bound
     * afterwards in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio462410_activity_title);

        // The controls layout is inflated before the buttons are looked up; NO_ID keeps the ids
        // from music_controls, and the stub is hidden when inflate returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need their click listener.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The list view must exist in audio_main; several methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation fills appNameId; a value other than -1 is kept.
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameResId(this);
        }

        // True when the saved state had the info dialog showing or a lookup in flight. Example:
        // with no bundle it is false and the load below passes 86400000; with a restored lookup
        // item it is true and 0 is passed.
        boolean restoreShowingTrackInfo;
        if (null != savedInstanceState) {
            restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreShowingTrackInfo;
            // Keys are read exactly as onSaveInstanceState writes them; a missing key yields null,
            // false or the default given.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once; setTrackTitle also stores it back in statusText.
            if (null != statusText) {
                this.setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoreShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent) {
            // -1 means no autoplay; otherwise the index is played once the service connects or the
            // list is filled.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;

        // While the manager is loading or expanding, its coming broadcast delivers the playlist,
        // so no second request is sent.
        if (false == Audio462410_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays alone.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462410_track_types, R.array.Audio462410_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // force loading unless the track info dialog is being restored
                this.loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // create playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist, so a playlist from either path carries the same id
                // when compared with the service's.
                builder.id = "Audio462410/playlist_881290_495624_462410";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio462410_track_files, R.array.Audio462410_track_titles, R.array.Audio462410_track_descriptions, R.array.Audio462410_track_types);
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from stored preferences, so a rebuilt playlist keeps the last shuffle
                // and repeat choices.
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = getRepeatMode();
                builder2.activityClassName = getClass().getName();
                this.playlist = builder2.build();
                // audioService is still null in a fresh instance, so autoplay here waits for
                // onServiceConnected.
                updatePlaylistAdapter();
            }
        }
        else {
            // Without a bundle both flags are recomputed; with one, they were restored above.
            if (null == savedInstanceState) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462410_track_types, R.array.Audio462410_track_files);
            }
            // The refresh animation runs while expanding; PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status stops it.
            if (Audio462410_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch tint.
        applyToolbarColors(-1);
    }

    /**
     * Takes activeTint from the toolbar theme's primary color when swatchTint is -1, keeping the
     * old value if the theme attribute does not resolve, or uses swatchTint as is. Play, pause,
     * prev, next, the title and both time labels get activeTint, while the shuffle and repeat
     * indicators get inactiveTint; an active mode is shown in activeTint again only when
     * updateShuffleIcon or updateRepeatIcon next runs.
     */
    private void applyToolbarColors(int swatchTint) {
        if (swatchTint == -1) {
            int tintResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != tintResId) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tintResId));
            }
        }
        else {
            this.activeTint = swatchTint;
        }
        // Starting from activeTint gives inactiveTint a value when the toolbar theme attribute
        // does not resolve.
        this.inactiveTint = this.activeTint;
        int tintResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (0 != tintResId) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tintResId), this.activeTint);
        }

        ImageView view;
        view = (ImageView)findViewById(R.id.play);
        if (null != view) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (null != view) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.activeTint);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (null != view) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (null != view) {
            view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != view) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != view) {
            view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(this.activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTint) {
        if (swatchBackgroundColor != -1) {
            this.swatchColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(swatchTint);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBinding blocks a second bindService while one is pending; it is reset only in
        // onStop.
        if (false == serviceBound && false == serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; playTrackAt reuses the
            // same connection when it must bind.
            Intent intent = new Intent("com.cysatro.laguNatal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (false == cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, and
        // calls the receivers on the main thread.
        if (null == audioReceiver) {
            IntentFilter audioFilter = new IntentFilter("com.cysatro.laguNatal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cysatro.laguNatal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cysatro.laguNatal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cysatro.laguNatal.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (null != this.audioReceiver) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (null != this.ringtoneReceiver) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Runs before the bind completes; on a first start with no service the controls show the
        // disabled, no-track state until onServiceConnected redraws them.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio462410_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written whenever the screen pauses;
        // updatePlaylistAdapter scrolls back to the stored row.
        this.savePlaybackPosition();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // savePlaylist replaces the manager's current playlist, so it is not called while the
        // manager is saving or expanding.
        if (this.playlistExpandable && false == Audio462410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != this.pendingTask) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        // A pending bind is unbound as well: either flag means bindService was called, and
        // unbindService throws IllegalArgumentException for a connection never bound.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again on next use; with seekBar null the progress updater
        // stops rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != this.trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the tracks. A playlist with this screen's id and the stored modes
     * becomes the manager's current playlist, then the EXPAND intent carries the four resource
     * array ids, the JSON file name and a save-after-expanding flag. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cysatro.laguNatal.Audio462410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio462410_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio462410/playlist_881290_495624_462410";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Set before the intent is sent, with no tracks added to the builder.
        Audio462410_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462410_track_files);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462410_track_titles);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462410_track_descriptions);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462410_track_types);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462410_playlist.json");
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaybackPosition. With a service and playlist present, a pending autoPlayTrack
     * is played only when the service is stopped, or paused on a different playlist, and is
     * cleared either way.
     */
    private void updatePlaylistAdapter() {
        if (null == this.recyclerView) {
            return;
        }

        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio462410));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            // Stored in the activity's own preferences by savePlaybackPosition; the default 0
            // scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != this.playlist && null != this.audioService) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service plays the track; a service paused on another playlist
                // plays it; one paused on this playlist, or playing anything, does not, yet
                // autoPlayTrack still becomes -1.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && (false == samePlaylist))) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.playFirstPending) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && (false == samePlaylist))) {
                    this.playTrackAt(0);
                }
            }
            else {
                return;
            }
            this.playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the playlist's current index; when the adapter has an item there and the
     * service is known, the service gets this playlist with autoplay off and a PLAY intent with
     * the track index. If the service is not bound, that play intent is used to bind and
     * onServiceConnected redraws; otherwise the controls redraw at once. Adapter positions must
     * equal playlist indexes.
     */
    private void playTrackAt(int position) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(position);
        }
        if (null != item && null != audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoplay(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
            startService(playIntent);

            // With the title view cleared, refreshPlayerState treats the title as unset and writes
            // the new track's title.
            this.trackTitleView = null;

            if (false == this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerState();
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, readable by any component
     * that opens the same name, unlike getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cysatro.laguNatal.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, updates the icon and stores the name
     * under REPEAT_MODE with a synchronous commit. A null or empty message shows no toast, which
     * is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != this.audioService) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((null != message) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and, when the service holds a playlist, on that one
     * too, then updates the icon and stores the name under PLAYLIST_MODE. Turning shuffle on
     * reshuffles this playlist and redraws the rows; turning it off only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                // The rows show the new order, so a tap plays the track its row names.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // the service might hold its own copy of the playlist: set its mode too
        Playlist boundPlaylist = null;
        if (null != this.audioService) {
            boundPlaylist = this.audioService.getPlaylist();
        }
        if (null != boundPlaylist) {
            boundPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service's order equal to this playlist's, the
                // service list is not shuffled a second time; otherwise it gets its own shuffle.
                boolean sameOrder = false;
                if (null != this.playlist) {
                    sameOrder = boundPlaylist.hasSameOrder(this.playlist);
                }
                if (false == sameOrder) {
                    boundPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((null != message) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with default OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name, so the fallbacks below run only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            String repeatModePreference = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModePreference);
        }
        if (null == repeatMode) {
            if (null != this.playlist) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (null != this.audioService) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            String shuffleModePreference = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModePreference);
        }
        if (null == shuffleMode) {
            if (null != this.playlist) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (null != this.audioService) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) saved as 0,
     * plus the playlist's playback state name and current index. Nothing is saved while the layout
     * manager is null.
     */
    private void savePlaybackPosition() {
        if (null != this.layoutManager) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds refreshItem and clears startProgressWhenReady.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                MenuItem item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            {
                savePlaybackPosition();

                this.expandPlaylist();

                getActivityTitleForAnalytics();

                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != this.playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (null != this.playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != this.playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.share:
            {
                // Example: the service has a track titled "Song" with url "u", so the text is
                // listening_to("Song") followed by " u". With no service track, the playlist's
                // current item goes through buildShareText; with nothing at all, listening_to
                // wraps the app name.
                String shareText = "";

                if (null != this.audioService && this.audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if ((null != trackTitle) && (trackTitle.length() > 0) && (false == trackTitle.equals(this.getString(R.string.no_track)))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if ((null != this.playlist) && (this.playlist.getCurrentIndex() != -1)) {
                    // buildShareText already wraps its result in listening_to, so it is not
                    // wrapped again here.
                    shareText = this.buildShareText(this.playlist.getCurrentItem());
                }

                if (0 == shareText.length()) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
            }
            break;
        // consumed stays false for both shuffle entries, so super.onOptionsItemSelected also
        // receives the item.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        default:
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and playlist exist and isSameAs matches; seeking, prev and next,
     * the play and pause buttons and the player receiver use it to decide whether the service's
     * state belongs to this list.
     */
    private boolean isCurrentPlaylistActive() {
        return (null != this.audioService && null != this.playlist && this.playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (null != this.playlist && this.playlist.isValidIndex(listIndex)) {
            AudioItem item = this.playlist.getItem(listIndex);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                case 1:
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, id);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, id);
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, id);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, id);
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, id);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, id);
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        Intent intent = null;
                        if (null != this.playlist) {
                            AudioItem trackItem = this.playlist.getItem(id);
                            if (null != trackItem) {
                                String shareText = this.buildShareText(trackItem);
                                if (0 == shareText.length()) {
                                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // download to cache, then play
                    if (null != this.playlist) {
                        AudioItem trackItem = this.playlist.getItem(id);
                        // Live streams and items that are not cacheable are skipped.
                        if (null != trackItem && trackItem.isCacheable() && (false == trackItem.trackType.isLive())) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // existing one, since PendingIntent.getService returns the same token
                            // for an equal intent with the same code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = trackItem.title;
                            Intent playIntent = new Intent("com.cysatro.laguNatal.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX", Audio462410_PlaylistManager.getActionPrefix());
                            if ((null != trackTitle) && (false == trackTitle.isEmpty())) {
                                playIntent.putExtra("com.cysatro.laguNatal.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio462410_PlaylistManager.createLoadIntent(this, "Audio462410_playlist.json");
                            // The nested PendingIntent reloads the playlist JSON through the
                            // manager and gets its own request code as well.
                            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (null != playPendingIntent) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the same url and autoplay
                                // extras starts the service.
                                if (null != this.cacheService) {
                                    this.cacheService.startDownload(trackItem.url, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download to cache
                    if (null != this.playlist) {
                        AudioItem trackItem = this.playlist.getItem(id);
                        if (null != trackItem && trackItem.isCacheable() && (false == trackItem.trackType.isLive())) {
                            if (null != this.cacheService) {
                                this.cacheService.requestDownload(trackItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if ((null != this.playlist) && (null != this.cacheService)) {
                        AudioItem trackItem = this.playlist.getItem(id);
                        if (null != trackItem) {
                            this.cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Both groups play the row exactly as a tap on it does.
                case 14:
                case 15:
                    this.playTrackAt(id);
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        // Reached only when the row is the service's current track of this
                        // playlist; player type and autoplay are set before the PAUSE action is
                        // sent.
                        this.audioService.playerType = 0;
                        this.audioService.setAutoplay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoplay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // rewind to the start
                    if (null != this.audioService && null != this.playlist) {
                        // Example: row 2 is the service's current track of this playlist, so
                        // playback seeks to 0 and its stored progress resets; for any other row
                        // only the stored progress resets, and only with a bound cache service.
                        // The rows redraw when either happened.
                        boolean updated = false;
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoplay(false);
                            this.audioService.seekTo(0);
                            if (null != this.cacheService) {
                                this.cacheService.setProgress(this.playlist.getUrl(id), 0);
                            }
                            updated = true;
                        }
                        else if (null != this.cacheService) {
                            this.cacheService.setProgress(this.playlist.getUrl(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (null != recyclerAdapter) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete cached file
                    if (null != this.playlist) {
                        AudioItem trackItem = this.playlist.getItem(id);
                        if (null != trackItem) {
                            if (null != this.cacheService) {
                                this.cacheService.deleteCached(trackItem.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", trackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            }
            else if (null != this.playlist) {
                // The item is stored before showDialog(3); onPrepareDialog for the progress dialog
                // starts the lookup from trackInfoItem.
                AudioItem trackItem = this.playlist.getItem(id);
                if (null != trackItem) {
                    trackItem.trackType.isLive();
                    this.trackInfoItem = trackItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the type and row, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
     * or a direct request follows with the type as request code, and onRequestPermissionsResult
     * finishes the job. With it, the type maps to a RingtoneManager constant (1 ringtone, 2
     * notification, 3 alarm), setRingtone runs and the pending pair is cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = this.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean cancel = true;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                cancel = false;
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to the ringtone kind.
                                ActivityCompat.requestPermissions(
                                        Audio462410.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio462410.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }

                        // The negative button leaves cancel true, clearing the pending pair just
                        // as a cancelled dialog does.
                        if (cancel) {
                            Audio462410.this.pendingRingtoneType = -1;
                            Audio462410.this.pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio462410.this.pendingRingtoneType = -1;
                        Audio462410.this.pendingTrackIndex = -1;
                    }
                };

                // explain to the user why permissions are needed before requesting
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { permission }, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case 1:
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair and explains the need before opening the system write-settings
     * screen for this package with request code 50; onActivityResult continues the flow on return.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        String message = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean cancel = true;
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    cancel = false;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.cysatro.laguNatal"));
                    Audio462410.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }

                if (cancel) {
                    Audio462410.this.pendingRingtoneType = -1;
                    Audio462410.this.pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio462410.this.pendingRingtoneType = -1;
                Audio462410.this.pendingTrackIndex = -1;
            }
        };

        // explain to the user why permissions are needed before requesting
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Below API 23 this returns true without asking Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Finishes a lookup: clears the task and in-flight item at once, then on the handler's thread
     * removes the progress dialog, fills the info fields from item and trackInfo, scrolls to the
     * top, marks the info dialog showing and opens it. onPrepareDialog also calls it directly with
     * StreamInfo.empty() for a live item whose url isNewUrl rejects.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio462410.this.removeDialog(3);
                    Audio462410.this.applyStreamInfo(item, trackInfo);
                    Audio462410.this.trackInfoScrollY = 0;
                    Audio462410.this.showingTrackInfo = true;
                    Audio462410.this.showDialog(2);
                    Audio462410.this.isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * The lookup has ended, so onSaveInstanceState no longer sees an item in flight.
     */
    void clearTrackInfoState() {
        this.trackInfoItem = null;
    }

    /**
     * New information opens scrolled to the top, as in onTrackInfoReady; onPrepareDialog(2) fills
     * the views from the fields.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The finished task is dropped, so the progress dialog's cancel handler has nothing to stop.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl.
     */
    private boolean isNewUrl(String uri) {
        return ((null != uri) && (uri.equals(this.lastFailedUrl) == false));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) && (null != this.trackInfoView)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleTextView) {
                    if ((null != this.trackInfoTitle) && (this.trackInfoTitle.length() > 0)) {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((null != this.trackInfoArtist) && (this.trackInfoArtist.length() > 0)) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((null != this.trackInfoAlbum) && (this.trackInfoAlbum.length() > 0)) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((null != this.trackInfoYear) && (this.trackInfoYear.length() > 0)) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((null != this.trackInfoShoutcast) && (this.trackInfoShoutcast.length() > 0)) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((null != this.trackInfoDescription) && (this.trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posting delays scrollTo until the new text has been laid out, so the
                        // saved offset is not clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio462410.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (null != item) {
                // For a live stream whose uri differs from lastFailedUrl, stream metadata is fetched in
                // the background; otherwise the dialog opens with empty stream info.
                if (item.trackType.isLive()) {
                    if (this.isNewUrl(item.url)) {
                        // The item stays set while the task runs, so onSaveInstanceState still
                        // records the lookup.
                        this.trackInfoItem = item;
                        Audio462410_DownloadFinishedCallback callback = new Audio462410_DownloadFinishedCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.url });
                        return;
                    }
                    this.onTrackInfoReady(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio462410_RetrieveTrackInfoCallback callback = new Audio462410_RetrieveTrackInfoCallback(this, item);
                // Assets are opened as file descriptors; other non-live items are read from their
                // url by FileInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String relativeAssetFilename = item.url;
                        String assetFolder = (null != playlist) ? playlist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetFilename = (null != assetFolder) && ("".equals(assetFolder) == false)
                                ? assetFolder + "/" + relativeAssetFilename : relativeAssetFilename;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFilename) });
                        return;
                    }
                    catch (IOException e) {
                        // When openFd fails, the lookup state is cleared and
                        // Audio462410_ShowTrackInfoDialogRunnable is posted with the item instead
                        // of starting a task.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (null != this.handler) {
                            this.handler.post(new Audio462410_ShowTrackInfoDialogRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[] { item.url });
                return;
            }
            // With no item to look up, the failure runnable is posted to the handler.
            if (null != this.handler) {
                this.handler.post(new Audio462410_GetTrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without a
     * phone radio, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, then rejects live
     * streams and ringtones on devices without a phone radio, each with a toast. Otherwise it
     * sends SetRingtoneService the item, the playlist folder and the RingtoneManager type; the
     * service answers through broadcasts that SetRingtoneReceiver receives.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (null != item) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types this class passes; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts. Example: title "T",
     * artist "A", album "B", no year gives "T (A, B)", then a space and the uri if the item has a
     * URL. Without a title only the uri is used, and a non-empty result is wrapped in the
     * "listening to" string.
     */
    private String buildShareText(AudioItem trackItem) {
        String shareText = "";
        if (null != trackItem) {
            String trackTitle = trackItem.title;
            if ((null != trackTitle) && (trackTitle.length() > 0)) {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean hasArtist = ((null != trackArtist) && (trackArtist.length() > 0));
                boolean hasAlbum = ((null != trackAlbum) && (trackAlbum.length() > 0));
                boolean hasYear = ((null != trackYear) && (trackYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (trackItem.hasUrl()) {
                    shareText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.url;
                }
                else {
                    shareText = trackTitle;
                }
            }
            else if ((null != trackItem.url) && (trackItem.url.length() > 0)) {
                // Without a title the url alone forms the text; a null or empty url leaves it
                // empty and the caller supplies the fallback.
                shareText = trackItem.url;
            }
        }
        return shareText.length() == 0 ? shareText : this.getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (null != this.audioService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", (null != playlist ? this.playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            else if (null != this.playlist) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            else if (null != this.playlist) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise only sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (null != this.refreshItem) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (null != this.refreshItem) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh, then draws one of two states. When this playlist is the
     * service's, it enables seeking, sets max, position and both times from the service, writes
     * the title when none is set, starts the progress updater while playing, and shows play or
     * pause. Otherwise it disables the bar, zeroes the times, shows no_track, stops the blink and
     * redraws the rows. Nothing changes when the layout has no seek bar.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            if ((null != this.audioService) && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Example: statusText is "Song A" and the title view is known, so the title is
                    // not rewritten; after playTrackAt cleared the view, or with no_track showing,
                    // the service's title replaces it.
                    if ((null == trackTitleView) || (null == this.statusText) || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    // A -1 from getPosition or getDuration is shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls pass fromUser false, so only a drag
                        // seeks; the time label follows the drag even while the service holds
                        // another playlist.
                        if (fromUser && null != Audio462410.this.audioService) {
                            if (Audio462410.this.isCurrentPlaylistActive()) {
                                Audio462410.this.audioService.seekTo(progress);
                            }
                            Audio462410.this.setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons also rechecks that this playlist is active before showing
                // pause.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (null != recyclerAdapter) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends LOAD for the saved JSON with validThresholdMillis as MAX_AGE_MILLISECS; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long validThresholdMillis) {
        Intent intent = new Intent("com.cysatro.laguNatal.Audio462410.PlaylistManager.action.LOAD", null, this, Audio462410_PlaylistManager.class);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462410_playlist.json");
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", validThresholdMillis);
        startService(intent);
    }

    /**
     * This playlist becomes the manager's current playlist before the SAVE intent, which names the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cysatro.laguNatal.Audio462410.PlaylistManager.action.SAVE", null, this, Audio462410_PlaylistManager.class);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462410_playlist.json");

        Audio462410_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. playing counts only while this playlist is active, so a
     * service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isCurrentPlaylistActive();

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeTint; SEQUENTIAL or any other mode resets
     * the drawable and uses inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
     * and differ by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != view) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored; the reused Toast changes its text in place, so quick taps
     * replace the message rather than queue new ones.
     */
    private void showToast(String text) {
        if ((null != text) && text.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (null != this.totalTimeView) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != this.currentTimeView) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so saved state and the no_track
     * checks still see the text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != this.trackTitleView) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the label visible, as a tick may have left it hidden; does
     * nothing until setCurrentTime has found the label.
     */
    private void stopBlinking() {
        if (null != this.blinker && null != this.currentTimeView) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by CacheRefreshTask on its worker thread. True only with a bound cache service, a
     * non-empty name and an existing file at the service's cache path.
     */
    private static boolean isCachedFilePresent(Audio462410 activity, String fileName) {
        return null != activity.cacheService && null != fileName && fileName.length() > 0
                && new File(activity.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Title and description come from the item, and artist, album and year are cleared, so only
     * the title and the shoutcast section depend on trackInfo. Example: serverStatus 0 puts the
     * offline line first, followed by listener, peak, max listener and bitrate lines joined with
     * the line separator.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo trackInfo) {
        // StreamInfo.empty() is compared by reference. With a song title the dialog title reads
        // item title, a blank line, then the song title.
        if (null != trackInfo && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Finds the seek bar again if onStop cleared it, then zeroes it and the current time.
     */
    private void resetSeekBar() {
        if (null == this.seekBar) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (null != this.seekBar) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (null != this.blinker) {
            this.blinker.start();
        }
    }

    // keeps the service's current track when the playlist is replaced by a loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to this.playlist first, so isEqualTo compares the service's
        // playlist with the new one. If they differ and isSameAs fails too, the service keeps its
        // playlist. Otherwise the service's current index is reused while it still points at the
        // service's current item; failing that, indexOf then indexOfUrl find it in the new list.
        // Playback state is copied and the service receives the new playlist; with no service
        // playlist it is handed over without copying state.
        if (null != this.audioService && null != newPlaylist) {
            Playlist boundPlaylist = this.audioService.getPlaylist();
            if (null != boundPlaylist) {
                Playlist.syncState();
                if (false == boundPlaylist.isEqualTo(this.playlist)) {
                    if (false == boundPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int start = boundPlaylist.getCurrentIndex();
                    // Example: the service's list has index 3 but its current item is a different
                    // track, so the item is searched in the new list; a result of -1 leaves the
                    // new list's index unchanged.
                    if (start == -1 || false == AudioItem.isSameTrack(boundPlaylist.getItem(start), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (null != currentItem) {
                            start = newPlaylist.indexOf(currentItem);
                            if (start == -1) {
                                start = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            start = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(start)) {
                        newPlaylist.setCurrentIndex(start);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean onPlaybackStarted() {
        return true;
    }

    private static boolean isProgressTracking() {
        return false;
    }

    private static boolean onNowPlayingTextChanged() {
        return true;
    }

    /**
     * Returns false, so setAutoplay(refreshCacheStatus()) passes false.
     */
    private static boolean refreshCacheStatus() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (false == "com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes, sync the service, refill the list and start a cache pass; LOADED also
     * saves, redraws the controls and starts the blink when paused, and EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expanding, SAVED is ignored, and ERROR stops the
     * animation only for an expanding failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = true;

            if ("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. Example: no service gives false; a
                // service without a playlist leaves it true; a service with another playlist gives
                // false. A true value implies a non-null audioService for the setPlaylist call
                // below.
                if (null == Audio462410.this.audioService
                        || (null != Audio462410.this.audioService.getPlaylist() && false == Audio462410.this.audioService.getPlaylist().isSameAs(Audio462410.this.playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio462410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio462410.this.getPlaylistMode();
                Playlist currentPlaylist = Audio462410_PlaylistManager.getCurrentPlaylist();
                if (null != currentPlaylist) {
                    Audio462410.this.playlist = currentPlaylist;
                    Audio462410.this.playlist.repeatMode = repeatMode;
                    Audio462410.this.playlist.shuffleMode = shuffleMode;
                    Audio462410.this.syncServicePlaylist(Audio462410.this.playlist);
                    Audio462410.this.updatePlaylistAdapter();
                    Audio462410.this.updateModeIcons();
                    Audio462410.this.savePlaylist();
                    if (samePlaylist) {
                        Audio462410.this.audioService.setPlaylist(Audio462410.this.playlist);
                        Audio462410.this.audioService.playerType = 0;
                    }
                    onPlaybackStarted();
                    Audio462410.this.refreshPlayerState();
                    isProgressTracking();

                    if ((null != Audio462410.this.audioService) && Audio462410.this.isCurrentPlaylistActive()
                            && Audio462410.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio462410.this.startBlinking();
                    }
                    refreshCacheStatus();
                    Audio462410.this.syncCache();
                }
                return;
            }
            if ("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio462410.this.expandPlaylist();
                return;
            }
            if ("com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (null == Audio462410.this.audioService
                        || (null != Audio462410.this.audioService.getPlaylist() && false == Audio462410.this.audioService.getPlaylist().isSameAs(Audio462410.this.playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Audio462410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio462410.this.getPlaylistMode();
                Playlist currentPlaylist = Audio462410_PlaylistManager.getCurrentPlaylist();
                if (null != currentPlaylist) {
                    Audio462410.this.playlist = currentPlaylist;
                    Audio462410.this.playlist.repeatMode = repeatMode;
                    Audio462410.this.playlist.shuffleMode = shuffleMode;
                    Audio462410.this.syncServicePlaylist(Audio462410.this.playlist);
                    Audio462410.this.updatePlaylistAdapter();
                    Audio462410.this.updateModeIcons();
                    if (samePlaylist) {
                        Audio462410.this.audioService.setPlaylist(Audio462410.this.playlist);
                        Audio462410.this.audioService.playerType = 0;
                    }
                    refreshCacheStatus();
                    Audio462410.this.syncCache();
                }
                Audio462410.this.stopRefreshAnimation();
                return;
            }
            // Together the two tests reduce to the action being the ERROR action.
            if (false == "com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cysatro.laguNatal.Audio462410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Audio462410.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the downloading, downloaded, deleted and status-change broadcasts registered in
         * onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
            // The row of the track shows the download at once; the pass then reconciles the rest.
            // A status change only redraws, as the pass sets statuses itself.
            RecyclerView.Adapter adapter = Audio462410.this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
            if (false == AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                Audio462410.this.syncCache();
            }
        }
    }

    /**
     * Brings the cache entries of the list in line with the files and the playback, then redraws
     * the list; a pass still running is cancelled.
     */
    private void syncCache() {
        if (null != this.pendingTask) {
            // cancel(true) also interrupts the old worker; its loop checks isCancelled before each
            // row, and a cancelled task skips onPostExecute.
            this.pendingTask.cancel(true);
        }
        this.pendingTask = new CacheRefreshTask();
        // The activity is set before execute because doInBackground reads its fields on the worker
        // thread.
        this.pendingTask.activity = this;
        this.pendingTask.execute();
    }

    /**
     * Applies player broadcasts to the controls, ignoring them all while this playlist is not the
     * service's. STATE_CHANGED updates buttons, blink and seek bar for the new state, then redraws
     * rows and starts a cache pass; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (false == isCurrentPlaylistActive()) {
                return;
            }

            if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");
                intent.getIntExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause already and zeroes the position while the track loads.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != Audio462410.this.seekBar) {
                            Audio462410.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped shows play and clears a real title to "", leaving no_track as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (null != statusText && false == statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlayerState, which sets max, times and title and
                    // restarts the progress updater.
                    case Playing:
                        onPlaybackStarted();
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn and the cache pass runs after every state change, so per-row
                // play and pause marks and menus follow the service.
                RecyclerView.Adapter adapter = Audio462410.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                Audio462410.this.syncCache();
                return;
            }
            if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != Audio462410.this.seekBar) {
                    // Position 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
                    Audio462410.this.seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isProgressTracking();
                return;
            }
            if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                onNowPlayingTextChanged();
                String text = intent.getStringExtra("com.cysatro.laguNatal.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped and statusText is "Song A", so the new text is
                // replaced by ""; a null or empty text shows no_track.
                if (null != text && text.length() != 0) {
                    // keep old title while stopped
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != statusText && false == statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Together the two tests reduce to the action being the ERROR action, so TRACK_CHANGED
            // does nothing here.
            if (false == "com.cysatro.laguNatal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cysatro.laguNatal.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist row on a worker thread, reading the activity's
     * playlist and services directly, and returns whether any entry changed; onPostExecute then
     * redraws the list unless the task was cancelled. The activity field must be set before
     * execute.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio462410 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if ((null != playlist) && (null != activity.cacheService)) {
                // Network state is read once per pass, so every row sees the same answer.
                boolean onWifi = NetworkChecker.isWifiConnected();
                boolean allowCaching = NetworkChecker.isAvailable();
                if (null != activity.audioService) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and samePlaylist gates each playing-state change below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (null != trackItem) {
                            String key = trackItem.url;
                            boolean sameItem = trackItem.matches(currentItem);
                            if (activity.cacheService.containsEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A downloaded entry stays marked only while on Wi-Fi
                                // and its cached file exists. Otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(onWifi && isCachedFilePresent(activity, cacheItem.path))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && isCachedFilePresent(activity, cacheItem.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is requested again while a network is available;
                                // a PLAYING or STREAMING entry for a row that is not the service's
                                // current track becomes STOPPED.
                                if (allowCaching && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && (false == trackItem.trackType.isLive())) {
                                        activity.cacheService.requestDownload(trackItem.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the row is
                            // skipped without marking a change.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled, by the same
                    // Wi-Fi and file test as above.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (null != trackItem) {
                            String key = trackItem.url;
                            if (activity.cacheService.containsEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (onWifi && isCachedFilePresent(activity, cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && isCachedFilePresent(activity, cacheItem.path)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (null != activity.playlist) {
            }
            // The boxed flag becomes the result that onPostExecute receives.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
