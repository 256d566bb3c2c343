/*
 * Runs a soundboard screen in which a RecyclerView lists the tracks of a Playlist, and taps, menus
 * and buttons become start-service intents for a bound audio service. That service answers with
 * local broadcasts that redraw the rows and status text. The playlist is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved through
 * Audio462259_PlaylistManager, whose broadcasts swap in the new list. A bound cache service tracks
 * downloads, and a background pass reconciles its entries with files, network and playback.
 * Setting a track as a system sound first goes through write-settings and storage permission
 * steps.
 */
package com.cysatro.laguNatal;

import android.Manifest;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio462259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent extra holding a track index to play once the audio service is available; an absent
     * extra reads as -1, meaning no autoplay.
     */
    private static final String ARG_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys of the saved-instance Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so any key changed here changes both sides at once.
     */
    static final String ARG_LAST_FAILED_URL = "LastBad7Html";
    /**
     * Despite the name, this key holds the pending AudioItem parcelable, not a boolean; its
     * presence alone tells onCreate that a track-info fetch was interrupted.
     */
    static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String ARG_STATUS_TEXT = "StatusText";
    static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * SharedPreferences file that holds the repeat mode, written by setRepeatMode and read by
     * getRepeatMode.
     */
    private static final String SETTINGS = "com.cysatro.laguNatal.SoundBoardActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the playlist manager loads from and saves to; the same name goes into the load, save
     * and expand intents and into the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio462259_playlist.json";
    /**
     * Id given to every Playlist built in this class, so a list built from resources and one built
     * for the manager carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio462259/playlist_881290_495624_462259";
    /**
     * 86400000 ms is 24 hours (1000 × 60 × 60 × 24). onCreate and onRestart pass it as the maximum
     * age when loading the saved playlist; onCreate passes 0 instead while track info is showing
     * or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Permission request codes; the same values are kept in pendingRequestType and later pick the
     * RingtoneManager type (ringtone, notification, alarm) once storage permission is held.
     */
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each time
     * they are shown.
     */
    private static final int SHOW_DIALOG_TRACK_INFO = 2;
    private static final int SHOW_DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstStart = true;
    /**
     * Static, so a single checker serves every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means "not registered" and guards against registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy; clicks and
     * broadcasts can arrive before binding completes, so most handlers check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private BackgroundTask cacheCallback;
    /**
     * The cache pass currently running; syncCache cancels it before starting another, and onStop
     * cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own Playlist object
     * on binding, or by the manager's list after a load or expand, so a reference kept to an older
     * Playlist can go stale.
     */
    Playlist playlist;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean refreshAnimationPending;
    /**
     * Whether the refresh menu item is kept in the menu; set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    private final Handler mainHandler = new Handler();
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeTextView;
    private Toast toast = null;

    private int cachedPosition = -536870913;
    private int cachedDuration = -536870913;
    private String statusText;

    /**
     * serviceBound marks a live connection, while bindRequested marks a bindService call already
     * made but not yet connected; together they stop onStart from binding twice and let onStop
     * unbind in both cases.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;

    /**
     * Carry the requested sound type and track index across the explanation dialog, the system
     * permission prompt and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate both the context menu entries and their handling in onContextItemSelected; all start
     * true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Item whose track info is being fetched. A non-null value means the progress dialog's work is
     * under way; it is saved in the Bundle so a recreated activity resumes the dialog path.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask backgroundTask;
    /**
     * URL whose stream-metadata fetch last failed with error -1 or -3; isNewUrl refuses it, so
     * onPrepareDialog shows the dialog without fetching again.
     */
    volatile String lastFailedUrl;

    /**
     * Contents of the track-info dialog, kept in fields and saved in the Bundle so onPrepareDialog
     * can redraw the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private PlayerType playerType = PlayerType.STREAM;
    int appNameId = -1;

    /**
     * Display rotation at creation; onPause compares the current rotation with it to tell a screen
     * rotation from leaving the screen. Stays -1 when no display was found.
     */
    private int initialRotation = -1;
    /**
     * When true, the first track is played once the service is bound or the list is redrawn with a
     * bound service; cleared after use.
     */
    private boolean playFromStartPending;
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while true, onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingConfig;

    /**
     * Track index taken from the launch intent; consumed (set back to -1) by onServiceConnected or
     * refreshPlaylistView, whichever sees it first with a bound service.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference held by the binder returns null, audioService stays null and the
            // playlist block below is skipped, though serviceBound is still set.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // An empty service takes this activity's list. A service already holding the same list
            // keeps its own Playlist object, which this activity adopts, so both share current
            // index and state. A service holding a different non-empty list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoplay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending autoplay index wins over play-from-start, and both flags are cleared
                // so the request runs only once.
                if (autoPlayTrackIndex >= 0) {
                    playItem(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFromStartPending = false;
                }
                else if (playFromStartPending) {
                    playItem(0);
                    playFromStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // The current cache file is set before the list's own cache file is merged in, and a
            // cache pass runs immediately after, so row markers follow the service's entries as
            // soon as it connects.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio462259_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped with the connection, as it belongs to the disconnected cache service.
            cacheCallback = null;
        }
    };

    // Toggles the visibility of the elapsed time text
    private BlinkController blinkTicker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeTextView != null) {
                if (blinkVisible) {
                    timeTextView.setVisibility(View.VISIBLE);
                } else {
                    timeTextView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips visibility, so two ticks make one full blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service resets the bar and shows "0:00" instead of
                    // a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposts itself every second only while the service is playing, so the
                    // updates stop by themselves after a pause or stop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio462259.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462259_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all four receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462259_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name's string id has not been resolved yet, so it is looked up only once.
        if (appNameId == -1)
            appNameId = AppNameResolver.getAppNameResId(this);

        // Goes into the loadPlaylist call below: when track info is showing or still being
        // fetched, a maximum age of 0 is sent instead of one day.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString(ARG_LAST_FAILED_URL);
            // A saved pending item means a fetch was interrupted by recreation; counting it as
            // pending keeps the info path alive in the new instance.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            // The restored status goes straight back into the track title view.
            if (statusText != null)
                setStatusText(statusText);

            refreshAnimationPending = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(ARG_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStartPending = false;

        // While the manager is still loading or expanding, no new request is sent. A fresh start
        // only computes the expandable flags; a restored instance keeps its saved flags. The
        // spinner resumes only for an expand.
        if (Audio462259_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio462259_track_types, R.array.Audio462259_track_files);

            if (Audio462259_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // Otherwise an expandable list is loaded from the saved file, with the result arriving
            // later as a manager broadcast, and a fixed list is built here from the four resource
            // arrays in MANUAL load mode and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio462259_track_types, R.array.Audio462259_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || trackInfoPending ? 0L : PLAYLIST_MAX_AGE_MILLISECS));
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio462259_track_files,
                        R.array.Audio462259_track_titles,
                        R.array.Audio462259_track_descriptions,
                        R.array.Audio462259_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded so onPause can tell a rotation apart from leaving the screen.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio462259.this);
        // Binds only once per start. bindRequested stays true until onStop unbinds, which covers
        // the gap before onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The service is only bound here, not started; BIND_AUTO_CREATE creates it if it is
            // not running. The action and player type travel in the bind intent.
            Intent startIntent = new Intent("com.cysatro.laguNatal.soundboard.action.START", null, Audio462259.this, SoundboardService.class);
            startIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 1);
            // Bind to the service
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start in which it is not already connected, and
        // unbound in onStop.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, matching the
        // unregister-and-null steps in onStop, so start/stop cycles never register a receiver
        // twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            // Playback broadcasts from the audio service; AudioServiceReceiver drops them unless
            // the service is playing this list.
            IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.broadcast.STATE_CHANGED");
            filter.addAction("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cysatro.laguNatal.broadcast.POSITION_CHANGED");
            filter.addAction("com.cysatro.laguNatal.broadcast.TRACK_CHANGED");
            filter.addAction("com.cysatro.laguNatal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Results of load, save and expand requests sent to the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen with an expandable list acts on the manager's status:
        // EXPANDED starts another expand, SAVED loads the saved file with the one-day age limit,
        // and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio462259_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

        // Example: created at ROTATION_0 and still at ROTATION_0 on pause means the user is
        // leaving, so the stop action is sent; after a turn to ROTATION_90 they differ and
        // playback continues. If no display was found at creation, initialRotation stays -1, never
        // matches, and playback is not stopped here.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Stop playback unless the screen has been rotated
            if (display != null) {
                int requestRotation = display.getRotation();
                if (initialRotation == requestRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // Saves the first fully visible row so refreshPlaylistView can scroll back to it.
        saveListPosition();

        // Reset so that a later leave or destroy of this instance stops playback unless another
        // retain call sets it again.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Called when the user leaves through Home or a switch to another app; playback is stopped
     * unless a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingConfig) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed to the manager to save, unless a save or expand is already
        // running there.
        if (playlistExpandable && !Audio462259_PlaylistManager.isSavingOrExpanding(this))
            requestPlaylistSave();

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds even when only a bind was requested, since bindService was already called; both
        // flags reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view is looked up again by setStatusText next time it is needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a later onCreateOptionsMenu does
        // not restart it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!retainingConfig) {
                // Playback keeps running across configuration changes
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // Cancels a running info fetch; onSaveInstanceState has already run by this point, so
        // clearing pendingItem does not lose the saved value.
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when present, so onCreate reads null and treats nothing as pending.
        if (pendingItem != null)
            savedInstanceState.putParcelable(ARG_GETTING_TRACK_INFO, pendingItem);

        savedInstanceState.putString(ARG_LAST_FAILED_URL, lastFailedUrl);
        savedInstanceState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the description reopens at the
        // same place after recreation.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, refreshAnimationPending);
        savedInstanceState.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(ARG_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the list from the four resource arrays and save it
     * afterwards. A Playlist carrying this id and the current modes is set as the manager's
     * current playlist before the intent is sent. The outcome arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cysatro.laguNatal.Audio462259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio462259_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio462259_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462259_track_files);
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462259_track_titles);
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462259_track_descriptions);
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462259_track_types);
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and with a bound service
     * applies any pending autoplay or play-from-start request.
     */
    private void refreshPlaylistView() {
        // Nothing can be drawn before onCreate has found the list view.
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio462259);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the row saved by saveListPosition, defaulting to the top (0).
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay and play-from-start are applied only when the service is already bound;
        // otherwise onServiceConnected applies them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                // The requested track is started only if the service is stopped, or is paused on
                // a different list. Otherwise current playback is left running, but the request is
                // still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playItem(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (playFromStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playItem(0);
                }
            }
            else {
                // With nothing pending, returns before clearing playFromStartPending.
                return;
            }
            playFromStartPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playItem(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playItem(int position) {
        // The list's current index is set even when the service is not bound, so the highlighted
        // row and later play actions use it.
        if (playlist != null) {
            // Change track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter. A missing adapter or item, or an unbound
        // service, ends the call here after the index change.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item == null || audioService == null)
            return;

        // The service receives this list with autoplay off, then is started with the play action
        // and track index; starting it, not only binding, keeps it running after unbinding.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoplay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio462259.this, audioService.getClass());
        playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Forces setStatusText to look the title view up again.
        trackTitleView = null;

        // Not yet bound: binds using the same play intent so audioService is filled when the
        // connection arrives.
        if (!serviceBound) {
            bindRequested = true;
            // Bind to the service
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the repeat mode to service, list and preferences, then shows formatNotice as a toast
     * when it is non-empty. A single Toast is reused, so quick taps replace its text instead of
     * stacking new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String formatNotice) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        // persist state
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name; getRepeatMode parses it back with valueOf.
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (formatNotice != null && formatNotice.length() > 0) {
            if (formatNotice != null && formatNotice.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(formatNotice);
                    toast.show();
                }
            }
        }
    }

    /**
     * Reads the stored mode name with OFF as default. valueOf throws IllegalArgumentException for
     * a name that is not a RepeatMode constant, so the stored value must match one.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        // restore state
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        if (settings != null)
            repeat = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row. NO_POSITION (no row fully visible) is saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example while a row taller
            // than the screen fills it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With showShareAction set, the share item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable list. Holding the reference lets
        // startRefreshAnimation expand its action view, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored repeat mode; OFF, and any mode not listed
        // in the switch, checks repeat_mode_off.
        MenuItem menuItemRepeat = menu.findItem(R.id.repeat_mode);
        if (menuItemRepeat != null) {
            SubMenu repeatMenu = menuItemRepeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:         id = R.id.repeat_mode_single;       break;
                    case ALL_TRACKS:        id = R.id.repeat_mode_all;          break;
                    default:                                                    break;
                }
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                result = true;

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String text = "";

                // The share text uses the service's track name unless it is empty or the no-track
                // placeholder, then appends the URL if the item shows one. Without a track in the
                // service, the list's current item is used, and the app name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getCurrentTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String appName = AppNameResolver.getAppName(Audio462259.this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
            }
            break;
            // Repeat choices apply only once a playlist exists; otherwise result stays false and
            // the super class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off: {
            }
            break;
            case R.id.shuffle_mode_on: {
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }

        // Items not handled here, or handled without effect, fall through to the super class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one; used to route prev/next
     * and to filter playback broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on a device that isPhoneCapable reports as able to take
            // calls.
            if (showRingtoneOption && isPhoneCapable())
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // An item id of -1 carries no track, so the super class handles it.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action; groups not listed below go to the super class.
        int type = item.getGroupId();
        switch (type) {
            case 1:         // Ringtone
                if (showRingtoneOption) {
                    // Setting a system sound needs write-settings access first, then storage
                    // permission. Without write access the settings page is offered, and
                    // onActivityResult continues the chain on return.
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
                    }
                }
                break;
            case 2:         // Notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
                    }
                }
                break;
            case 3:         // Alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
                    }
                }
                break;
            case 4: {       // Share
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            // An empty share text falls back to the listening_to text with the app
                            // name.
                            if (text.length() == 0) {
                                String appName = AppNameResolver.getAppName(Audio462259.this, appNameId);
                                text = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio462259.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio462259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }   break;
            case 6:         // Track info
                if (playlist != null) {
                    // Stores the item and shows the progress dialog; onPrepareDialog then starts
                    // the fetch for pendingItem.
                    AudioItem infoItem = playlist.getItem(track);
                    if (infoItem != null) {
                        infoItem.trackType.isLive();
                        pendingItem = infoItem;
                        showDialog(SHOW_DIALOG_PROGRESS);
                    }
                }
                break;
            case 15: {
                playItem(track);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 14: {
                playItem(track);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 13:         // Cancel download
                // Downloads are cancelled by URL, so every list row sharing that URL is affected.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(track);
                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.url);
                }
                break;
            case 11:         // Download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    // Only cacheable, non-live items are downloaded.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                        // Request code for the play PendingIntent; the load PendingIntent gets
                        // another from IdGenerator.next(). PendingIntents that differ in request
                        // code are kept apart by the system.
                        int requestCode = IdGenerator.next();

                        Playlist thisPlaylist = this.playlist;
                        String trackTitle = downloadItem.title;
                        {
                            // Built from the bound service's play action and class, this intent
                            // plays the track after the download. It carries the track index,
                            // player type 1, list id, manager prefix, title, and a PendingIntent
                            // that reloads the saved playlist file.
                            Intent autoplayIntent = new Intent(audioService.getPlayAction(), null, Audio462259.this, audioService.getClass());
                            autoplayIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", track);
                            autoplayIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 1);
                            if (thisPlaylist != null)
                                autoplayIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_ID", thisPlaylist.id);
                            autoplayIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio462259_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                autoplayIntent.putExtra("com.cysatro.laguNatal.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio462259_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playIntent = null;
                            if ((playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0)) != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise an intent with the same URL and autoplay PendingIntent
                                // starts the cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            downloadItem.url, false, true, playIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", downloadItem.url);
                                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio462259.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: {       // Download
                // Plain download without playback: a direct request when the cache service is
                // bound, else a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(downloadItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }   break;
            case 19:         // Delete from cache
                // Deletes the cached copy by URL, directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(track);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(deleteItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", deleteItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 16: {       // Pause
                // Pause, stop and restart act only when the service is playing this list and the
                // chosen track is its current one.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (sameTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoplay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio462259.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }   break;
            case 17: {       // Stop
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (sameTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoplay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }   break;
            // For the playing track, restart seeks to 0 and zeroes its stored progress; for any
            // other track, with the cache service bound, only the stored progress is zeroed. Any
            // change redraws every row.
            case 18: {      // Restart
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (sameTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(track), 0);
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(track), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }   break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that reaches here reports the item as handled, even when nothing was done,
        // for example share with showShareOption off.
        return true;
    }

    /**
     * Remembers the request, then runs it at once when storage permission is held, explains first
     * when the system says a rationale should be shown, or asks directly. A grant arrives in
     * onRequestPermissionsResult, which uses the remembered track index. Declining or cancelling
     * the explanation resets both fields to -1.
     */
    private void ensureStoragePermission(int requestType, int track) {
        pendingRequestType = requestType;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The remembered request type doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell the
                                        // three sound types apart.
                                        ActivityCompat.requestPermissions(Audio462259.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run, so a later permission result finds nothing pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * touching outside goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code selects the sound type. grantResults can be empty when the request is
     * interrupted, so its length is checked first. Both pending fields are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings page for this package, and onActivityResult continues
     * from there; cancel or back clears the pending request.
     */
    private void requestWriteSettings(int requestType, int track) {
        pendingRequestType = requestType;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cysatro.laguNatal"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 (API 23) no runtime check is needed, so true; from 6.0 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread swaps the progress dialog
     * for the info dialog filled from the stream data, starting its scroll at the top. Posting to
     * mainHandler lets a background callback call this.
     */
    private void showTrackInfo(final AudioItem pending, final StreamInfo info) {
        backgroundTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio462259.this.removeDialog(SHOW_DIALOG_PROGRESS);
                    fillStreamTrackInfo(pending, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio462259.this.showDialog(SHOW_DIALOG_TRACK_INFO);

                    isNewUrl(pending.url);
                }
            });
        }
    }

    /**
     * With stream data, the title gets the current song after a blank line, and the shoutcast
     * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * For example, title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
     * Without data only the title is set; artist, album and year are always cleared.
     */
    private void fillStreamTrackInfo(AudioItem pending, StreamInfo info) {
        // The instance from StreamInfo.empty() is compared by reference, and it counts as no data,
        // like null.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = pending.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = pending.title;
            // A serverStatus of 0 reads as offline, any other value as online.
            trackInfoShoutcast =
                    getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = pending.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = pending.description;
    }

    /**
     * False for a null URL or the URL that failed last. For example, with lastFailedUrl "u",
     * isNewUrl("u") is false and no network request is made.
     */
    private boolean isNewUrl(String url) {
        return !(url == null || url.equals(lastFailedUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Indeterminate progress shown while track info is fetched. Cancelling it cancels the
            // task and removes the dialog, so the next fetch creates a fresh one.
            case SHOW_DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            pendingItem = null;
                            Audio462259.this.removeDialog(SHOW_DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
            // The info view is inflated once per dialog creation and kept in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads for scroll. OK or cancel clears
            // showingTrackInfo, so a closed dialog is not restored.
            case SHOW_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider line and text only when its field is non-empty; otherwise all three are
                // GONE, so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == SHOW_DIALOG_PROGRESS) {
            // Captured as a final local for the callbacks below, which can run after pendingItem
            // has changed.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                // Live streams fetch server metadata unless the URL is the last failed one; in
                // that case the dialog opens at once with empty stream data.
                if (pending.trackType.isLive()) {
                    if (isNewUrl(pending.url)) {
                        pendingItem = pending;
                        StreamMetadataTask.DownloadCallback callback =
                                new StreamMetadataTask.DownloadCallback() {
                                    @Override
                                    public void onDownloadFinished(StreamInfo info) {
                                        showTrackInfo(pending, info);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // Only error codes -1 and -3 record the URL as failed, so
                                        // the next request for it skips the network.
                                        if (errorCode == -3 || errorCode == -1) {
                                            lastFailedUrl = url;
                                        }
                                    }
                                };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        backgroundTask = metadataTask;
                        metadataTask.execute(new String[]{pending.url});
                    } else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    pendingItem = pending;
                    // File and asset tracks read their tags through this callback, which closes
                    // the progress dialog and shows title, artist, album and year, with empty
                    // strings when info is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio462259.this.removeDialog(SHOW_DIALOG_PROGRESS);
                            pendingItem = null;

                            trackInfoTitle = pending.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            backgroundTask = null;
                            showDialog(SHOW_DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset paths get the playlist folder in front when one is set; for example,
                    // folder "sounds" and url "a.mp3" open "sounds/a.mp3".
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        backgroundTask = assetTask;
                        try {
                            String path = pending.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            backgroundTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio462259.this.removeDialog(SHOW_DIALOG_PROGRESS);
                                        pendingItem = null;
                                        backgroundTask = null;

                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio462259.this.showDialog(SHOW_DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        backgroundTask = fileTask;
                        fileTask.execute(new String[]{pending.url});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and an error toast is
                // shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio462259.this.removeDialog(SHOW_DIALOG_PROGRESS);
                            Toast.makeText(Audio462259.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE, as on a device without a telephony radio, means not capable; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index, and refuses live streams; a
     * ringtone also needs a phone. The work goes to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {

                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * For example, title "Song" with album "Album" and artist "Band" gives "Song (Album, Band)". A
     * URL follows when the item shows one. Without a title the URL alone is used. A non-empty
     * result is wrapped in the listening_to text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Bracket examples: year "1999" alone gives "Song (1999)"; artist "Band" with year
                // "1999" gives "Song (Band, 1999)". With none of the three, the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // A space separates the URL from the title text.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }
                text = title;
            } else {
                // Without a title, the URL alone is used, with no bracket part; with neither, the
                // result stays empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    text = audioItem.url;
            }
        }
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio462259.this, audioService.getClass());
                        // Plays the list's current index, or index 0 when there is no playlist.
                        playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 1);
                        startService(playIntent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio462259.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio462259.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Prev and next go to the service when it plays this list; otherwise they only
                    // move the list's own current index and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio462259.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio462259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio462259.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio462259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                }   break;
                case R.id.indicator_repeat: {
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // saving the new mode and toasting its description.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            return;
                        }
                        default:
                            break;
                    }
                }   break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as the busy sign; before the menu exists it only sets
     * the flag that onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimationPending = false;
    }

    /**
     * maxAge goes to the manager; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.cysatro.laguNatal.Audio462259.PlaylistManager.action.LOAD", null, Audio462259.this, Audio462259_PlaylistManager.class);
        loadIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list travels as the manager's current playlist, set before the intent is sent so it is
     * in place when the save runs.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.cysatro.laguNatal.Audio462259.PlaylistManager.action.SAVE", null, Audio462259.this, Audio462259_PlaylistManager.class);
        saveIntent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio462259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text so it can be saved, and looks the title view up lazily, since onStop and
     * playItem clear the reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (timeTextView == null)
            timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setText(text);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache
     * path the service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        // A color of -1 is ignored and toolbarColor keeps its previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this list, so playback of
            // another list does not change these rows.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");
                intent.getIntExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, because more than one row's indicator may
                // change, and runs the cache pass, so row markers and menus follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                syncCache();
            } else if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and the elapsed-time text together.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing for now.
            } else if ("com.cysatro.laguNatal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cysatro.laguNatal.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the status text.
                String errorMessage = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The row of the sound shows the download at once; the pass then reconciles the rest.
            // A status change only redraws, as the pass sets statuses itself.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (!AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()))
                syncCache();
        }
    }

    /**
     * Brings the cache entries of the list in line with the files and the playback, then redraws
     * the list; a pass still running is cancelled.
     */
    private void syncCache() {
        if (cacheUpdateTask != null)
            cacheUpdateTask.cancel(true);
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service holds no list or one
                // that isSameAs the old list.
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored repeat and shuffle modes are put back on the new list, so the loaded
                // file does not override them.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio462259_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service's current track and state are carried over first, so the redraw
                    // and the cache pass see the right current row.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();

                    // A loaded list is handed back to the manager for saving at once.
                    requestPlaylistSave();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, a full expand is started instead.
                expandPlaylist();
            } else if ("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio462259_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops once the expand result has been applied, whether or not a new
                // list arrived.
                stopRefreshAnimation();
            } else if ("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cysatro.laguNatal.Audio462259.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus constant. Only an
                    // expand error stops the spinner; save and load errors return without any
                    // change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and position over to a newly loaded playlist
    private void syncServicePlaylist(Playlist from) {
        if (audioService == null || from == null)
            return;

        Playlist to = audioService.getPlaylist();
        if (to != null) {
            Playlist.syncState();
            // When the service's list is not equal to this one but is the same list, the playing
            // track is located in the new list. The service's index is kept if that row still
            // holds the playing item, else the item is searched for, then its URL. For example, if
            // the service is at index 2 and row 2 is still the playing item, index 2 is set in the
            // new list.
            if (!to.isEqualTo(playlist)) {
                if (!to.isSameAs(from))
                    return;

                int index = to.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(to.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = from.indexOf(currentItem);
                        if (index == -1) {
                            index = from.indexOfUrl(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (from.isValidIndex(index)) {
                    from.setCurrentIndex(index);
                }
            }
            // The playback state is copied whenever the service holds a playlist, even if the
            // current track could not be located in the new list.
            from.playbackState = audioService.getState();
        }
        // Unless the list identities differ, the service then takes the new list with player type
        // 1.
        audioService.setPlaylist(from);
        audioService.playerType = 1;
    }

    /**
     * Runs the cache pass off the main thread and redraws the list on the main thread only when an
     * entry changed and the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio462259 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per pass.
                boolean wifi = NetworkChecker.isWifiConnected();
                boolean online = NetworkChecker.isAvailable();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so a newer syncCache stops this pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentTrack = item.matches(currentItem);
                        if (activity.cacheService.containsEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A downloaded entry stays marked only on Wi-Fi with its file present;
                            // otherwise it is unmarked. An entry in state DOWNLOADED but not
                            // marked is marked when Wi-Fi and file agree, else reset to NONE. For
                            // example, off Wi-Fi every downloaded entry is unmarked.
                            if (cacheItem.downloaded) {
                                if (!(wifi && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued, cacheable, non-live entries are requested again while
                            // online; a PLAYING or STREAMING marker on any row that is not the
                            // current track of this list becomes STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLive()) {
                                    activity.cacheService.requestDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current row gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its marker as it is.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the download markers are reconciled, by
                    // the same Wi-Fi and file rules.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (activity.cacheService.containsEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (!(wifi && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // Boxed for onPostExecute, which unboxes it to decide on a redraw.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
