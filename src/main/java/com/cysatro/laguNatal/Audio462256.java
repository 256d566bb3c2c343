/*
 * Plays a playlist of audio tracks through a bound AudioService and shows its controls, seek bar
 * and track list, while syncCache keeps the entries of a bound AudioCacheService in line with the
 * files and the playback. onCreate builds the playlist from resource arrays or asks
 * Audio462256_PlaylistManager to load or expand it, and the manager answers by local broadcast.
 * onStart binds both services and registers four local receivers, which onStop releases.
 * Connection callbacks, receivers and taps update the shared playlist, audioService and
 * audioCacheService fields, and refreshPlaybackUi, showPlaylist and syncCache redraw from them.
 * Track info, sharing and ringtone actions run through context menus, managed dialogs and
 * permission steps.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
 * Acts as the click listener of the control buttons and as the PlaylistAdapter's item-click and
 * context-menu listener, which is why showPlaylist passes this object three times when it creates
 * the adapter. Row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio462256
extends AndromoActivity
implements android.view.View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Texts for the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation so a
     * reopened dialog shows the same values. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The cache pass in flight, or null. syncCache cancels the old pass before starting another,
     * so only the newest pass redraws the list; onStop cancels it and clears the field.
     */
    private Audio462256.CacheSyncTask cacheSyncTask;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null checks
     * there keep a receiver from being registered twice or unregistered when absent. The other
     * three receiver fields follow the same pattern.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Root of the track-info layout, inflated by onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState find its child views through it, and it stays null until dialog 2 has
     * been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text in pixels. onSaveInstanceState reads it from the
     * scroll view, onCreate restores it and onPrepareDialog scrolls back to it; new information
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * URL whose metadata request is not repeated: shouldUpdateTrackInfo rejects it, so a live
     * stream with this URL shows its info with empty metadata. Being volatile, a write from
     * another thread is seen by the main thread. It is saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Track whose information the progress dialog (id 3) is fetching, or null. It is parcelled
     * into the saved state, and a restored non-null value makes onCreate treat track info as
     * pending when it picks the load age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * True when the track list must be loaded or expanded by Audio462256_PlaylistManager instead
     * of being built from the resource arrays; it decides whether onRestart reloads the list and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and a connected service exist;
     * onServiceConnected and showPlaylist clear it after their attempt.
     */
    private boolean autoPlayPending;
    /**
     * The options menu's refresh item, kept so showRefreshAction and hideRefreshAction can expand
     * or collapse its action view; null before the menu exists or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu starts
     * the progress when it finds this set, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it together with
     * playlistExpandable when the list is expandable, and it is saved and restored.
     */
    private boolean needRefreshAction;
    private BackgroundTask cacheListener;
    /**
     * View references looked up lazily and cached. onStop clears seekBar and trackTitleView and
     * playTrack clears trackTitleView, so the next refresh finds them again; refreshPlaybackUi
     * looks up seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean defaultEnabled;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list and its layout manager; savePlaybackPrefs reads the first fully visible row from
     * the manager, and showPlaylist scrolls back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while the track-info dialog is meant to be open. Its OK button and cancel clear it, and
     * a restored true value makes onCreate treat track info as pending.
     */
    boolean showingTrackInfo;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored, and refreshPlaybackUi and the Stopped handling compare it with the no_track
     * string to decide whether to rewrite the title.
     */
    private String statusText;
    /**
     * String resource of the app label, -1 until onCreate resolves it; AppNameResolver.getAppName
     * falls back to the application label for both 0 and -1.
     */
    int appNameId;
    /**
     * The ringtone action waiting on a permission (1 ringtone, 2 notification sound, 3 alarm) and
     * the track index it applies to; -1 marks nothing pending. The type also serves as the
     * permission request code.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * The list on screen. onServiceConnected may swap it for the service's own instance when the
     * two match, and the manager receiver replaces it with each loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * The bound playback service, null until the connection callback runs and again after
     * onDestroy; its uses are guarded by a null check or by isServicePlayingPlaylist, which
     * includes one.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from PodcastPreferences at every onStart; the intents and calls in this class pass
     * player type 0 to the service.
     */
    private PlayerType playerType;
    /**
     * The one toast reused by showToast, created on first use.
     */
    private Toast trackToast;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent class array is
     * non-empty.
     */
    private static AndromoActivity.ParentChecker sAndromoHelper;
    /**
     * Tint of the play, pause, previous and next buttons and of the time and title texts.
     * applyThemeColors replaces it when a toolbar theme resolves or a swatch colour arrives.
     */
    private int primaryColor;
    /**
     * Tint of the shuffle and repeat indicators in their off state; applyThemeColors sets it to
     * the theme's secondary colour, or leaves it equal to primaryColor when there is no toolbar
     * theme.
     */
    private int accentColor;
    /**
     * Background of the controls container, taken from the swatch colour.
     */
    private int toolbarSwatchColor;
    /**
     * Bound cache service, or null until its connection callback runs.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in the connection callback and serviceBinding when a bind has been
     * requested. onStop unbinds when either is set, so a bind that has not connected yet is still
     * released; cacheServiceBound alone guards the cache service.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBinding;
    /**
     * Feature switches, all true after construction, that decide which context-menu entries appear
     * and whether the share action shows.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Drives the blinking current-time text while playback is paused: Paused states start it, and
     * stopBlink stops it and makes the text visible again. blinkVisible is the phase the next tick
     * applies.
     */
    private BlinkController blinkController;
    private boolean blinkVisible;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; showTrackInfo and the dialog-3 failure paths post through it.
     */
    private final Handler mainHandler;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is consumed once,
     * by the connection callback or by showPlaylist.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Per-second progress tick, built in the constructor.
     */
    private Runnable progressUpdater;
    
    /**
     * Sets the -1 markers for "none", the feature switches and the initial colours, and builds the
     * two service connections, the blink runnable and the progress runnable. No views exist yet,
     * so the runnables look views up or null-check them when they run.
     */
    public Audio462256() {
        this.appNameId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.trackToast = null;
        // Initial tint, kept until applyThemeColors resolves a toolbar theme or receives a swatch
        // colour.
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Playback service connection. On connect it stores the service, redraws the controls,
        // restarts the paused blink, reconciles the two playlists and then runs any pending
        // autoplay; playTrack needs both audioService and the reconciled playlist, so the autoplay
        // comes last.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // service; the checks below allow for a null result.
                Audio462256.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio462256.this.serviceBound = true;
                // Redraws the controls from the newly connected service.
                Audio462256.this.refreshPlaybackUi();
                // A service paused on this playlist restarts the blinking time, as a Paused
                // broadcast would.
                if (Audio462256.this.audioService != null && Audio462256.this.isServicePlayingPlaylist() && Audio462256.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio462256.this.blinkController != null) {
                        Audio462256.this.blinkController.start();
                    }
                }
                // Three cases. The service holds a non-empty list matching this one: the screen
                // adopts the service's object so both share one current index and state. The
                // service has no list or an empty one: it receives this screen's list. It holds a
                // different non-empty list: neither side changes.
                if (Audio462256.this.playlist != null && Audio462256.this.audioService != null) {
                    final Playlist servicePlaylist = Audio462256.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio462256.this.playlist.isSameAs(servicePlaylist)) {
                            Audio462256.this.playlist = servicePlaylist;
                            // Player type 0 and autoplay off go with this handover, as in
                            // playTrack.
                            Audio462256.this.audioService.playerType = 0;
                            Audio462256.this.audioService.setAutoplay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)Audio462256.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio462256.this.audioService.setPlaylist(Audio462256.this.playlist);
                        Audio462256.this.audioService.playerType = 0;
                        Audio462256.this.audioService.setAutoplay(false);
                    }
                    // An index from the intent wins over the generic first-track autoplay; both
                    // markers are cleared so a later connection does not repeat it.
                    if (Audio462256.this.autoPlayTrack >= 0) {
                        Audio462256.this.playTrack(Audio462256.this.autoPlayTrack);
                        Audio462256.this.autoPlayTrack = -1;
                        Audio462256.this.autoPlayPending = false;
                    }
                    else if (Audio462256.this.autoPlayPending) {
                        Audio462256.this.playTrack(0);
                        Audio462256.this.autoPlayPending = false;
                    }
                }
                // The indicators follow the modes stored in preferences.
                Audio462256.this.updateShuffleButton(Audio462256.this.getShuffleMode());
                Audio462256.this.updateRepeatButton(Audio462256.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the binding stays registered, so Android calls
                // onServiceConnected again if the service comes back.
                Audio462256.this.serviceBound = false;
            }
        };
        // Cache service connection. On connect it points the service at the shared cache file,
        // merges this screen's own cache file into it, and runs a cache pass so the rows reflect
        // the merged entries.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio462256.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio462256.this.cacheServiceBound = true;
                Audio462256.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio462256.this.audioCacheService.loadAndMerge("Audio462256_cache.dat");
                Audio462256.this.syncCache();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio462256.this.cacheServiceBound = false;
                // With the cache service gone, its listener reference is dropped.
                Audio462256.this.cacheListener = null;
            }
        };
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time text. INVISIBLE rather than GONE keeps its space,
                // so the controls do not shift.
                if (Audio462256.this.timeCurrentView != null) {
                    if (Audio462256.this.blinkVisible) {
                        Audio462256.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio462256.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Audio462256.this.blinkVisible = !Audio462256.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and current time from the service. It re-posts itself after 1000 ms
        // only while the service is playing, so the chain ends by itself once playback pauses or
        // stops; refreshPlaybackUi starts a new chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio462256.this.audioService != null) {
                    if (Audio462256.this.seekBar != null) {
                        final int position = Audio462256.this.audioService.getPosition();
                        // Position -1 is taken as unknown: the bar receives it as is, but the text
                        // reads 0:00.
                        if (position != -1) {
                            Audio462256.this.seekBar.setProgress(position);
                            Audio462256.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio462256.this.seekBar.setProgress(position);
                            Audio462256.this.setCurrentTimeText("0:00");
                        }
                        if (Audio462256.this.audioService.isPlaying()) {
                            // Posting through the seek bar runs the next tick on the main thread.
                            Audio462256.this.seekBar.postDelayed(Audio462256.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    @Override
    protected boolean isParentReachable() {
        // True when the parent class array from getParentClassNamesArray is non-empty;
        // AndromoActivity then shows the up arrow and navigates to the first entry of that array.
        return Audio462256.sAndromoHelper.check(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio462256_activity_title);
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
    
    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this hook before this class's onCreate continues, so the
        // layout's views exist for the lookups that follow.
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds the screen in a fixed order: the base class sets the layout, the controls stub is
     * inflated, buttons and the list are wired, saved state is restored, and then the playlist is
     * built, loaded or awaited. Views must exist before the restore, because a restored status
     * text is written straight into the title view.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Fetched here because onStart registers receivers with it and runs after onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio462256_activity_title);
        // The controls live in a ViewStub; inflating it replaces the stub with
        // R.layout.music_controls, so the button lookups below find the inflated views.
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps whatever id its own layout declares.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A fresh instance has null fields, so these guards look the buttons up while keeping any
        // view already cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat are not cached; each present one gets this activity
        // as click listener, and onClick tells them apart by view id.
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // audio_main must contain R.id.recycler: the result is used without a null check, here and
        // in later redraws.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Declares that content changes do not alter the RecyclerView's own size, so updates need
        // not re-measure it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; the share texts fall back to the app name through it.
        if (this.appNameId == -1) {
            this.appNameId = AppNameResolver.getAppNameResId(this);
        }
        // True when the saved state says the info dialog was showing or a fetch was in progress;
        // it selects a load age of 0 instead of one day below.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Each key read here is written by onSaveInstanceState and must match it exactly.
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes straight into the title view, which the controls
            // inflation above made available.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restored so the refresh progress and menu item come back as they were before
            // recreation.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; showPlaylist or the service connection starts this
            // track once both the list and the service exist.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; no generic first-track autoplay is requested here.
        this.autoPlayPending = false;
        // With the manager idle, an expandable list is loaded from its saved file and any other
        // list is built right here from the resource arrays. With the manager already loading or
        // expanding, nothing new is started and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio462256_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462256_track_types, R.array.Audio462256_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day (86,400,000 ms) normally and 0 while a track-info dialog
                // is shown or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used when expandPlaylist builds its shell.
                builder.id = "Audio462256/playlist_881290_495624_462256";
                final Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio462256_track_files, R.array.Audio462256_track_titles, R.array.Audio462256_track_descriptions, R.array.Audio462256_track_types);
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Taking the modes from preferences keeps the user's shuffle and repeat choices
                // across rebuilds.
                builder2.shuffleMode = this.getShuffleMode();
                builder2.repeatMode = this.getRepeatMode();
                builder2.activityClassName = this.getClass().getName();
                this.playlist = builder2.build();
                // If the service is not bound yet, any autoplay waits for the connection callback.
                this.showPlaylist();
            }
        }
        else {
            if (bundle == null) {
                // Chained assignment: both flags take the expandable result. This runs only on a
                // fresh start; a recreated screen keeps the restored values.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio462256_track_types, R.array.Audio462256_track_files);
            }
            if (Audio462256_PlaylistManager.isExpanding(this)) {
                // A manager still expanding shows the refresh progress until the EXPANDED
                // broadcast hides it.
                this.showRefreshAction();
            }
        }
        // The volume keys change playback volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad now; onDelayedAdLoad loads it again once the screen has been laid
        // out.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Sets primaryColor and accentColor and tints the controls. Example: applyThemeColors(-1) with
     * a toolbar theme takes the theme's primary and secondary colours; applyThemeColors(c) from a
     * swatch uses c as the primary colour and passes c along when it resolves the accent from the
     * theme.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // The accent starts equal to the primary colour and changes only when a toolbar theme
        // exists.
        this.accentColor = this.primaryColor;
        // The parameter is reused here to hold the theme resource id, not a colour.
        primaryColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (primaryColor != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, primaryColor), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour. Play, pause, previous and next
        // take the primary colour; shuffle and repeat take the accent, which updateShuffleButton
        // and updateRepeatButton may change per mode.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int swatchTextColor) {
        // -1 means no swatch: the background is left as it is, but the controls are still retinted
        // with swatchTextColor.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColors(swatchTextColor);
    }
    
    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Binds both services and registers the four local receivers, each guarded by its flag or
     * field, then redraws. Until onServiceConnected runs, the redraw shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference takes effect when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a repeated start or a pending bind does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 0 travel in the bind intent; bindService hands them
            // to the service's onBind, not to onStartCommand.
            final Intent intent = new Intent("com.cysatro.laguNatal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioCacheServiceReceiver == null) {
            // Listens for the cache service's downloading, downloaded, deleted and status-change
            // broadcasts. Adding the DEFAULT category lets intents carrying it still match, since
            // every category of an intent must appear in the filter.
            final IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from
            // AudioService.
            final IntentFilter serviceFilter = new IntentFilter("com.cysatro.laguNatal.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.cysatro.laguNatal.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.cysatro.laguNatal.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.cysatro.laguNatal.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Results of the playlist manager: loaded, not loaded, saved, expanded and error.
            final IntentFilter playlistFilter = new IntentFilter("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * Only an expandable list reacts: the ad is refreshed, an EXPANDED manager status starts a new
     * expand, and a SAVED status reloads the saved file with the one-day age; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio462256_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
    
    /**
     * Persists the list position and playback state each time the screen leaves the foreground, so
     * the next showPlaylist can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPrefs();
        this.retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Releases what onStart set up, in this order: save the expandable list unless the manager is
     * busy, cancel the cache pass, unbind both services, unregister the receivers, drop cached
     * views and collapse the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, so it does not overlap
        // work already under way.
        if (this.playlistExpandable && !Audio462256_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound; the
        // flags make sure it is called only after a bind request.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are found again on the next refresh, which also makes refreshPlaybackUi
        // rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The scroll position is taken from the live dialog only
     * while it is showing; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a non-null item is parcelled; on restore its presence marks the fetch as pending.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * Asks the manager to rebuild the list from the resource arrays. The manager's current
     * playlist is set to a builder result with no tracks added, carrying only the id, load mode,
     * modes and class name; the EXPAND intent names the four array resources and the file, and
     * SAVE_AFTER_EXPANDING asks for a save afterwards. The result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cysatro.laguNatal.Audio462256.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio462256_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio462256/playlist_881290_495624_462256";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio462256_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462256_track_files);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462256_track_titles);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462256_track_descriptions);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462256_track_types);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462256_playlist.json");
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress shows until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        this.showRefreshAction();
    }
    
    /**
     * Attaches or updates the adapter, restores the list position and, with a connected service,
     * runs a pending autoplay. It returns at once when there is no RecyclerView.
     */
    private void showPlaylist() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created on the first call; later calls only hand it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio462256));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from this activity's own preferences as written by savePlaybackPrefs, 0
        // when never saved.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts
            // here; with the service already playing, nothing starts and the request is dropped.
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only while the service is stopped or is paused on a different
                // playlist; a service that is already playing is not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared even when nothing started, so a later call does not retry it.
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending generic autoplay there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Selects the track in the playlist first, so the list shows it even when playback cannot
     * start. Playback needs an adapter item at the position and a connected service, which then
     * receives the list and a play command with the index.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at position and the service is
        // connected.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoplay(false);
            // The action string comes from the service, and the intent targets the service's
            // runtime class.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
            // startService delivers the play command to onStartCommand and keeps the service
            // running on its own, apart from the binding.
            this.startService(intent);
            // Clearing the title view makes refreshPlaybackUi look it up again and write the new
            // track's title.
            this.trackTitleView = null;
            // Not bound, for example after a disconnect: the same play intent is used to bind, and
            // the redraw waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
    
    /**
     * A named preferences file holding the shuffle and repeat modes; any activity opening the same
     * name sees the same values.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.cysatro.laguNatal.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * name under REPEAT_MODE. A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatButton(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage before returning; getRepeatMode reads the new value on
                // its next call.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * SHUFFLE reorders this playlist and redraws the rows, then the mode is set on the service's
     * list, which is shuffled as well only when its order differs from this playlist's or there is
     * no local playlist. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                // The rows show the new order, so a tap plays the track its row names.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleButton(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The stored name wins and defaults to OFF; the playlist, service and OFF fallbacks apply only
     * when preferences are null. Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores listIndex, playerState and currentTrack in this activity's preferences. Example: with
     * rows 12 to 18 fully visible, listIndex is 12 and showPlaylist later scrolls to row 12.
     * Nothing is stored without a layout manager, and the playback fields are skipped without a
     * playlist.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int listIndex;
            // NO_POSITION means no row is fully visible (an empty list, for example), so 0 is
            // stored instead.
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is this activity's own file, separate from the one
            // getAudioPreferences uses for the modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Keeps the share item as an always-shown action when sharing is enabled and removes it
     * otherwise. The refresh item stays only when needRefreshAction is set; it is remembered for
     * showRefreshAction, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Routes through AndromoActivity's three-argument hook, which returns the base class's
        // result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Each time the menu opens, the radio entries matching the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (this.getRepeatMode()) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the screen's own items and hands the rest to the base class, which also handles up
     * navigation. The shuffle items report false, so after changing the mode they still reach the
     * base class; the repeat items do nothing without a playlist and then reach it too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand so the rebuilt list can scroll back
                // to it.
                this.savePlaybackPrefs();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // With a service track, the text is the listening_to text for the title (unless
                // the title is empty or equals no_track) plus the item's URL, joined by a space;
                // for example title Song and URL <url> give the formatted Song text, a space, then
                // <url>. Without a service track, the playlist's current item goes through
                // buildNowPlayingText. An empty result falls back to listening_to with the app
                // name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.appNameId) }) : text;
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // The stop command goes to the service's own stop action.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * True when a service is connected and its list isSameAs this screen's list; the playback
     * state is not checked, so a paused or stopped service on this list also counts.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Encodes the action in the group id and the track position in the item id, which
     * onContextItemSelected reads back. Invalid positions get no menu. Entries: 6 track info, 1
     * ringtone (only with telephony), 2 notification sound, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches on the group id, with the item id as the track position. Item id -1 and unknown
     * groups go to the base class; each group handled here returns true, even when a guard skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);
            // Storing the item and showing the progress dialog starts the fetch, because
            // onPrepareDialog(3) reads pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLive();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            case 1:
                // When system settings are writable, the storage permission step comes next;
                // otherwise the write-settings page comes first and onActivityResult continues
                // with the storage step. Groups 2 and 3 follow the same path.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = this.buildNowPlayingText(item);
                            final String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.appNameId) }) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Download then play. The cache service receives a PendingIntent that sends
            // AudioService a PLAY command with the index, playlist id, manager prefix, optional
            // title and a PendingIntent that reloads the playlist from its saved file. A bound
            // cache service is called directly; otherwise a DOWNLOAD command with AUTOPLAY true
            // carries the same PendingIntent. Live and non-cacheable items are skipped.
            case 11:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        // The play and load PendingIntents each get their own request code from
                        // IdGenerator, so neither is matched with another PendingIntent for the
                        // same service and action.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.cysatro.laguNatal.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX", Audio462256_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cysatro.laguNatal.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio462256_PlaylistManager.createLoadIntent(this, "Audio462256_playlist.json");
                        playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.url, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; without a bound cache service, a DOWNLOAD command with AUTOPLAY false
            // is sent.
            case 12:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.url);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling requires a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row that is the current track of the service's list, and
            // group 17 stops under the same test.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoplay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart. For the current track of the service's list: seek to 0 and reset its stored
            // progress. For another row: only the stored progress is reset, which needs the cache
            // service. The list redraws only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or through a DELETE
            // command otherwise.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.url);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
                        this.startService(deleteIntent);
                    }
                }
                break;
        }
        return true;
    }
    
    /**
     * Records the pending action, then: not granted with a rationale due, a dialog asks first; not
     * granted otherwise, the system prompt opens; already granted, the action runs at once and the
     * markers are cleared. With a prompt the markers stay set until onRequestPermissionsResult.
     */
    private void requestWriteStoragePermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button requests the permission. The negative and any other
                        // button drop the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio462256.this.pendingPermissionType = -1;
                                Audio462256.this.pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type doubles as request code, matching cases 1 to 3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio462256.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio462256.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio462256.this.pendingPermissionType = -1;
                                Audio462256.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio462256.this.pendingPermissionType = -1;
                        Audio462256.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            return;
        }
        // The permission was already granted, so the action runs now. Menu type 3 maps to
        // TYPE_ALARM.
        switch (pendingPermissionType) {
            case 1: {
                this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * One listener serves both buttons; its which argument tells them apart.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Request codes 1 to 3 run the action for the parked track when the first result is a grant;
     * an empty result array, as after an interrupted request, counts as denial. The markers are
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * Parks the action and asks the user to open the system write-settings page for this package;
     * the page is started for result with request code 50, and onActivityResult continues from
     * there. Declining or cancelling clears the markers.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio462256.this.pendingPermissionType = -1;
                        Audio462256.this.pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cysatro.laguNatal"));
                        Audio462256.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio462256.this.pendingPermissionType = -1;
                        Audio462256.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio462256.this.pendingPermissionType = -1;
                Audio462256.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); on older versions this returns
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Turns fetched info into dialog texts. It clears the pending task and item at once, then
     * posts the rest to mainHandler so the dialog work runs on the main thread whatever thread
     * calls it. Example: item title Radio with song title Tune gives Radio, two line separators,
     * then Tune.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio462256.this.removeDialog(3);
                    // != compares references, so only null or the very object StreamInfo.empty()
                    // returns takes the no-metadata branch.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio462256.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Audio462256.this.trackInfoTitle = audioItem.title;
                        }
                        int statusResId;
                        // serverStatus 0 reads as offline and any other value as online. The
                        // stream text then lists current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        if (streamInfo.serverStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        Audio462256.this.trackInfoShoutcast = Audio462256.this.getString(statusResId) + lineSeparator + Audio462256.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + lineSeparator + Audio462256.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + lineSeparator + Audio462256.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + lineSeparator + Audio462256.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    }
                    else {
                        Audio462256.this.trackInfoTitle = audioItem.title;
                        Audio462256.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty here, so those sections stay hidden.
                    Audio462256.this.trackInfoArtist = "";
                    Audio462256.this.trackInfoAlbum = "";
                    Audio462256.this.trackInfoYear = "";
                    Audio462256.this.trackInfoDescription = audioItem.description;
                    Audio462256.this.trackInfoScrollY = 0;
                    Audio462256.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog,
                    // which fills it from the fields set above.
                    Audio462256.this.showDialog(2);
                    Audio462256.this.shouldUpdateTrackInfo(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Dialog 2 fills its views from the fields in onPrepareDialog, which showDialog(2) runs.
     */
    void updateTrackInfoViews() {
    }

    /**
     * New information opens scrolled to the top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. A null lastFailedUrl therefore
     * matches no URL, and every non-null URL is accepted.
     */
    private boolean shouldUpdateTrackInfo(final String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }
    
    /**
     * Creates the managed dialogs: 3 is an indeterminate progress dialog whose cancel also cancels
     * the fetch, and 2 is the track-info dialog around trackInfoView. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio462256.this.pendingTask != null) {
                            Audio462256.this.pendingTask.cancel(true);
                            Audio462256.this.pendingTask = null;
                            Audio462256.this.pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one.
                            Audio462256.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Inflated without a parent because the AlertDialog hosts the view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear the flag, so later onPrepareDialog calls leave
                        // the views alone and the saved state records the dialog as closed.
                        Audio462256.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio462256.this.showingTrackInfo = false;
                    }
                }).create();
                break;
        }
        return dialog;
    }
    
    /**
     * For dialog 2, each section (heading, line and text) is shown only when its value is
     * non-empty; otherwise all three are hidden with GONE.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling runs only while the flag is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // The artist, album, year, stream and description sections repeat the same
                // show-or-hide rule.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio462256.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch for dialog 3: live streams use StreamMetadataTask, asset tracks
            // AssetInfoTask and other tracks FileInfoTask. onPrepareDialog runs on each
            // showDialog(3), so each showing starts a new fetch. Without a pending item, the
            // failure runnable is posted.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.trackType.isLive()) {
                    // A live stream whose URL equals lastFailedUrl skips the metadata request and
                    // shows the info with empty metadata.
                    if (this.shouldUpdateTrackInfo(pendingTrackItem.url)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final Audio462256_DownloadFinishedCallback metadataCallback = new Audio462256_DownloadFinishedCallback(this, pendingTrackItem);
                        final StreamMetadataTask pendingTask = new StreamMetadataTask(metadataCallback);
                        this.pendingTask = pendingTask;
                        pendingTask.execute(new String[] { pendingTrackItem.url });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final Audio462256_RetrieveTrackInfoCallback trackInfoCallback = new Audio462256_RetrieveTrackInfoCallback(this, pendingTrackItem);
                    if (!pendingTrackItem.isAsset()) {
                        final FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[] { pendingTrackItem.url });
                    }
                    else {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.pendingTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder. Example: folder
                            // tracks and url a.mp3 open tracks/a.mp3; a null or empty folder
                            // leaves the url as is.
                            String url = pendingTrackItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the pending fields and posts
                            // Audio462256_ShowTrackInfoDialogRunnable for the item.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio462256_ShowTrackInfoDialogRunnable(this, pendingTrackItem));
                            }
                        }
                    }
                }
            }
            else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio462256_GetTrackInfoFailedRunnable(this));
            }
        }
    }
    
    /**
     * Request code 50 is the write-settings page. If writing is now allowed and an action is
     * parked, the storage-permission step follows; if not, the parked action is dropped. Every
     * code also reaches the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestWriteStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * track is the track index and type the RingtoneManager type. This requires mounted external
     * storage and rejects live streams. TYPE_RINGTONE also needs telephony; the other types work
     * on any device.
     */
    private void setRingtoneOrSound(final int track, final int type) {
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index yields no item, which leads to the
                // could-not-get-selected-item message.
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeName(type) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // and reports back with RINGTONE_SET or ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(final int type) {
        // Each caller in this class passes one of the three supported types.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Builds the shared "listening to" text. Example: title "Song", artist "Band", album "Best Of"
     * and an available item give "Song (Band, Best Of) <url>". Without a title only the URL is
     * used. A non-empty result is wrapped in R.string.listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised details list artist, album and year in that order, separated
                // by commas and skipping empty ones. Example: only year 1999 gives Song (1999);
                // artist Band and year 1999 give Song (Band, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                if (audioItem.hasUrl()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the URL.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.url;
                }
                else {
                    text = title;
                }
            }
            else {
                final String url = audioItem.url;
                // Without a title the URL alone is used, and nothing when the URL is empty too.
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return text.length() == 0 ? text : this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Dispatches control taps by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the list to the service and plays its current index, or index 0 without a
            // list; unlike playTrack, it does not consult the adapter.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, previous and next are service commands. Otherwise
                // only the playlist's own index moves and the rows redraw, so the selection moves
                // without playing anything.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view; without the item yet, the request is remembered so
     * onCreateOptionsMenu can expand it once the menu exists.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view when the item exists and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws the controls in one of two states. With a service on this list: the bar is enabled,
     * its maximum becomes the duration, position and times are filled, the title may be rewritten,
     * a tick is scheduled while playing and a seek listener is set. Otherwise the bar is disabled,
     * times read 0:00, the title shows no_track, the blink stops and the rows redraw. Nothing
     * happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when its view must be found again, no status is
                    // known or the status is no_track, so a now-playing text from a broadcast is
                    // not overwritten on each refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // -1 means the duration is unknown and shows as 0:00.
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts a tick chain, which progressUpdater keeps going while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on each refresh, so one listener is attached at a time.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser excludes the setProgress calls made by this class, so only user
                        // drags seek. The seek is sent only while the service still holds this
                        // list, but the time text follows the drag in any case.
                        if (fromUser && Audio462256.this.audioService != null) {
                            if (Audio462256.this.isServicePlayingPlaylist()) {
                                Audio462256.this.audioService.seekTo(progress);
                            }
                            Audio462256.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // The rows redraw so they match the no-track controls.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * maxAge is the maximum age, in milliseconds, passed to the manager's LOAD action.
     */
    private void loadPlaylist(final long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
        // receiver expands the list instead.
        final Intent intent = new Intent("com.cysatro.laguNatal.Audio462256.PlaylistManager.action.LOAD", null, this, Audio462256_PlaylistManager.class);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462256_playlist.json");
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * The manager takes the list from its class-level current slot, so the slot is set before the
     * SAVE command is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cysatro.laguNatal.Audio462256.PlaylistManager.action.SAVE", null, this, Audio462256_PlaylistManager.class);
        intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio462256_playlist.json");
        Audio462256_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while playing this playlist; exactly one of the two buttons is
        // visible, the other is GONE.
        final boolean showPause = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE tints the current drawable with the primary colour without changing the image;
     * SEQUENTIAL and any other value restore the shuffle icon in the accent colour.
     */
    private void updateShuffleButton(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary colour,
     * while OFF and any other value show the plain icon in the accent colour.
     */
    private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * A single toast is reused, so rapid toggles replace its text instead of queueing new toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.trackToast == null) {
                this.trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.trackToast != null) {
                this.trackToast.setText(message);
                this.trackToast.show();
            }
        }
    }
    
    /**
     * Looks the view up on first use and ignores the call when the layout has none;
     * setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * Records the text even without a view, so the saved state and the no_track comparisons still
     * see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Stops only when the time view is known, and makes it visible so a stop during the hidden
     * phase does not leave the time blank.
     */
    void stopBlink() {
        if (this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The cache service maps the stored path to a file; a missing service or a null or empty path
     * counts as no file.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }
    
    // Hands the loaded playlist to the service, carrying over the current track when the service plays the same playlist.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.syncState is called before the lists are compared.
                Playlist.syncState();
                // Callers pass this.playlist, so equality here means the service already holds an
                // equal list; the index search is then skipped and only the playback state is
                // copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list that is not the same list leaves the service untouched.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new list by item, then
                    // by URL. Example: the service plays the item now at position 4 of the new
                    // list, so the new list's current index becomes 4. A result of -1 leaves the
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }
    
    static {
        Audio462256.defaultEnabled = true;
        Audio462256.sAndromoHelper = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Receives the manager's results. A loaded or expanded list replaces the screen's list, takes
     * the stored modes, is synced to the service and shown, and starts a cache pass; a null list
     * does nothing. NOT_LOADED starts an expand, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: false without a service or when the
                // service holds a different list; true when it holds this list or none at all.
                boolean sameAs = true;
                if (Audio462256.this.audioService == null || (Audio462256.this.audioService.getPlaylist() != null && !Audio462256.this.audioService.getPlaylist().isSameAs(Audio462256.this.playlist))) {
                    sameAs = false;
                }
                // The stored modes are read before the list changes, so the new list keeps the
                // user's choices.
                final Playlist.RepeatMode repeatMode = Audio462256.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio462256.this.getShuffleMode();
                final Playlist newPlaylist = Audio462256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio462256.this.playlist = newPlaylist;
                    Audio462256.this.playlist.repeatMode = repeatMode;
                    Audio462256.this.playlist.shuffleMode = shuffleMode;
                    Audio462256.this.syncServicePlaylist(Audio462256.this.playlist);
                    Audio462256.this.showPlaylist();
                    Audio462256.this.syncCache();
                    Audio462256.this.updateShuffleButton(Audio462256.this.getShuffleMode());
                    Audio462256.this.updateRepeatButton(Audio462256.this.getRepeatMode());
                    Audio462256.this.savePlaylist();
                    // When the service was on the old list, it receives the new one.
                    if (sameAs) {
                        Audio462256.this.audioService.setPlaylist(Audio462256.this.playlist);
                        Audio462256.this.audioService.playerType = 0;
                    }
                    Audio462256.this.refreshPlaybackUi();
                    // A paused service on the new list restarts the blinking time.
                    if (Audio462256.this.audioService != null && Audio462256.this.isServicePlayingPlaylist() && Audio462256.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio462256.this.blinkController != null) {
                            Audio462256.this.blinkController.start();
                        }
                    }
                }
            }
            else if ("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding.
                Audio462256.this.expandPlaylist();
            }
            else if ("com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAs = true;
                if (Audio462256.this.audioService == null || (Audio462256.this.audioService.getPlaylist() != null && !Audio462256.this.audioService.getPlaylist().isSameAs(Audio462256.this.playlist))) {
                    sameAs = false;
                }
                final Playlist.RepeatMode repeatMode = Audio462256.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio462256.this.getShuffleMode();
                final Playlist newPlaylist = Audio462256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio462256.this.playlist = newPlaylist;
                    Audio462256.this.playlist.repeatMode = repeatMode;
                    Audio462256.this.playlist.shuffleMode = shuffleMode;
                    Audio462256.this.syncServicePlaylist(Audio462256.this.playlist);
                    Audio462256.this.showPlaylist();
                    Audio462256.this.syncCache();
                    Audio462256.this.updateShuffleButton(Audio462256.this.getShuffleMode());
                    Audio462256.this.updateRepeatButton(Audio462256.this.getRepeatMode());
                    if (sameAs) {
                        Audio462256.this.audioService.setPlaylist(Audio462256.this.playlist);
                        Audio462256.this.audioService.playerType = 0;
                    }
                }
                // The progress is hidden even when no list arrived.
                Audio462256.this.hideRefreshAction();
            }
            else if (!"com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cysatro.laguNatal.Audio462256.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
                // constant.
                final String statusName = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio462256.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies AudioService broadcasts to the controls, and ignores all of them while the service
     * is not on this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio462256.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");
                intent.getIntExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button at once, stops the blink
                    // and resets the bar and time to zero.
                    case Preparing: {
                        if (Audio462256.this.audioService != null) {
                            Audio462256.this.setTrackTitle(Audio462256.this.audioService.getCurrentTitle());
                        }
                        Audio462256.this.updatePlayPauseButtons(true);
                        Audio462256.this.stopBlink();
                        if (Audio462256.this.seekBar != null) {
                            Audio462256.this.seekBar.setProgress(0);
                        }
                        Audio462256.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and buttons and blanks a real title; a no_track title
                    // is kept.
                    case Stopped: {
                        if (Audio462256.this.seekBar == null) {
                            Audio462256.this.seekBar = (SeekBar)Audio462256.this.findViewById(R.id.seekbar);
                        }
                        if (Audio462256.this.seekBar != null) {
                            Audio462256.this.seekBar.setProgress(0);
                        }
                        Audio462256.this.setCurrentTimeText("0:00");
                        Audio462256.this.updatePlayPauseButtons(false);
                        Audio462256.this.stopBlink();
                        if (Audio462256.this.statusText != null && !Audio462256.this.statusText.equals(Audio462256.this.getString(R.string.no_track))) {
                            Audio462256.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws from the service, which also schedules progress ticks.
                    case Playing: {
                        Audio462256.this.refreshPlaybackUi();
                        Audio462256.this.updatePlayPauseButtons(true);
                        Audio462256.this.stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blink.
                    case Paused: {
                        Audio462256.this.updatePlayPauseButtons(false);
                        if (Audio462256.this.blinkController != null) {
                            Audio462256.this.blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn and the cache pass runs after every state change, so row
                // markers and menus follow the service.
                final RecyclerView.Adapter adapter = Audio462256.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio462256.this.syncCache();
            }
            else if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a cached seek bar; before a refresh has found it they are
                // dropped.
                if (Audio462256.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
                    Audio462256.this.seekBar.setProgress(position);
                    Audio462256.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; a non-empty text is blanked when the
                // service is stopped with a real title showing, in line with the Stopped case.
                String nowPlayingText = intent.getStringExtra("com.cysatro.laguNatal.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio462256.this.audioService != null && Audio462256.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio462256.this.statusText != null
                            && !Audio462256.this.statusText.equals(Audio462256.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio462256.this.getString(R.string.no_track);
                }
                Audio462256.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.cysatro.laguNatal.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cysatro.laguNatal.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                final String errorMessage = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio462256.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The row of the track shows the download at once; the pass then reconciles the rest.
            // A status change only redraws, as the pass sets statuses itself.
            final RecyclerView.Adapter adapter = Audio462256.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (!AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                Audio462256.this.syncCache();
            }
        }
    }

    /**
     * Brings the cache entries of the list in line with the files and the playback, then redraws
     * the list; a pass still running is cancelled.
     */
    private void syncCache() {
        // The old pass is only asked to cancel; it checks isCancelled between tracks and skips its
        // redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, since doInBackground reads the playlist and both
        // services through it on a background thread.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    
    /**
     * Reconciles cache entries with the files and the playback on a background thread and returns
     * whether any entry changed; onPostExecute redraws only then. The raw AsyncTask types carry no
     * parameters and a Boolean result.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio462256 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Nothing changes without a playlist or a bound cache service.
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network state is read once per pass.
                final boolean onWifi = NetworkChecker.isWifiConnected();
                final boolean canDownload = NetworkChecker.isAvailable();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays this list, its current item is matched; otherwise
                    // AudioItem.empty() is used for matching.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the pass is cancelled.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean matches = item.matches(currentItem);
                            if (this.activity.audioCacheService.containsEntry(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A downloaded entry stays downloaded only on Wi-Fi with its file
                                // present; otherwise it is unmarked. An entry in state DOWNLOADED
                                // but not flagged is flagged under the same test, or reset to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is requested again when the network is available
                                // and the track is cacheable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.requestDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this list becomes STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, untouched in any other state.
                            // These writes count as changes even for a track without a cache
                            // entry.
                            if (sameAs && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are reconciled, by the
                    // same Wi-Fi and file test.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.audioCacheService.containsEntry(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is handed to onPostExecute.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled pass does not redraw, and a missing RecyclerView is skipped.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
