/*
 * Shows a list of audio tracks above a bar of playback controls, plays them through a bound
 * AudioService, and uses a bound AudioCacheService to track downloaded copies. The playlist is
 * either built straight from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio454725_PlaylistManager. That manager answers with local broadcasts and hands
 * its result over through its static loaded-playlist slot. onStart binds both services and
 * registers four local receivers, and onStop unbinds and unregisters them. Service broadcasts
 * drive the seek bar, title and buttons, and a per-track context menu leads to info dialogs and a
 * permission chain ending in SetRingtoneService.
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
 * Serves as the click listener for its own control bar and as both the row-tap and the row
 * context-menu listener of the PlaylistAdapter, which bindPlaylist creates with this activity in
 * all three roles.
 */
public class Audio454725 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True while the track-info dialog (id 2) should be open. It is set just before showDialog(2),
	 * cleared by the dialog's OK button or cancel, and kept across recreation. onPrepareDialog
	 * fills the views only while it holds.
	 */
	boolean showingTrackInfo;

	int appNameId = -1;

	private int toolbarColor;
	/**
	 * A ringtone request waiting on a permission: the menu group (1 ringtone, 2 notification, 3
	 * alarm) and the list position of the track. Both are -1 when nothing waits, and the
	 * permission flow resets them together when it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * audioBound turns true only in onServiceConnected. bindPending marks a bindService call that
	 * has not connected yet, so onStart does not bind twice and onStop still unbinds a connection
	 * that never arrived.
	 */
	private boolean audioBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;
	private boolean retainedInstance;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * True when the playlist goes through the playlist manager. It is computed on a fresh start
	 * and carried across recreation, and onRestart and onStop talk to the manager only while it is
	 * set.
	 */
	private boolean playlistExpandable;
	/**
	 * The last text given to setStatusText. It is stored even when the title view is missing, so
	 * onSaveInstanceState can keep it, and updatePlaybackControls and the receivers compare it
	 * with the no_track string.
	 */
	private String statusText;
	/**
	 * When true, bindPlaylist and onServiceConnected start track 0. onCreate sets it to false.
	 */
	private boolean pendingRestore;

	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists, whose
	 * refresh runs the expansion again.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a startProgress call made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved so the replay also happens after recreation.
	 */
	private boolean startProgressPending;

	private static boolean enabled = true;
	private MenuItem refreshItem;
	/**
	 * These switches gate the matching context-menu entries and their actions. All of them start
	 * true.
	 */
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Text for the track-info dialog. setTrackInfo fills it, onPrepareDialog reads it, and it
	 * lives in the saved state so the dialog can be refilled after recreation. trackInfoScrollY is
	 * the scroll offset that the dialog restores.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private Toast toast = null;
	private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The track whose info is being fetched for the progress dialog (id 3). It is parcelled into
	 * the saved state, and when present after recreation onCreate treats a dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The info task now running for pendingItem. onDestroy cancels it, and so does cancelling the
	 * progress dialog. It is cleared once a result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream URL whose metadata shouldLoadMetadata skips. It is restored from and written
	 * back to the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * Local broadcasts reach only receivers in this process, and all four receivers registered in
	 * onStart use this manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. Callers guard it
	 * with a null check or with isPlaylistPlaying.
	 */
	private AudioService audioService;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio454725_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio454725_activity_title);
		// The control bar is inflated from a stub. With NO_ID the inflated layout keeps its own
		// root id instead of taking the stub's id. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
		// their visibility. The other controls only need a listener, and every click lands in
		// onClick.
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The list view is used without a null check here and in several later methods, so the
		// layout must provide R.id.recycler.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name's string id has not been resolved yet.
		if (this.appNameId == -1)
			this.appNameId = AppNameResolver.getAppNameResId(this);

		// True when a restored instance had the info dialog or its progress dialog up. In that
		// case the playlist load below passes a maximum age of 0 instead of a day.
		boolean showingProgressDialog = false;
		if (savedInstanceState != null)
		{
			showingProgressDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingProgressDialog;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
				showingProgressDialog = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view.
			if (this.statusText != null)
				setStatusText(this.statusText);
			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index asked for by the launching intent, or -1 when it is absent.
			// bindPlaylist or onServiceConnected consumes it, whichever first has both a playlist
			// and a service.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingRestore = false;

		// When the manager is already loading or expanding, for example for an instance that
		// existed before a rotation, no new request is made. The result then arrives through
		// PlaylistManagerReceiver.
		if (!Audio454725_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded through the playlist manager, others are
			// built directly from the resource arrays
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454725_track_types, R.array.Audio454725_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// The maximum age is 86400000 ms, which is one day, on an ordinary start. It is 0
				// when a dialog is being restored.
				long maxAgeMillis = (!this.showingTrackInfo && !showingProgressDialog) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id string, so both ways of building give the
				// playlist the same id.
				builder.id = "Audio454725/playlist_881290_495624_454725";
				builder = builder
					.addTracks(this, R.array.Audio454725_track_files, R.array.Audio454725_track_titles, R.array.Audio454725_track_descriptions, R.array.Audio454725_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat come from the shared preferences, so the list opens in the
				// mode the user last chose.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				// The adapter gets the playlist now. The service gets it when its connection
				// arrives.
				bindPlaylist();
			}
		}
		else
		{
			// A restored instance already read playlistExpandable from the bundle. A fresh one
			// computes it here, and an expandable playlist also keeps the refresh action.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454725_track_types, R.array.Audio454725_track_files);
			}

			// If the manager is expanding, progress is shown. When the menu does not exist yet,
			// startProgress only records the request.
			if (Audio454725_PlaylistManager.isExpanding(this))
				startProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();
		// -1 tells updateControlColors to take the colors from the toolbar theme.
		updateControlColors(-1);
	}

	/**
	 * With color -1 the text color becomes the toolbar theme's primary color, and any other value
	 * is used as given. When there is no toolbar theme and color is -1, textColor keeps its
	 * previous value. The shuffle and repeat icons take the theme's secondary color against the
	 * text color, or the text color itself without a theme.
	 */
	private void updateControlColors(int color)
	{
		if (color == -1)
		{
			int customTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (customTheme != 0)
				this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, customTheme));
		}
		else
			this.textColor = color;
		this.iconColor = this.textColor;
		int customTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (customTheme != 0)
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, customTheme), this.textColor);

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(textColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(textColor);
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(textColor);
	}

	/**
	 * Starting colors used until updateControlColors resolves the theme. The shuffle and repeat
	 * indicators read these fields each time they are redrawn.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * plain is -1 when there is no swatch, and then the bar keeps its background. bestContrast is
	 * passed on as is, so a -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int plain, int bestContrast)
	{
		if (plain != -1)
		{
			this.toolbarColor = plain;
			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomBar != null)
				bottomBar.setBackgroundColor(this.toolbarColor);
		}
		updateControlColors(bestContrast);
	}

	/**
	 * Lowercases the type name, which yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound with the START action and player type 0. bindPending is
		// set first, so a second onStart before the connection arrives does not bind again.
		if (!this.audioBound && !this.bindPending)
		{
			this.bindPending = true;
			Intent intent = new Intent("com.cysatro.laguNatal" + ".audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cysatro.laguNatal" + ".extra.PLAYER_TYPE", 0);
			bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound turns true only in the connection callback, which then loads the cache files
		// and starts the first cache pass.
		if (!this.cacheBound)
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null, and onStop nulls every field
		// after unregistering, so each start and stop pair registers each receiver once.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal" + ".broadcast.STATE_CHANGED");
			filter.addAction("com.cysatro.laguNatal" + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cysatro.laguNatal" + ".broadcast.POSITION_CHANGED");
			filter.addAction("com.cysatro.laguNatal" + ".broadcast.TRACK_CHANGED");
			filter.addAction("com.cysatro.laguNatal" + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		// This runs before the services connect. With no service, or with another playlist in it,
		// the bar shows the idle state until onServiceConnected calls it again.
		updatePlaybackControls();
	}

	/**
	 * When an expandable playlist comes back from the background, the manager's status decides the
	 * next step: EXPANDED expands again, SAVED reloads a file up to a day old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio454725_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge1Day = 86400000L;
				loadPlaylist(maxAge1Day);
			}
		}
	}

	int lastRotation = -1;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the first fully visible row and the playback state on every pause, and bindPlaylist
	 * reads them back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		this.retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private int autoPlayTrack = -1;

	/**
	 * Releases everything onStart acquired. Before that it asks the manager to save an expandable
	 * playlist, unless the manager is already saving or expanding. The cache pass is cancelled so
	 * it stops touching this instance.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio454725_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (this.cacheUpdateTask != null)
		{
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		if (this.audioBound || this.bindPending)
		{
			unbindService(this.playbackConnection);
			this.audioBound = false;
			this.bindPending = false;
		}
		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Nulling the cached views makes the next calls look them up again. A null titleView also
		// makes updatePlaybackControls take the title from the service again.
		this.titleView = null;
		this.seekBar = null;

		// Collapses the refresh progress and drops any pending request to start it.
		stopProgress();
	}

	/**
	 * The info task is cancelled here and not in onStop, so a fetch survives a stop and start pair
	 * but not destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog state and the status text that onCreate reads back. pendingItem is written
	 * only when present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// nothing is written, and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Requests the playlist manager to expand the playlist from the resource arrays and
	 * save it afterwards.
	 */
	private void expandPlaylist()
	{
		// The manager receives an empty playlist carrying the id and modes through its static
		// slot, plus the resource ids of the four track arrays. It fills the playlist, saves it to
		// the JSON file, and announces PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454725.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio454725_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio454725/playlist_881290_495624_454725";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Playlist plist = builder.build();
		Audio454725_PlaylistManager.setLoadedPlaylist(plist);

		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454725_track_files);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454725_track_titles);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454725_track_descriptions);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454725_track_types);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454725_playlist.json");
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// stopProgress.
		startProgress();
	}

	/**
	 * Binds the Playlist and sets up the Adapter.
	 */
	private void bindPlaylist()
	{
		// The first call creates the adapter, and later calls only swap the playlist, so row
		// listeners and the layout manager are set up once.
		if (this.recyclerView == null)
			return;
		if (this.recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_audio454725);
			this.recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by saveListState and defaults to 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(index);
		}

		// The autoplay decisions below need both a playlist and a service. Without the service,
		// onServiceConnected makes them later.
		if (this.playlist != null && this.audioService != null)
		{
			// The requested track plays only if the service is stopped, or paused on a different
			// playlist. The request is dropped either way. Example: with autoPlayTrack 2 and the
			// service paused on this same playlist, nothing plays, the paused track stays, and
			// autoPlayTrack becomes -1.
			if (this.autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					playTrack(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			}
			else
			{
				// Without a pending restore there is nothing to start, and the method returns
				// before the reset below.
				if (!this.pendingRestore)
					return;
				boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			this.pendingRestore = false;
		}
	}

	/**
	 * Receives the playback service and merges it with this screen's playlist. The service object
	 * comes through the binder's serviceReference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioBound = true;
			updatePlaybackControls();
			// A playlist connected in the paused state starts the time blinking at once.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				// Prefer the service's copy of the playlist when it is the same playlist
				Playlist receivedPlaylist = audioService.getPlaylist();
				if (receivedPlaylist != null && receivedPlaylist.size() != 0)
				{
					// Adopting the service's own instance means index and playback state changes
					// made by the service show up in this list directly.
					if (playlist.isSameAs(receivedPlaylist))
					{
						playlist = receivedPlaylist;
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(receivedPlaylist);
					}
				}
				else
				{
					// The service holds no playlist, or an empty one, so it takes this one. A
					// non-empty playlist that is not the same is left alone.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoplay(false);
				}

				// If start parameters specified, autoplay requested track
				if (autoPlayTrack >= 0)
				{
					// Unlike bindPlaylist, this path plays the requested track without checking
					// whether the service is busy.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRestore = false;
				}
				else if (pendingRestore)
				{
					playTrack(0);
					pendingRestore = false;
				}
			}
			// Redraws the shuffle and repeat indicators from the saved modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The shared cache file is made current, then the per-activity file
			// Audio454725_cache.dat is merged in. After that, the first cache pass brings the list
			// markers in line.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio454725_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			backgroundTask = null;
		}
	};

	private BackgroundTask backgroundTask;

	private AudioCacheService audioCacheService;

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as an adapter's no-position value, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts playback of the playlist at the specified index.
	 *
	 * @param index
	 */
	private void playTrack(int index)
	{
		// The index is set on the playlist even when no service is connected, so the row still
		// shows as current.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		// The item is looked up through the adapter, so a tap on an out-of-range row finds no item
		// and nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setAutoplay(false);

			// The service gets the whole playlist and a PLAY intent with the track index. The
			// service itself does the loading and playing.
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
				this.audioService.getClass());
			playIntent.putExtra("com.cysatro.laguNatal" + ".extra.TRACK_INDEX", index);

			startService(playIntent);

			// Nulling titleView makes updatePlaybackControls refresh the title from the service
			// for the new track.
			this.titleView = null;

			// While not bound, the same play intent is also used to bind, so the controls connect
			// once the service answers.
			if (!this.audioBound)
			{
				this.bindPending = true;
				bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackControls();
		}
	}

	/**
	 * Shuffle and repeat live in one named preferences file. The scroll position and playback
	 * state go to getPreferences, which is private to this activity.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences(
			"com.cysatro.laguNatal.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the current repeat mode and persists it to the shared preferences.
	 *
	 * @param repeatMode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the playlist and the indicator, then to preferences.
		// commit writes synchronously, before the optional toast appears.
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences pref = getActivityPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the current shuffle mode and persists it to the shared preferences.
	 *
	 * @param mode
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Shuffling reorders the local playlist in place. The list is redrawn so each row shows
		// the track that a tap on it plays.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
				// The rows show the new order, so a tap plays the track its row names.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist receivedPlaylist = null;
		if (this.audioService != null)
			receivedPlaylist = this.audioService.getPlaylist();
		if (receivedPlaylist != null)
		{
			receivedPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only if its order differs from the local one,
				// so when both already match it is not shuffled again. With no local playlist it
				// is always shuffled.
				boolean needsShuffle = this.playlist != null ? !receivedPlaylist.hasSameOrder(this.playlist)
					: true;
				if (needsShuffle)
					receivedPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getActivityPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * @return Returns the repeat mode from the per-activity setting
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// getString returns the OFF name when nothing is stored. Enum.valueOf never returns null,
		// so the fallbacks below run only when no preferences object comes back. A stored name
		// that matches no constant throws IllegalArgumentException.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getActivityPreferences();
		if (pref != null)
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * @return Returns the shuffle mode from the per-activity setting
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Follows the same rules as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getActivityPreferences();
		if (pref != null)
			mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row. With an empty list, or when no row is fully visible, it
	 * stores 0. The playback state name and current index are saved alongside.
	 */
	private void saveListState()
	{
		if (this.layoutManager == null)
			return;

		// Remember the current list scroll position
		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (this.playlist != null)
				{
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Builds the menu from resources, then removes what this screen does not offer: share unless
	 * it is shown as an action, and refresh unless needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem is kept so startProgress can expand it. A progress request recorded before
		// the menu existed is replayed now.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.startProgressPending)
				startProgress();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the radio items are checked from the stored modes, so changes made
	 * with the indicator buttons also show here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();
				item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled turns true only for the items consumed here. Any other item also reaches the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// With a track in the service, the text is the formatted now-playing title
				// followed by the track URL. Otherwise getShareText formats the playlist's current
				// item. Example: title "Joy" and URL "a.mp3" give the listening_to text for "Joy"
				// followed by " a.mp3".
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String nowPlaying = this.audioService.getCurrentTitle();
					boolean hasTitle = nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track));
					if (hasTitle)
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = this.audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.url;
					}
				}
				else
				{
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
						text = getShareText(this.playlist.getCurrentItem());
				}
				// With nothing to describe, the app name fills the listening_to text.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(share);
				handled = true;
				break;
			}
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
			// The list position is saved first, because the expansion rebinds the list and
			// bindPlaylist scrolls back to the saved row.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever its playback state.
	 * Most controls and receivers act only when it holds.
	 */
	private boolean isPlaylistPlaying()
	{
		if (this.audioService == null || this.playlist == null)
			return false;
		return this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Every entry carries the row position as its item id, and the group id names the action: 6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist == null || !this.playlist.isValidIndex(position))
			return;
		AudioItem item = this.playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE,
				R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs a phone radio, according to hasTelephony.
		if (this.ringtoneEnabled && hasTelephony())
			menu.add(1, position, Menu.NONE,
				R.string.audio_context_menu_ringtone);
		if (this.notificationEnabled)
			menu.add(2, position, Menu.NONE,
				R.string.audio_context_menu_notification_sound);
		if (this.alarmEnabled)
			menu.add(3, position, Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
		if (this.shareEnabled)
			menu.add(4, position, Menu.NONE,
				R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id. Ids 1 to 4 and 6 match the entries added in
	 * onCreateItemContextMenu, and 11 to 19 cover download, playback and cache actions on the same
	 * position. Any other group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position, set when the menu was built.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Downloads a cacheable, non-live track and then plays it. The play intent carries the
			// index, playlist id, manager prefix and title, plus a PendingIntent that loads the
			// saved playlist file. It is wrapped as a PendingIntent and handed to the download
			// with autoplay on.
			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem playItem = this.playlist.getItem(position);
					if (playItem != null)
					{
						if (playItem.isCacheable())
						{
							if (!playItem.trackType.isLive())
							{
								// Each PendingIntent gets a fresh request code from IdGenerator.
								// PendingIntents with equal intents and the same code would
								// otherwise be merged by the platform.
								int requestCode = IdGenerator.next();
								Playlist thisPlaylist = this.playlist;

								String title = playItem.title;
								Intent intent = new Intent(
									"com.cysatro.laguNatal.audio.action.PLAY",
									null, this, AudioService.class);
								intent.putExtra("com.cysatro.laguNatal" + ".extra.TRACK_INDEX",
									position);
								intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
								if (thisPlaylist != null)
									intent.putExtra("com.cysatro.laguNatal" + ".extra.PLAYLIST_ID",
										thisPlaylist.id);
								String playlistManagerPrefix = Audio454725_PlaylistManager.getActionPrefix();
								intent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX",
									playlistManagerPrefix);

								if (title != null && !title.isEmpty())
									intent.putExtra("com.cysatro.laguNatal" + ".extra.TITLE", title);

								Intent loadIntent = Audio454725_PlaylistManager.createLoadIntent(this, "Audio454725_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

								intent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
								if (pi != null)
								{
									// Without a bound cache service, the download is started
									// through an intent to the cache service instead.
									if (this.audioCacheService != null)
										audioCacheService.startDownload(playItem.url, false, true, pi);
									else
									{
										intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", playItem.url);
										intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
										intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", pi);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			}
			// Queues a cacheable, non-live track for download without playing it. The intent
			// fallback sets AUTOPLAY to false.
			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem playItem = this.playlist.getItem(position);
					if (playItem != null)
					{
						if (playItem.isCacheable())
						{
							if (!playItem.trackType.isLive())
							{
								if (this.audioCacheService != null)
									audioCacheService.requestDownload(playItem.url);
								else
								{
									Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", playItem.url);
									intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service. Without it nothing happens.
			case 13:
			{
				if (this.playlist != null && this.audioCacheService != null)
				{
					AudioItem playItem = this.playlist.getItem(position);
					if (playItem != null)
						audioCacheService.cancelDownload(playItem.url);
				}
				break;
			}
			// Groups 14 and 15 both play the chosen track.
			case 14:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop, in group 17, act only when this playlist is in the service and the
			// chosen row is its current track.
			case 16:
			{
				if (this.audioService != null
					&& this.playlist != null
					&& (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)))
				{
					this.audioService.playerType = 0;
					this.audioService.setAutoplay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case 17:
			{
				if (this.audioService != null
					&& this.playlist != null
					&& (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)))
				{
					this.audioService.playerType = 0;
					this.audioService.setAutoplay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			// On the current track this seeks to 0 and clears the stored progress. On any other
			// track only the stored progress is cleared, which needs the cache service. The list
			// is redrawn only when something changed.
			case 18:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean updated = false;
					boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position);
					if (samePlaylist)
					{
						this.audioService.playerType = 0;
						this.audioService.setAutoplay(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null)
							this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
						updated = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUrl(position), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// Delete the cached file
				if (this.playlist != null)
				{
					AudioItem cacheItem = this.playlist.getItem(position);
					if (cacheItem != null)
					{
						if (this.audioCacheService != null)
							audioCacheService.deleteCached(cacheItem.url);
						else
						{
							Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", cacheItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cases 1 to 3 pass their group id on as the request code. Without the system-settings
			// write permission, that permission is asked first, and onActivityResult then
			// continues with the storage step.
			case 1:
			{
				if (this.ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2:
			{
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3:
			{
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			}
			// An empty share text falls back to the app name, as in the options-menu share.
			case 4:
			{
				Intent intent = null;
				if (this.shareEnabled)
				{
					if (this.playlist != null)
					{
						AudioItem shareItem = this.playlist.getItem(position);
						if (shareItem != null)
						{
							String text = getShareText(shareItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// The selected item becomes pendingItem before showDialog(3). onPrepareDialog then
			// picks the lookup that fits the track type.
			case 6:
			{
				if (this.playlist != null)
				{
					AudioItem infoItem = this.playlist.getItem(position);
					if (infoItem != null)
					{
						infoItem.trackType.isLive();
						this.pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the request before anything else, because both the dialog listeners and the later
	 * setAsRingtone call read the fields. When storage is already granted, the sound is set at
	 * once and the fields are cleared.
	 */
	private void requestStoragePermission(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal, an explanation is shown first. OK asks again with the same
			// code, and the answer arrives in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it again
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case (DialogInterface.BUTTON_POSITIVE):
								{
									ActivityCompat
										.requestPermissions(
											Audio454725.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								case (DialogInterface.BUTTON_NEGATIVE):
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
								default:
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
				{
					// Menu actions 1, 2 and 3 map to the ringtone, notification and alarm sound
					// types. getRingtoneTypeName accepts only those three values and throws for
					// anything else.
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons, and the which argument tells them apart. Dismissing the
	 * dialog without a button goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission and set the recorded track as ringtone,
	 * notification or alarm sound when granted. The pending request is cleared after every code,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case (1):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case (2):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case (3):
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case (DialogInterface.BUTTON_POSITIVE):
						{
							// The system settings screen for this package opens with request code
							// 50, and onActivityResult resumes the chain from there.
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:" + "com.cysatro.laguNatal"));
							startActivityForResult(permissionIntent, 50);
							break;
						}
						case (DialogInterface.BUTTON_NEGATIVE):
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Before Android 6.0 there is no runtime check for writing system settings, so this always
	 * returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean authorized = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			authorized = Settings.System.canWrite(this);
		return authorized;
	}

	/**
	 * Clears the pending lookup at once, then does the dialog work in a runnable posted to the
	 * main-thread handler. So the lookup callbacks can call it without touching views themselves.
	 */
	void showDownloadedTrackInfo(final AudioItem item, final StreamInfo result)
	{
		this.pendingTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds a new one and onPrepareDialog starts a fresh lookup.
					removeDialog(3);
					setTrackInfo(item, result);
					// Reset scroll position to top
					Audio454725.this.trackInfoScrollY = 0;
					Audio454725.this.showingTrackInfo = true;
					showDialog(2);
					shouldLoadMetadata(item.url);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * StreamInfo.empty() is compared by reference and counts as no metadata. Artist, album and
	 * year are always cleared, so those rows stay hidden for info built here.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo result)
	{
		if (result != null && result != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				// A known song title goes under the track title after a blank line. Example: track
				// "Radio" playing "Song" gives "Radio", a blank line, then "Song".
				this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}
			// A nonzero serverStatus reads as online. The server text then lists listeners, peaks,
			// the maximum and the bitrate, one per line.
			String status = getString(result.serverStatus != 0 ? R.string.metadata_status_online :
				R.string.metadata_status_offline);

			this.trackInfoShoutcast = status + newline
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ newline
				+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The file and asset lookups are over once their answer is in, as the live path's
	 * showDownloadedTrackInfo marks.
	 */
	void finishTrackInfoLoading()
	{
		this.pendingTask = null;
		this.pendingItem = null;
	}

	/**
	 * New information opens scrolled to the top, as in showDownloadedTrackInfo.
	 */
	void resetTrackInfoDialog()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 fills its views from the fields in onPrepareDialog, which showDialog(2) runs.
	 */
	void updateTrackInfoViews()
	{
	}

	private boolean shouldLoadMetadata(String url)
	{
		// A null URL never loads. A URL equal to lastFailedUrl is skipped.
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Activity-managed dialogs are created once per id and reused. For that reason the info view
	 * is filled in onPrepareDialog and not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text views and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			// An indeterminate dialog shows while track info loads. Cancelling it stops the
			// running task and removes the dialog, so the next request builds it anew.
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							Audio454725.this.pendingTask = null;
							Audio454725.this.pendingItem = null;
							Audio454725.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For id 2 it refills the info view, and for id 3 it starts the
	 * lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Nothing is filled unless the dialog is meant to be open and its view exists.
				if (!this.showingTrackInfo || this.trackInfoView == null)
					break;

				TextView view;
				view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (view != null)
				{
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						view.setText(this.trackInfoTitle);
					else
						view.setText(getString(R.string.track_has_no_title));
				}
				// Each optional section shows its heading, divider line and text only when its
				// text is non-empty, and hides all three otherwise. Example: setTrackInfo clears
				// the artist text, so the artist section disappears.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(this.trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(this.trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(this.trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(this.trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(this.trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				break;
			}
			case 3:
			{
				// A live stream gets server metadata over the network. Other tracks are read
				// either as an asset descriptor or as a file path, and every branch reports back
				// through the listener or a posted runnable.
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					if (item.trackType.isLive())
					{
						// A live stream whose URI equals lastFailedUrl is not fetched again. It gets
						// an empty result, and the dialog then shows only the title and
						// description.
						if (shouldLoadMetadata(item.url))
						{
							this.pendingItem = item;
							StreamMetadataTask task = new StreamMetadataTask(new TrackInfoDownloadListener(this, item));
							this.pendingTask = task;
							task.execute(new String[]{item.url});
						}
						else
						{
							showDownloadedTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						this.pendingItem = item;
						TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
						// Assets are opened here on the calling thread. A missing asset lands in
						// the IOException branch, which shows the basic info through
						// TrackInfoFallbackRunnable.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							this.pendingTask = task;
							try
							{
								String fileName = item.url;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								// Asset tracks are addressed relative to the playlist folder, so
								// an item "a.mp3" in folder "music" opens "music/a.mp3". An empty
								// or null folder, or a playlist still loading after a rotation,
								// uses the bare URI.
								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;

								if (this.handler != null)
								{
									this.handler.post(new TrackInfoFallbackRunnable(this, item));
								}
							}
						}
						else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							this.pendingTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.url});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to look up. The dialog is removed and a
					// toast shown in a posted runnable, which runs after onPrepareDialog has returned.
					if (this.handler != null)
					{
						this.handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Code 50 returns from the system settings screen. If writing is now allowed and a request is
	 * still recorded, the chain continues with the storage permission; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1)
					requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports no phone radio only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 * Without a manager it assumes a phone.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		return result;
	}

	private void setAsRingtone(int index, int type)
	{
		// Setting a sound needs mounted external storage, a valid index, and a track that is not a
		// live stream. A ringtone additionally needs telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.trackType.isLive())
					{
						String typeString = getRingtoneTypeName(type);
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								typeString), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean phoneOn = hasTelephony();
						boolean ringtoneRequested = type == RingtoneManager.TYPE_RINGTONE;
						if (!phoneOn && ringtoneRequested)
						{
							Toast
								.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// The track, the playlist folder and the sound type go to
							// SetRingtoneService, which does the copying and answers with a
							// RINGTONE_SET or ERROR broadcast.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
							intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeString = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, followed by the
	 * URL. Without a title only the URL is used. Example: title "Joy", artist "A", no album, year
	 * "1999" and URL "b.mp3" give "Joy (A, 1999) b.mp3".
	 */
	private String getShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artistName;
						if (hasAlbum)
						{
							title += ", " + albumName;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += albumName;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					text = item.url;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format; an empty one is returned as is.
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Dispatches the control bar buttons. Play, pause and stop only send intents to the service,
	 * and the state change comes back through AudioServiceReceiver.
	 */
	@Override
	public void onClick(View view)
	{
		if (null == view)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
				// Play hands this playlist to the service and resumes at its current index, or at
				// 0 when there is no playlist.
				int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.cysatro.laguNatal" + ".extra.TRACK_INDEX",
					index);
				intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(),
					null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While this playlist is in the service, the service moves to the previous or next
			// track. Otherwise only the local index moves and the list is redrawn, and nothing
			// plays.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(this.audioService.getPrevAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null,
					this, this.audioService.getClass());
				this.startService(intent);
			}
			else
			{
				if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle flips between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, each with a toast.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The refresh item's action view is expanded while a playlist expansion runs. Without a menu
	 * yet, the request is recorded for onCreateOptionsMenu.
	 */
	private void startProgress()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressPending = false;
		}
		else
			this.startProgressPending = true;
	}

	private void stopProgress()
	{
		if (this.refreshItem != null)
			MenuItemCompat.collapseActionView(this.refreshItem);
		this.startProgressPending = false;
	}

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	/**
	 * Each tick of the blink controller flips the current-time label between visible and
	 * invisible. startBlinking runs it while the track is paused.
	 */
	private boolean blinkVisible = false;

	private BlinkController blinkController = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and time once, then posts itself again after 1000 ms while the
	 * service plays. The chain ends when playback stops, or when onStop nulls seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// The service reports -1 when it has no position, and then the time shows
					// "0:00".
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						final long progressInterval = 1000;
						seekBar.postDelayed(progressRunnable,
							progressInterval);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again on every call. With no service or another playlist it shows the
	 * idle state; otherwise it syncs maximum, position, times and buttons with the service and
	 * restarts the one-second refresh while playing.
	 */
	private void updatePlaybackControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setStatusText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service when the title view was dropped (by
				// playTrack or onStop), when no status exists, or when the status is still
				// no_track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					String nowPlayingText = audioService.getCurrentTitle();
					setStatusText(nowPlayingText);
				}
				int progress = audioService.getPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// A duration of -1 shows as "0:00".
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				if (audioService.isPlaying())
				{
					final long progressInterval = 1000;
					seekBar.postDelayed(progressRunnable, progressInterval);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is set again on each call. Only user drags seek, and only while this
			// playlist is in the service. The time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis - maximum age of the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454725.PlaylistManager.action.LOAD",
			null, this, Audio454725_PlaylistManager.class);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454725_playlist.json");
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454725.PlaylistManager.action.SAVE", null,
			this, Audio454725_PlaylistManager.class);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", "Audio454725_playlist.json");
		// The manager reads the playlist to save from its static slot, so the slot is filled
		// before the SAVE intent starts it.
		Audio454725_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise.
	 *
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of another playlist counts as not playing here, so this list keeps showing the
		// play button. Exactly one of the two buttons is visible when both exist.
		playing = playing && isPlaylistPlaying();
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (playing)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (playing)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the indicator icon to match the specified shuffle mode
	 *
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Shuffle on is drawn in textColor and off in iconColor. The SHUFFLE case keeps the
		// current drawable.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the indicator icon to match the specified repeat mode
	 *
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Repeat uses the one-track icon for ONE_TRACK and the plain repeat icon otherwise. Active
		// modes take textColor, and OFF takes iconColor.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One toast is reused, so quick taps on the indicators replace its text instead of queueing
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time views are looked up on first use and kept. Unlike titleView and seekBar, onStop
	 * does not drop them.
	 */
	private void setTotalTime(String text)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * Stores the text even when there is no title view, so the saved state still carries it.
	 */
	private void setStatusText(String text)
	{
		this.statusText = text;
		if (this.titleView == null)
			this.titleView = (TextView)findViewById(R.id.track_title);
		if (this.titleView != null)
			this.titleView.setText(text);
	}

	/**
	 * Forces the label visible after stopping, because a blink may have left it hidden. Nothing
	 * happens before the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (this.blinkController != null)
		{
			if (this.currentTimeView != null)
			{
				this.blinkController.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Needs the bound cache service to resolve the path. A null or empty path counts as missing.
	 */
	private boolean cachedFileExists(String path)
	{
		return this.audioCacheService != null && path != null && path.length() > 0
			&& new File(this.audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Used when playback stops. It also looks up the seek bar, because onStop may have dropped it.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if (this.blinkController != null)
			this.blinkController.start();
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the track that the
	 * service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a different playlist, the method returns without touching the
		// service. If it holds none, it simply receives the new playlist. Otherwise the new
		// playlist takes the service's current track and playback state before it replaces the
		// service's copy.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept when its item is the track the service
					// is on. Otherwise that track is searched in the new playlist, first as an
					// item and then by URL. Example: index -1 with current URL "c.mp3" at position
					// 4 gives index 4.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUrl(current.url);
						}
						else
							index = -1;
					}
					// An index that does not fit the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * One background pass that reconciles the cache entries of the list's tracks with the files on
	 * disk and with what the service is playing. syncCache sets activity before execute, and
	 * doInBackground reads the activity's fields through it.
	 */
	final class PlaylistCacheUpdater extends AsyncTask
	{
		Audio454725 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the pass changed something and was not cancelled in
			// the meantime.
			Boolean updated = (Boolean)result;
			if (!this.isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean playlistUpdated = false;
			// Nothing is checked without a playlist and a bound cache service. The result is then
			// false, and no redraw follows.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean onWiFi = NetworkChecker.isWifiConnected();
				boolean canDownload = NetworkChecker.isAvailable();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no item here counts as the same item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean sameItem = item.matches(currentItem);

							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag survives only when Wi-Fi is connected and the
								// cached file still exists. Otherwise it is cleared.
								if (cacheItem.downloaded)
								{
									// Clear the cached flag when the file is no longer available
									if (!(onWiFi && activity.cachedFileExists(cacheItem.path)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										playlistUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWiFi && activity.cachedFileExists(cacheItem.path))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									playlistUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again only when a network is available,
								// and only for cacheable items that are not live streams.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLive())
										activity.audioCacheService.requestDownload(item.url);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !sameItem))
								{
									// A track still marked playing or streaming that the service
									// is no longer on, or whose playlist the service does not
									// hold, becomes STOPPED. Example: after a skip from track 2 to
									// track 3, track 2 drops from PLAYING to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while it
							// plays, and PAUSED while paused. A stopped service leaves its status
							// alone.
							if (samePlaylist && sameItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}

								playlistUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service, only the file checks run, and playback
					// statuses stay as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;

							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (onWiFi && activity.cachedFileExists(cacheItem.path))
										continue;
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (onWiFi && activity.cachedFileExists(cacheItem.path))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								playlistUpdated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}
			// Boolean.valueOf would return the cached instance; the result only needs to be a
			// Boolean for onPostExecute.
			return new Boolean(playlistUpdated);
		}
	}

	private PlaylistCacheUpdater cacheUpdateTask;

	/**
	 * Mirrors playback broadcasts from the service into the control bar. Broadcasts are ignored
	 * unless this playlist is the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				// Not for this playlist
				return;
			}

			if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");

				intent.getIntExtra("com.cysatro.laguNatal" + ".extra.PLAYER_TYPE", 0);

				// The state extra holds a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing already shows the pause button and resets the time, so the bar
					// reacts before audio starts.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Playing runs the full refresh, which also restarts the one-second progress
					// loop.
					case Playing:
					{
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					// Stopped resets the progress. The title is blanked unless it already reads
					// no_track.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;
					}
					default:
						break;
				}

				// The cache pass runs after every state change, so row markers and menus follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				syncCache();
			}
			else if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is shown both on the seek bar and as formatted time.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track. A new text arriving while the service is stopped
				// blanks the title instead, unless the title already reads no_track.
				String text = intent.getStringExtra("com.cysatro.laguNatal.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setStatusText(text);
			}
			else if ("com.cysatro.laguNatal.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.cysatro.laguNatal.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces the local one and is
	 * synced to the service, the list and the cache.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced. A service with no playlist counts as
				// playing this one, so it receives the new playlist below.
				boolean playlistPlaying =
					audioService == null ? false :
						audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);

				// The stored modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Audio454725_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					bindPlaylist();

					updateModeIndicators();
					syncCache();

					// The loaded playlist is saved again at once through the manager.
					savePlaylist();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackControls();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist exists, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same steps as PLAYLIST_LOADED, except that nothing is saved here,
				// since expansion was asked to save. The progress started by expandPlaylist ends
				// afterwards.
				boolean playlistPlaying =
					audioService == null ? false :
						audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Audio454725_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					bindPlaylist();

					updateModeIndicators();
					syncCache();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopProgress();
			}
			else if ("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cysatro.laguNatal.Audio454725.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error changes the screen, by ending the progress.
				String status = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The row of the track shows the download at once; the pass then reconciles the rest.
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
	private void syncCache()
	{
		if (this.cacheUpdateTask != null)
			this.cacheUpdateTask.cancel(true);
		// Each pass needs a new task object, since an AsyncTask runs only once. activity must be
		// set before execute, because doInBackground reads it.
		this.cacheUpdateTask = new PlaylistCacheUpdater();
		this.cacheUpdateTask.activity = this;
		this.cacheUpdateTask.execute();
	}
}
