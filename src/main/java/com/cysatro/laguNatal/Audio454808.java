/*
 * Shows one audio playlist with a control bar, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is built in place from resource
 * arrays, or, when it can be expanded, loaded or expanded by Audio454808_PlaylistManager; the
 * manager hands the result back through its shared static playlist and a local broadcast. The
 * activity then hands that playlist to the service and keeps the seek bar, buttons, title and list
 * rows in step with the service's broadcasts. Binding and receiver registration happen in onStart
 * and are undone in onStop, so every service reference and receiver is only live between those two
 * calls. Track info runs through dialog 3, which starts a loader, and then dialog 2, which shows
 * the result; ringtone actions pass through the settings and storage permission checks first.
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
import android.content.res.Resources;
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

public class Audio454808 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean flagEnabled = true;
  /**
   * Shared by all instances; isParentReachable passes it this activity and the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText", and several places compare it with the no_track string to decide whether a real
   * title is showing.
   */
  private String statusText;
  /**
   * Set only by onToolbarSwatchReady and used there as the control bar background.
   */
  private int toolbarSwatchColor;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * The four receivers double as registration flags: onStart creates and registers one only while
   * its field is null, and onStop unregisters it and sets the field back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private Playlist playlist;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private BackgroundTask progressHelper;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playbackType = PlayerType.STREAM;

  /**
   * Root of the dialog 2 layout, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * True from showTrackInfo until the dialog 2 OK button or cancel; saved and restored so a
   * recreated activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the track info text, saved only while dialog 2 is showing and reapplied by
   * onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * The track info strings below fill dialog 2. showTrackInfo sets them and onCreate restores
   * them. A null or empty value hides that section with its heading and divider.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog 3 is fetching. It is cleared when info arrives, when the fetch is
   * cancelled, or when the asset cannot be opened. It is saved as "GettingTrackInfo" so a
   * recreated activity resumes the fetch.
   */
  AudioItem pendingItem;
  /**
   * Compared by isNewUrl: stream metadata for a live item is fetched only while its URL differs
   * from this value; volatile because it may be read off the main thread.
   */
  volatile String lastFailedUrl;

  /**
   * The running info loader task, cancelled in onDestroy and when the user cancels dialog 3.
   */
  TrackInfoTask infoLoader;

  /**
   * Chooses how the playlist is obtained: true sends it through the playlist manager (load,
   * expand, save on stop, reload on restart); false builds it directly from the resource arrays in
   * onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are ready;
   * onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
   */
  private boolean playFirstPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * refreshItem is null until the options menu exists or when the refresh item was removed.
   * refreshPending records an animation request made before the item existed, and
   * needRefreshAction decides whether the menu keeps the item.
   */
  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean needRefreshAction;

  /**
   * Pending ringtone request kept across the permission dialogs: the type (1 ringtone, 2
   * notification, 3 alarm, also used as the permission request code) and the row position; -1
   * means none is pending.
   */
  private int permissionRequestType = -1;
  private int permissionRequestIndex = -1;

  /**
   * A single toast is reused so that quick successive messages replace each other instead of
   * queueing.
   */
  private Toast toast = null;

  /**
   * Defaults until applyThemeColors replaces them: primary tints the main controls and the active
   * mode indicators, and secondary tints inactive indicators.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;

  /**
   * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
   * called and is cleared only in onStop. Together they keep onStart from binding twice and let
   * onStop unbind a bind that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean audioCacheServiceBound;

  /**
   * These flags decide which context menu entries are added and acted on, and whether share is an
   * action button; all start true and nothing in this class changes them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Toggled on each blink tick; the tick shows the current time when it is true and hides it when
   * it is false.
   */
  private boolean blinkOn = false;
  /**
   * Posts dialog work to the thread that created the activity, so loader callbacks can call
   * showTrackInfo from another thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;
  /**
   * Track index taken from the "AutoPlayTrack" extra, or -1 for none; it is played once when the
   * service and the playlist are both ready and is then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Resource id of the app name, resolved once in onCreate and used as the share text fallback.
   */
  int appNameId = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds a reference to the service whose get() result can be null, which is why
      // the code below checks audioService before each use.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      cancelProgressUpdates();

      // A service already paused on this playlist starts the current-time blink, so returning to
      // the screen shows the paused state at once.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      // Hand-off needs both sides: when the service already holds a non-empty playlist that
      // isSameAs this one, the activity adopts the service's copy together with its current track
      // and state; when it holds none or an empty one, the service is given this activity's
      // playlist.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service already holds the same playlist: use its copy
          if (playlist.isSameAs(servicePlaylist)) {
            // From here the activity and the service share one Playlist object, so index, shuffle
            // and repeat changes made on either side are seen by the other.
            playlist = servicePlaylist;
            // Player type 0 is set every time the playlist is handed to the service, matching the
            // PLAYER_TYPE extra 0 in the start intents.
            audioService.playerType = 0;
            // refreshCacheState always returns false, so setAutoplay receives false here.
            audioService.setAutoplay(refreshCacheState());
            refreshCacheState();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Нет списка треков в сервисе. Заменяем своим
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoplay(refreshCacheState());
        }
        refreshCacheState();

        // An explicit autoplay index from the intent wins over playFirstPending; both are cleared
        // so that a later rebind does not replay. Example: AutoPlayTrack=3 calls playTrack(3) and
        // then leaves autoPlayTrack at -1.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }

      // The indicators follow the saved preferences, not the service, so they are correct even
      // when no playlist was handed over.
      Playlist.ShuffleMode mode = loadShuffleMode();
      updateShuffleIndicator(mode);

      Playlist.RepeatMode repeatMode = loadRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService still points at the lost service until onDestroy
      // sets it to null.
      serviceBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache file is chosen before the activity's own cache file is merged in, and a cache
      // pass then runs so the rows show the merged entries.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      audioCacheServiceBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio454808_cache.dat");
      refreshCacheState();
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The reference to the service is kept; audioCacheServiceBound false only makes onStart bind
      // again and stops onStop from unbinding.
      audioCacheServiceBound = false;
      progressHelper = null;
      refreshCacheState();
    }

  };

  /**
   * Each tick flips the current-time label between visible and hidden, and BlinkController decides
   * when the ticks run; stopBlinking stops it and forces the label visible again.
   */
  private BlinkController blinkHelper = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Self-rescheduling seek bar update: each run reads the position and posts itself again after
   * 1000 ms only while the service is playing. It stops when playback stops, when the service is
   * gone, or once onStop has set seekBar to null.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;

      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        } else {
          // Если позиция вернулась -1, значит плеер сброшен в начальное
          // состояние.
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          // Posting through the seek bar ties the callback to that view, and refreshPlaybackUi
          // posts the same runnable to start the cycle.
          seekBar.postDelayed(progressRunnable, 1000);
        }
        return;
      }

      cancelProgressUpdates();
    }
  };

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The allowed parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio454808_activity_title);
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
  protected void setContentView() {
    // The layout must contain the music_controls stub and the recycler, seekbar and
    // contentAdLayout views that onCreate and the UI helpers look up.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio454808_activity_title);

    // Inflates the control bar in place of the stub. With View.NO_ID, the inflated root keeps
    // its own id from the layout; onToolbarSwatchReady later looks it up as R.id.music_controls.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    // When the stub was already inflated or is absent from the layout, findViewById returns null
    // or a non-stub view and this block is skipped.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility;
    // the other controls only need a click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The recycler is used without a null check here and in playTrack and several receivers, so
    // the layout must provide R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppNameResolver.getAppNameResId(this);
    }

    // True when dialog 2 was open or a track info fetch was pending; either case loads the
    // playlist with no age limit below, so it is reread from storage rather than skipped as fresh.
    boolean restoreShowingTrackInfo = false;
    if (savedInstanceState != null) {
      restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoreShowingTrackInfo;
      // "LastBad7Html" is the key for lastFailedUrl. It must match onSaveInstanceState.
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        restoreShowingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the status text re-shows the last track title before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The second extra is read but its value is not used.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;

    // While the manager is already loading or expanding, the activity does not start another
    // request; the result arrives later through PlaylistManagerReceiver.
    if (!Audio454808_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio454808_track_types, R.array.Audio454808_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) normally, and 0 when track
        // info is being restored.
        loadPlaylist(!this.showingTrackInfo && !restoreShowingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
      } else {
        // Non-expandable playlists are built directly from the four resource arrays with the saved
        // shuffle and repeat modes, and are shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must be the same as the one in expandPlaylist, so a playlist built here and
        // one built after expanding get the same id.
        builder.id = "Audio454808/playlist_881290_495624_454808";
        Playlist.PlaylistBuilder trackBuilder =
          builder.addTracks(this, R.array.Audio454808_track_files, R.array.Audio454808_track_titles,
            R.array.Audio454808_track_descriptions, R.array.Audio454808_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = loadShuffleMode();
        trackBuilder.repeatMode = loadRepeatMode();
        // The owner id is this class's name, e.g. "com.cysatro.laguNatal.Audio454808".
        trackBuilder.activityClassName = getClass().getName();
        this.playlist = trackBuilder.build();

        refreshPlaylistAdapter();
      }
    } else {
      // With saved state the flags were already restored above; only a fresh start recomputes
      // them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio454808_track_types, R.array.Audio454808_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already running shows the refresh animation; when the menu is not built yet,
      // startRefreshAnimation only records the request.
      if (Audio454808_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);

    // The rotation is read once here and stored in displayRotation.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      displayRotation = d.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Tints the control bar. A swatchColor of -1 takes the primary color from the toolbar theme
   * (when that theme is missing, the current primary stays); any other value is used as given. A
   * color whose int value is -1, opaque white, therefore cannot be passed explicitly. The
   * secondary color is derived from the primary one and goes to the shuffle and repeat indicators,
   * which updateShuffleIndicator and updateRepeatIndicator later switch between primary (on) and
   * secondary (off).
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Resources.Theme theme = ThemeUtils.resolveTheme(this, toolbarTheme);
        primaryColor = ThemeUtils.getPrimaryColor(theme);
      }
    } else {
      primaryColor = swatchColor;
    }

    // Secondary starts equal to primary, so it stays equal when no toolbar theme is found.
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Resources.Theme theme = ThemeUtils.resolveTheme(this, toolbarTheme);
      secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * Called with the toolbar's palette colors: the swatch becomes the control bar background
   * (skipped for -1), and the text color becomes the primary tint through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;

      final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(swatchTextColor);
  }

  private static String getEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binding happens here and unbinding in onStop, so the service references are only refreshed
   * between these calls. The START action carries player type 0, and the receivers registered
   * below only hear local broadcasts.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent =
        new Intent("com.cysatro.laguNatal.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start; its connection loads the cache files and runs a
    // cache pass.
    if (!audioCacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.broadcast.STATE_CHANGED");
      filter.addAction("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cysatro.laguNatal.broadcast.POSITION_CHANGED");
      filter.addAction("com.cysatro.laguNatal.broadcast.TRACK_CHANGED");
      filter.addAction("com.cysatro.laguNatal.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
      cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
      cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
      cacheFilter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Shows the state as far as it is known before the new connection arrives: the disabled
    // controls when there is no service, otherwise the current track.
    refreshPlaybackUi();
  }

  /**
   * An expandable playlist is refreshed when the user comes back: EXPANDED status expands again,
   * while SAVED reloads the file if it is under a day old; other statuses leave the playlist
   * unchanged.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio454808_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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

    // The list scroll position and the current track are written to the activity's preferences on
    // each pause, so refreshPlaylistAdapter can restore the scroll.
    savePlaybackState();

    retainingInstance = false;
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

    // An expandable playlist is saved on each stop unless the manager is already saving or
    // expanding, which would overwrite or race with it.
    if (playlistExpandable && !Audio454808_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The cache pass reads activity fields from a background thread, so it is cancelled before the
    // services are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending, or one whose service was lost, is unbound as well.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);

      serviceBound = false;
      serviceBinding = false;
    }
    if (audioCacheServiceBound) {
      unbindService(audioCacheServiceConnection);
      audioCacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing these views makes progressRunnable stop and makes refreshPlaybackUi and
    // setTrackTitle look the views up again on the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // The loader is cancelled here and not in onStop, so a fetch can finish while the activity is
    // only stopped.
    if (infoLoader != null) {
      infoLoader.cancel(true);
      infoLoader = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Empty override; the superclass implementation is not called.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Keys here must match the ones read in onCreate; the scroll offset is stored only while dialog
   * 2 is open and its scroll view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoContainer = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoContainer != null) {
        trackInfoScrollY = trackInfoContainer.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Starts an expansion: an empty playlist with the shared id and the saved modes is placed in the
   * manager's shared slot, and the manager fills it from the four resource arrays and saves it to
   * Audio454808_playlist.json. It reports PLAYLIST_EXPANDED, which stops the animation started
   * here, or ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.cysatro.laguNatal.Audio454808.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio454808_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio454808/playlist_881290_495624_454808";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio454808_PlaylistManager.setSharedPlaylist(builder.build());

    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454808_track_files);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454808_track_titles);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454808_track_descriptions);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454808_track_types);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454808_playlist.json");
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);

    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards swaps the playlist into the existing one, then
   * restores the saved scroll index. It then starts a pending autoplay only when the service is
   * stopped or is paused on another playlist, so a track the user is already listening to is not
   * interrupted.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio454808));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // getPreferences(Context.MODE_PRIVATE) is this activity's own file ("listIndex", "playerState",
    // "currentTrack"). It is separate from getPrefs.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The saved index defaults to 0; a value past the end of the list is left to the layout
      // manager's scrollToPosition.
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Without the service or the playlist the pending autoplay stays set for onServiceConnected to
    // handle.
    if (playlist != null && audioService != null) {
      boolean restart = false;

      if (autoPlayTrack >= 0) {
        // Restart the requested track only if the service is idle or paused on another playlist
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: the condition is isStopped() || (isPaused() && !same).
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          // Example: the service is paused on a different playlist, so restart is true and the
          // requested track starts; paused on this same playlist, the pause is kept.
          restart = true;
        }

        if (restart) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (playFirstPending) {
        boolean same = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          restart = true;
        }

        if (restart) {
          playTrack(0);
        }
      } else {
        // Nothing is pending, so playFirstPending does not need clearing.
        return;
      }

      playFirstPending = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects the row in the playlist, then asks the service to play it by index. Without the
   * service or without an adapter item, only the playlist's current index changes. If the service
   * is not bound, it is bound again with the same intent; otherwise the controls are refreshed at
   * once.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    item = adapter != null ? adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoplay(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
      startService(serviceIntent);

      // Dropping the cached title view makes refreshPlaybackUi replace the title with the new
      // track's title.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE", and is separate
   * from the activity's own getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.cysatro.laguNatal.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the playlist, the indicator and the preferences in that
   * order; commit writes synchronously, so loadRepeatMode sees the new value at once. A null or
   * empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist. Turning shuffle on
   * reshuffles the local list and redraws its rows. The service copy is reshuffled only when there
   * is no local playlist or its order differs from the local one, so the service does not end up
   * in yet another order.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        // The rows show the new order, so a tap plays the track its row names.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    if (audioService != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = mode;

        if (mode == Playlist.ShuffleMode.SHUFFLE) {
          if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Reads the saved repeat mode and defaults to OFF when none was saved. valueOf throws
   * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
   * service and OFF fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same scheme for the shuffle mode, defaulting to SEQUENTIAL; a stored name that is not a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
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
   * Writes the first fully visible row as "listIndex", plus the playlist's state name and current
   * index, to the activity's own preferences; nothing is written when the list was never set up.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (no item fully visible, e.g. an empty list) is stored as 0.
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The share item is forced to an always-shown action with the share icon, or removed. The
   * refresh item is kept only when the playlist can be expanded, and an animation requested
   * earlier is started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entry that matches the saved mode: SEQUENTIAL maps to shuffle_mode_off
    // and any other mode to shuffle_mode_on.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the options menu: the repeat entries require a playlist, the shuffle entries leave
   * handled false so the superclass also sees them, and refresh saves the playback state before
   * starting an expansion.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;

      case R.id.share:
        // Share text comes from the service's track when it has one: listening_to(title) unless
        // the title is empty or the no_track string, then a space and the item's URL. Otherwise it
        // comes from describeTrack of the local current item; when both give nothing,
        // listening_to(app name) is shared.
        String playingText = "";

        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getCurrentTitle();
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            playingText = getString(R.string.listening_to, track);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (playingText.length() > 0)
              playingText += " ";
            playingText += currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          playingText = describeTrack(playlist.getCurrentItem());
        }

        if (playingText.length() == 0) {
          playingText = AppNameResolver.getAppName(this, appNameId);
          playingText = getString(R.string.listening_to, playingText);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
        startActivity(shareIntent);

        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }

        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
   * item ids carry the row position, which onContextItemSelected reads back. Invalid positions get
   * no menu entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled) {
        // The ringtone entry is offered only when the device reports telephony.
        if (hasTelephony()) {
          menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the context menu group with the item id as row position, and returns true for
   * every group it handles even when a null check means nothing was done. Groups 1–3 check the
   * write-settings permission first, and setRingtoneWithPermission then checks storage permission.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    Intent i = null;
    AudioItem item = null;
    switch (menuItem.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      case 4:
        if (shareMenuEnabled) {
          String toastMessage = null;

          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String playingText = describeTrack(selectedItem);
              if (playingText.length() == 0) {
                playingText = AppNameResolver.getAppName(this, appNameId);
                playingText = getString(R.string.listening_to, playingText);
              }

              i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, playingText);
            } else {
              toastMessage = getString(R.string.error_could_not_get_selected_item);
            }
          } else {
            toastMessage = getString(R.string.error_no_playlist);
          }

          if (i != null) {
            startActivity(i);
          } else if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case 6:
        // Информация о композиции
        if ((playlist != null)) {
          item = playlist.getItem(position);
          if (item != null) {
            // The call's result is not used.
            item.trackType.isLive();

            pendingItem = item;
            // Showing dialog 3 starts the actual fetch in onPrepareDialog, which reads
            // pendingItem.
            showDialog(3);
          }
        }
        break;

      case 11:
        // Download, then play through the audio service
        if (playlist != null) {
          item = playlist.getItem(position);
          // Only cacheable, non-live items can be downloaded.
          if (item != null && item.isCacheable() && !item.trackType.isLive()) {
            // A fresh request code per PendingIntent keeps this intent from matching, and so
            // replacing, one created for another download.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent =
              new Intent("com.cysatro.laguNatal.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX",
              Audio454808_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.cysatro.laguNatal.extra.TITLE", title);
            }
            // The play intent carries the playlist id, the manager action prefix and a load
            // PendingIntent, so the service can reload this playlist from its file when the
            // download finishes and it plays the track.
            Intent loadIntent = Audio454808_PlaylistManager.createLoadIntent(this, "Audio454808_playlist.json");
            playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise an intent starts the service
              // with the same URL and autoplay intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(item.url, false, true, autoPlayIntent);
              } else {
                Intent serviceIntent =
                  new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
                serviceIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isCacheable() && !item.trackType.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(item.url);
            } else {
              Intent serviceIntent =
                new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
              serviceIntent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
          }
        }
        break;

      case 13:
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.url);
          }
        }
        break;

      case 14:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Пауза
        if (audioService != null) {
          boolean isCurrent;

          // Pause and stop act only when the row is the current track of the playlist the service
          // is playing; other rows are ignored.
          isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent) {
            audioService.playerType = 0;
            audioService.setAutoplay(false);

            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case 17:
        // Остановка
        if (audioService != null) {
          boolean isCurrent;

          isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent) {
            audioService.playerType = 0;
            audioService.setAutoplay(false);

            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
        break;

      case 18:
        // Сброс прогресса
        if (audioService != null && playlist != null) {
          // Resetting the current track also seeks the player to 0; any other row only has its
          // stored progress set to 0, and only when the cache service is bound. Rows are redrawn
          // only when something changed.
          boolean isCurrent = false;

          isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrent) {
            audioService.playerType = 0;
            audioService.setAutoplay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(position), 0);
            }
            isCurrent = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(position), 0);
            isCurrent = true;
          }

          if (isCurrent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Удаление из локальной папки
        if (playlist != null) {
          // A bound cache service deletes the file directly; otherwise a DELETE intent starts it
          // with the item's URL.
          item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(item.url);
            } else {
              Intent serviceIntent =
                new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", item.url);
              startService(serviceIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  // Request types: 1 ringtone, 2 notification sound, 3 alarm sound
  private void setRingtoneWithPermission(int ringtoneType, int position) {
    // The request is stored before any dialog so that the permission result or the rationale can
    // complete or clear it. Without storage permission, a rationale dialog or the system request
    // runs, and the ringtone is set later in onRequestPermissionsResult; with it, the ringtone is
    // set now and the request cleared.
    permissionRequestType = ringtoneType;
    permissionRequestIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio454808.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestType = -1;
                  permissionRequestIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestType = -1;
              permissionRequestIndex = -1;
            }
          });

        return;
      }

      ActivityCompat.requestPermissions(this,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

      return;
    }

    switch (ringtoneType) {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; cancelling the
   * dialog goes to cancelListener instead.
   */
  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener buttonClickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder =
      new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener)
        .setOnCancelListener(cancelListener);
    dialogBuilder.create().show();
  }

  /**
   * Request codes 1–3 are the ringtone types used by setRingtoneWithPermission; on a grant the
   * stored row position is used. The pending request is cleared after every result, granted or
   * not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }

  /**
   * Sends the user to the system write-settings screen for this package with request code 50, and
   * onActivityResult resumes from there. The positive button keeps the pending request for that
   * resume, while the negative button and cancel clear it.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int position) {
    permissionRequestType = ringtoneType;
    permissionRequestIndex = position;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.cysatro.laguNatal"));
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:

            default:
              permissionRequestType = -1;
              permissionRequestIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestType = -1;
          permissionRequestIndex = -1;
        }
      });
  }

  /**
   * Before API 23 (M) there is no per-app write-settings grant, so writing is assumed allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * The single running cache pass, replaced by syncCache and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * False for a null or empty path and while no cache service is bound; otherwise it checks for
   * the file at the path the cache service resolves.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
      && new File(audioCacheService.getCachePath(path)).exists();
  }

  /**
   * Background pass that brings each cache entry of the playlist in line with the files on disk
   * and the service's playback; activity must be set before execute. It runs off the main thread
   * but reads and writes activity fields and cache entries, and reports whether anything changed
   * so onPostExecute can redraw once.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio454808 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dataChanged = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // Both network checks are taken once per pass, and every entry is judged against the same
        // values.
        boolean wifiConnected = NetworkChecker.isWifiConnected();
        boolean canDownload = NetworkChecker.isAvailable();
        int trackCount = 0;

        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // With another playlist playing, an empty item stands in as the active item so that no
          // row counts as the current track.
          AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentTrack = item.matches(activeItem);
              if (activity.audioCacheService.containsEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                // A downloaded entry is kept only when Wi-Fi is connected and its file exists;
                // otherwise the flag is cleared. Example: a file deleted outside the app turns the
                // flag off on the next pass.
                if (cacheItem.downloaded) {
                  if (!(wifiConnected && activity.cachedFileExists(cacheItem.path))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    dataChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiConnected && activity.cachedFileExists(cacheItem.path)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }

                CacheItem.CacheState status = cacheItem.state;

                // Queued entries start downloading only when a network is available, and never for
                // live or non-downloadable items.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLive()) {
                    activity.audioCacheService.requestDownload(item.url);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }

              // The current track gets the live player state; when the player is neither playing
              // nor paused, its status is left as is and dataChanged is not set.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                dataChanged = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags and DOWNLOADED states are reconciled;
          // playback statuses are not touched.
          trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.containsEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                if (cacheItem.downloaded) {
                  if (wifiConnected && activity.cachedFileExists(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiConnected && activity.cachedFileExists(cacheItem.path)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
      }

      return new Boolean(dataChanged);
    }

    /**
     * A cancelled pass skips the redraw, since a newer pass or onStop replaced it.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean dataChanged = ((Boolean)result).booleanValue();

      if (!isCancelled() && dataChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Called by the loader callbacks once info is ready, possibly off the main thread. The fetch
   * state is cleared at once, and the dialog work is posted to the handler: dialog 3 is removed,
   * the fields are filled, and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    infoLoader = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Without stream info only the item title is shown, and the empty stream summary hides
          // that section.
          if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String br = System.getProperty("line.separator");
            // Example: title "A" with song "B" becomes "A", two line separators, then "B"; with no
            // song title it stays "A".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + br + br + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
              getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
              br +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
              br +
              getString(R.string.metadata_peak_listeners, info.peakListeners) +
              br +
              getString(R.string.metadata_max_listeners, info.maxListeners) +
              br +
              getString(R.string.metadata_bitrate, info.bitrate);
          }

          // These sections are blanked here, so dialog 2 hides artist, album and year; only the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * False for a null URL or one equal to lastFailedUrl. Example: with lastFailedUrl null, any
   * non-null URL counts as new.
   */
  private boolean isNewUrl(String url) {
    String oldUrl = lastFailedUrl;

    return url != null && !url.equals(oldUrl);
  }

  /**
   * Dialog 2 shows track info and clears showingTrackInfo when dismissed by OK or cancel; dialog 3
   * is the indeterminate progress shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder =
          new AlertDialog.Builder(this)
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
            });
        dialog = builder.create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling stops the loader and drops the dialog so that the next showDialog(3)
              // builds a fresh one.
              if (infoLoader != null) {
                infoLoader.cancel(true);
                infoLoader = null;
                pendingItem = null;

                removeDialog(3);
              }
            }
          });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * For dialog 2, each section is filled or hidden depending on whether its field is empty, and
   * the saved scroll is applied after layout through post. For dialog 3, this is where the fetch
   * starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        if (!showingTrackInfo || trackInfoView == null)
          return;

        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            // An empty title shows the track_has_no_title string instead of a blank line.
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }

        View descHeading = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (descHeading != null)
            descHeading.setVisibility(View.GONE);
          if (descLine != null)
            descLine.setVisibility(View.GONE);
          if (descView != null)
            descView.setVisibility(View.GONE);
        } else {
          if (descHeading != null)
            descHeading.setVisibility(View.VISIBLE);
          if (descLine != null)
            descLine.setVisibility(View.VISIBLE);
          if (descView != null) {
            descView.setText(trackInfoDescription);
            descView.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // The scroll is reapplied only when a description is shown, since that text is what
            // makes the view scroll.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }

        break;

      case 3:
        // Re-showing the progress dialog with nothing pending closes it with a toast. The removal
        // is posted so it runs after showDialog has finished with the dialog.
        final AudioItem item = pendingItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Audio454808_GetTrackInfoFailedRunnable(this));
          }
          return;
        }

        if (item.trackType.isLive()) {
          // Stream metadata is fetched only when the URL differs from lastFailedUrl; otherwise
          // empty info shows the title alone.
          if (isNewUrl(item.url)) {
            pendingItem = item;

            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio454808_DownloadFinishedCallback(this, item));
            infoLoader = streamTask;
            streamTask.execute(new String[] {item.url});
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }

          return;
        }

        // Non-live items use AssetInfoTask or FileInfoTask: assets through a file descriptor,
        // anything else by URL.
        pendingItem = item;

        Audio454808_RetrieveTrackInfoCallback listener = new Audio454808_RetrieveTrackInfoCallback(this, item);

        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoLoader = assetTask;

          try {
            String url = item.url;
            // Asset paths are relative to the playlist folder when one is set. Example: folder
            // "music" and URL "a.mp3" open "music/a.mp3".
            String folderPath = playlist != null ? playlist.folder : null;
            String assetFilePath;
            if (folderPath != null && !"".equals(folderPath)) {
              assetFilePath = folderPath + "/" + url;
            } else {
              assetFilePath = url;
            }

            AssetFileDescriptor descriptor = getAssets().openFd(assetFilePath);
            assetTask.execute(new AssetFileDescriptor[] {descriptor});
          } catch (IOException ex) {
            ex.printStackTrace();

            infoLoader = null;
            pendingItem = null;

            if (handler != null) {
              handler.post(new Audio454808_ShowTrackInfoDialogRunnable(this, item));
            }
          }

          return;
        }

        FileInfoTask fileTask = new FileInfoTask(listener);
        infoLoader = fileTask;
        fileTask.execute(new String[] {item.url});

        break;
    }
  }

  /**
   * Code 50 comes back from the write-settings screen. When the grant is now present, the stored
   * request is retried, which goes on to the storage permission check; otherwise the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (permissionRequestType != -1 && permissionRequestIndex != -1) {
            setRingtoneWithPermission(permissionRequestType, permissionRequestIndex);
          }
        } else {
          permissionRequestType = -1;
          permissionRequestIndex = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE means
   * none.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Hands the item at position to SetRingtoneService as the given RingtoneManager type, and shows
   * a toast for each case it rejects. The checks run in order: mounted external storage, a
   * playlist, a valid item, not a live stream, and telephony for the ringtone type. The outcome
   * arrives later through SetRingtoneReceiver.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    String toastMessage = null;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.trackType.isLive()) {
            toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
          } else {
            Intent serviceIntent =
              new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
        } else {
          toastMessage = getString(R.string.error_could_not_get_selected_item);
        }
      } else {
        toastMessage = getString(R.string.error_no_playlist);
      }
    } else {
      toastMessage =
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
    }

    if (toastMessage != null) {
      Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
   * notification throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(R.string.alarm_sound);
  }

  /**
   * Builds share text from the title with album, artist and year in parentheses, then appends the
   * URL. Example: title "T", album "A", year "Y" and a URL U give listening_to("T (A, Y) U").
   * Without a title the URL alone is used, and with neither an empty string is returned.
   */
  private String describeTrack(AudioItem item) {
    String trackName = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          trackName = title + " (";
          if (hasAlbum) {
            trackName += album;
            if (hasArtist) {
              trackName += ", " + artist;
            }
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasArtist) {
            trackName += artist;
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasYear) {
            trackName += year;
          }
          trackName += ")";
        } else {
          trackName = title;
        }

        if (item.hasUrl()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }

          trackName += item.url;
        }
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          trackName = item.url;
        }
      }
    }

    // Wrapped in listening_to unless trackName is empty.
    return trackName.length() == 0 ? trackName : getString(R.string.listening_to, trackName);
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  // The following helpers return a fixed value.
  private static boolean startProgressUpdates() {
    // The return value is not read by any caller in this class.
    return true;
  }

  private static boolean cancelProgressUpdates() {
    return false;
  }

  private static boolean nowPlayingTextChanged() {
    return true;
  }

  private static boolean refreshCacheState() {
    return false;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to playlist manager results. LOADED and EXPANDED adopt the shared playlist with the
   * saved modes, sync it with the service, redraw, and run a cache pass. NOT_LOADED starts an
   * expansion. ERROR reads a status name, where PlaylistStatus.valueOf throws for a name it does
   * not know.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean shouldStartAudioService = false;

      if ("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced, so the comparison is with the previous
        // playlist: the service takes the new one only when it had none or was using the same
        // playlist.
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          shouldStartAudioService = true;
        }

        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        Playlist newPlaylist = Audio454808_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updatePlaylistServiceState();

          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          // A freshly loaded playlist is saved back, so its file stays current.
          savePlaylist();

          if (shouldStartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          startProgressUpdates();
          refreshPlaybackUi();
          cancelProgressUpdates();

          // Resumes the paused-time blink when the service is paused on this playlist, as
          // onServiceConnected does.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
          refreshCacheState();
          syncCache();
        }
      } else if ("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Файла с плейлистом не оказалось - нужно расширить
        expandPlaylist();
      } else if ("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          shouldStartAudioService = true;
        }

        // Unlike LOADED, no save follows: the expand request already asked the manager to save
        // after expanding.
        Playlist.RepeatMode repeat = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        Playlist newPlaylist = Audio454808_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updatePlaylistServiceState();

          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (shouldStartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          refreshCacheState();
          syncCache();
        }

        stopRefreshAnimation();
      } else if ("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.cysatro.laguNatal.Audio454808.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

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

  /**
   * Every cache broadcast refreshes the list rows.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshCacheState();
      // The row of the track shows the download at once; the pass then reconciles the rest.
      // A status change only redraws, as the pass sets statuses itself.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      if (!AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
        syncCache();
      }
    }
  }

  /**
   * Brings the cache entries of the list in line with the files and the playback, then redraws
   * the list; a pass still running is cancelled.
   */
  private void syncCache() {
    // cancel(true) also makes the old pass skip its redraw, so only the newest pass updates the
    // list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Every broadcast is ignored while the service is not playing this activity's playlist.
   * STATE_CHANGED requires the STATE extra, since valueOf throws when it is missing or not a
   * PlaybackState name.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
        return;

      if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action)) {
        String value =
          intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");
        intent.getIntExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
        switch (state) {
          // Preparing already shows the pause button and resets the time, so the controls react
          // before playback starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            break;

          case Stopped:
            // The seek bar may have been cleared by onStop, so it is looked up again.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);
            stopBlinking();

            // A real track title is blanked on stop; the no_track text is left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          case Playing:
            startProgressUpdates();
            // refreshPlaybackUi reads the new duration and restarts the once-a-second progress
            // updates.
            refreshPlaybackUi();

            updatePlayPauseButtons(true);
            stopBlinking();

            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }

            break;

          default:
            break;
        }

        // Every state change redraws the rows and runs the cache pass, so the current-track
        // marking and menu follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        syncCache();
      } else if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions arrive from the service; when the seek bar is gone they are dropped.
        if (seekBar != null) {
          int position =
            intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        } else {
          cancelProgressUpdates();
        }
      } else if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        nowPlayingTextChanged();
        String message =
          intent.getStringExtra("com.cysatro.laguNatal.extra.NOW_PLAYING_TEXT");
        // An empty message shows no_track. A real message arriving while the service is stopped
        // and a real title is showing blanks the title.
        if (message != null && message.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        } else {
          message = getString(R.string.no_track);
        }

        setTrackTitle(message);
      } else if ("com.cysatro.laguNatal.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.cysatro.laguNatal.broadcast.ERROR".equals(action)) {
        String message =
          intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Re-finds the seek bar on each call and returns when the layout has none. For this playlist it
   * sets max, position, times and title from the service, installs a seek listener, and starts
   * progress updates while playing. For no service or another playlist it shows a disabled bar,
   * zero times and no_track.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when the title view is not cached yet or no real title is
        // shown, so a now-playing text from a broadcast is kept.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getCurrentTitle());
        }

        int seekPosition = audioService.getPosition();
        // A position or duration of -1 is shown as 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(formatTime(progress));
          }
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to read Audio454808_playlist.json when it is younger than maxAgeMilliseconds;
   * it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent i = new Intent("com.cysatro.laguNatal.Audio454808.PlaylistManager.action.LOAD", null, this, Audio454808_PlaylistManager.class);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454808_playlist.json");
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(i);
  }

  /**
   * The playlist is placed in the manager's shared slot before the service starts, so the manager
   * finds it there.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.cysatro.laguNatal.Audio454808.PlaylistManager.action.SAVE", null, this, Audio454808_PlaylistManager.class);
    i.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454808_playlist.json");
    Audio454808_PlaylistManager.setSharedPlaylist(playlist);
    startService(i);
  }

  /**
   * Without the menu item the request is recorded in refreshPending, and onCreateOptionsMenu
   * starts the animation once the item exists.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    refreshPending = false;
  }

  /**
   * Routes control bar clicks. Play hands the playlist to the service and plays its current index,
   * or 0 without a playlist. Prev and next go through the service when it plays this playlist and
   * otherwise only move the local index. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
   * and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;

        Intent serviceIntent =
          new Intent(audioService.getPlayAction(), null, Audio454808.this, audioService.getClass());
        // The current index may be -1 when no track was chosen yet; it is passed on as is.
        serviceIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent serviceIntent =
          new Intent(audioService.getPauseAction(), null, Audio454808.this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent =
          new Intent(audioService.getStopAction(), null, Audio454808.this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent =
          new Intent(audioService.getPrevAction(), null, Audio454808.this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent =
          new Intent(audioService.getNextAction(), null, Audio454808.this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = loadShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = loadRepeatMode();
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

  // Takes over the current track and state from the service when it plays the same playlist,
  // then hands the playlist to the service.
  private void updatePlaylistServiceState() {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // Playlist.syncState() is called on the class before the two playlists are compared.
        Playlist.syncState();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // An unrelated service playlist leaves both sides untouched: nothing is copied and the
          // playlist is not handed over.
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }

          // Finds the service's track in the new playlist: first the service's own index, then the
          // item, then its URL. Example: the service plays item X at its index 4 while X sits at 2
          // locally, so the local index becomes 2. An index that stays -1 leaves the local index
          // as it was.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUrl(item.url);
              }
            } else {
              index = -1;
            }
          }

          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // Reached for an equal or same playlist, which takes the player's state before being
        // handed over.
        playlist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when show is true and the service is
   * playing this playlist.
   */
  private void updatePlayPauseButtons(boolean show) {
    boolean playing = show && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current icon and tints it primary; other modes restore the shuffle icon and
   * tint it secondary.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SHUFFLE:
          shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primary, OFF and
    // other modes secondary.
    final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      switch (repeat) {
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    // Null or empty messages are dropped; otherwise the one cached toast gets the new text and is
    // shown again.
    if (message == null || message.length() <= 0)
      return;

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private void setTotalTime(String time) {
    // The view is cached after the first successful lookup; before the layout is ready this does
    // nothing.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists, so saved state and the no_track
    // comparisons see the new value.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void stopBlinking() {
    // Does nothing until the current-time view has been looked up; otherwise it stops the blinker
    // and leaves the label visible whichever phase it was in.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
}
