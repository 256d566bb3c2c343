/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and time labels. Playback is handed to a bound AudioService and
 * download state to a bound AudioCacheService. Both are bound in onStart and released in onStop,
 * and their local broadcasts reach inner receivers that redraw the controls and rows. An
 * expandable list arrives asynchronously from Audio454721_PlaylistManager, while a plain list is
 * built at once from resource arrays; either may later be swapped for the service's instance. A
 * context menu on each row offers track info, sharing and setting a ringtone, notification or
 * alarm sound.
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
 * Registers itself as the click listener of the control buttons. In refreshAdapter it also becomes
 * the adapter's item-click and context-menu listener, so row taps land in onItemClick and row
 * menus in onCreateItemContextMenu.
 */
public class Audio454721 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean isParentReachable() {
		// The check goes through the static activityHelper, one instance shared by every
		// Audio454721.
		return activityHelper.check(this, "material");
	}

	// AndromoActivity overrides
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio454721_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// The empty body does not call super, so any handling AndromoActivity has for this
		// callback is skipped on this screen.
		return;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returns false; the control colors are set by applyColorTheme and onToolbarSwatchReady in
		// this class.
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
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate comes first because the lookups below need the content view, which this
		// method does not set itself.
		super.onCreate(savedInstanceState);
		// Fetched here because onStart, which follows onCreate, registers every receiver through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio454721_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its layout.
			// onToolbarSwatchReady relies on that id to find R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (null == v) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because setPlayPauseVisible swaps their visibility;
		// the null checks let a layout without them still load.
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
		// The other buttons are not kept; onClick tells them apart by view id.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip a relayout on updates.
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app name id has not been resolved yet. It is resolved once and then reused
		// for the share fallback text.
		if (appNameId == -1) {
			appNameId = AppNameResolver.getAppNameResId(this);
		}
		// showingInfo becomes true when a track info dialog was open or its lookup was pending; it
		// later selects a max playlist age of 0 instead of one day.
		boolean showingInfo = false;
		// The keys read here mirror those written in onSaveInstanceState. A missing boolean reads
		// as false, and the scroll offset defaults to 0.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				showingInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle also refills the title view that came with
			// the new layout.
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// AutoPlayTrack holds a row index to start, or -1 when absent. It is used once, by
		// refreshAdapter or onServiceConnected, whichever first has both a list and a bound
		// service.
		if (null != intent) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// Picks the playlist source. If the playlist manager is idle, isExpandable decides
		// whether the list is expandable. An expandable list is loaded asynchronously by the
		// manager and arrives through PlaylistManagerReceiver. Any other list is built
		// synchronously from the resource arrays.
		if (!Audio454721_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio454721_track_types,
					R.array.Audio454721_track_files);
			if (playlistExpandable) {
				// An expandable list keeps the refresh action in the options menu.
				needRefreshAction = true;
				// Worked value: with no dialog state the manager gets kDefaultMaxPlaylistAge, 1000
				// * 60 * 60 * 24 = 86,400,000 ms; with dialog state it gets 0.
				long age = (showingInfo) ? 0 : kDefaultMaxPlaylistAge;
				loadPlaylist(age);
			} else {
				// The builder takes files, titles, descriptions and types from four parallel
				// resource arrays, plus the modes stored in preferences. refreshAdapter then shows
				// the list at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = kPlaylistFile;
				builder = builder.addTracks(this, R.array.Audio454721_track_files,
						R.array.Audio454721_track_titles, R.array.Audio454721_track_descriptions,
						R.array.Audio454721_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes expandability. After
			// recreation the value restored from the bundle stands, and the list is left to the
			// manager's broadcasts.
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio454721_track_types,
						R.array.Audio454721_track_files);
			}
			if (Audio454721_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet in onCreate, so showRefreshing only sets
				// startProgressWhenReady, and onCreateOptionsMenu expands the refresh item later.
				showRefreshing();
			}
		}
		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyColorTheme to take the color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Colors the control buttons and time labels: normalColor for most, accentColor for the
	 * shuffle and repeat indicators. A textColor of -1 means none was supplied, so the toolbar
	 * theme's primary color is used. As an int, -1 is 0xFFFFFFFF, so opaque white also takes that
	 * path. If the theme attribute does not resolve, the previous normalColor stays. accentColor
	 * starts as normalColor and becomes the theme's secondary color when the attribute resolves.
	 */
	private void applyColorTheme(int textColor) {
		int attr;
		if (textColor == -1) {
			attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
			}
		} else {
			normalColor = textColor;
		}
		accentColor = normalColor;
		attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (0 != attr) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), normalColor);
		}
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (null != imgView) {
			imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (null != imgView) {
			imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(normalColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (null != imgView) {
			imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (null != imgView) {
			imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// A vibrantColor of -1 means the swatch had no color. The controls background then stays
		// as it was, but the text and icon colors are still reapplied.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout mcLinearView = (LinearLayout) findViewById(R.id.music_controls);
			if (mcLinearView != null) {
				mcLinearView.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * Worked: "Audio" lowercased is "audio", and the suffix gives "audio_event".
	 */
	private static String getEventKey() {
		String key = "Audio";
		key = key.toLowerCase();
		key = key + "_event";
		return key;
	}

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Binding and registration happen here and are undone in onStop, so the screen holds the
	 * services and receivers only while it is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// binding is set before bindService because onServiceConnected arrives later, and until
		// then playerBound is false. Together the two flags stop a second onStart from binding
		// twice and let onStop unbind a connection that is still pending.
		if (!playerBound && !binding) {
			binding = true;
			Intent intent = new Intent("com.cysatro.laguNatal.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is the same value that the other start intents and
			// audioService.playerType use in this class.
			intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in cacheConnection.onServiceConnected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so each start registers it once.
		if (null == serviceReceiver) {
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.broadcast.STATE_CHANGED");
			filter.addAction("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cysatro.laguNatal.broadcast.POSITION_CHANGED");
			filter.addAction("com.cysatro.laguNatal.broadcast.TRACK_CHANGED");
			filter.addAction("com.cysatro.laguNatal.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (null != serviceReceiver) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cysatro.laguNatal.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (null == cacheReceiver) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the player connects, audioService is null and this shows the empty no-track
		// state; onServiceConnected calls it again once the service is there.
		updatePlayerUi();
	}

	/**
	 * Only an expandable list is refreshed on return. An EXPANDED status fetches and expands it
	 * again, a SAVED one reloads the saved file with a one-day max age, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio454721_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long age = kDefaultMaxPlaylistAge;
				loadPlaylist(age);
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
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Teardown order: the list is saved first; then the cache pass, which reads cacheService, is
	 * cancelled before the services are unbound; the receivers are removed last.
	 */
	@Override
	protected void onStop() {
		super.onStop();  // Always call the superclass method first

		// Save playlist
		if (playlistExpandable && !Audio454721_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel task
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from service
		if (playerBound || binding) {
			// Unbinding while only binding is set also drops the pending connection.
			unbindService(playerConnection);
			playerBound = false;
			binding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregister broadcast receivers
		if (null != serviceReceiver) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (null != cacheReceiver) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The views are dropped so that setTrackTitle and updatePlayerUi look them up again after
		// the next start.
		titleView = null;
		progressBar = null;
		// hideRefreshing also clears startProgressWhenReady, so a pending refresh request does not
		// survive the stop.
		hideRefreshing();
	}

	@Override
	protected void onDestroy() {
		// The track info lookup is cancelled here rather than in onStop, so it can still complete
		// while the screen is only stopped.
		if (null != pendingTask) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Retaining activity state for configuration changes

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is saved only when non-null; otherwise onCreate reads null and no lookup is
		// restarted.
		if (null != pendingItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view and saved only while the info
		// dialog is shown.
		if (showingTrackInfo && null != trackInfoView) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (null != v) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and then save it
	 * to kPlaylistJsonFile. The builder, with no tracks, carries the id and modes and is published
	 * through setCurrentPlaylist before startService. The result comes back to
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both end the refresh state
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454721.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio454721_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = kPlaylistFile;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio454721_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454721_track_files);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454721_track_titles);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454721_track_descriptions);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454721_track_types);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", kPlaylistJsonFile);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Installs the list in the RecyclerView, scrolls to the index that savePlaylistPosition
	 * stored, and starts a pending auto-play track. The first call creates the adapter with this
	 * activity as all three listeners; later calls only swap its playlist.
	 */
	private void refreshAdapter() {
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			// Stored in the activity's own preferences by savePlaylistPosition; 0 when nothing was
			// saved.
			int index = prefs.getInt(kListIndex, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Without a bound service, the pending autoPlayTrack is kept for onServiceConnected.
		if ((null != playlist) && (null != audioService)) {
			if (autoPlayTrack >= 0) {
				Playlist playingList = audioService.getPlaylist();
				boolean isOurList = playlist.isSameAs(playingList);
				// A pending track is started only while the service is stopped, or is paused on
				// a different list; a service that is already playing is not interrupted.
				// autoPlayTrack is cleared either way, so it applies once.
				if (audioService.isStopped() || (audioService.isPaused() && !isOurList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				Playlist playingList = audioService.getPlaylist();
				boolean isOurList = playlist.isSameAs(playingList);
				if (audioService.isStopped() || ((audioService.isPaused() ) && !isOurList)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
		return;
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at position in this list. The list's current index moves first, even when
	 * nothing can play yet. The service then gets this list and a start intent with TRACK_INDEX;
	 * starting it, besides binding, keeps it running after unbind. Without a binding the same
	 * intent is bound and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
		// With no adapter, no item at that position or no bound service, the call ends after the
		// index change.
		if ((null == item) || (null == audioService)) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setAutoplay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
		startService(intent);

		// titleView is cleared so that the next setTrackTitle looks the view up again.
		titleView = null;
		if (!playerBound) {
			binding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	

	/**
	 * Shuffle and repeat modes live in the named preferences file kPrefName, apart from the
	 * activity-only file that holds the scroll position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(kPrefName, Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local list and the icon, then stores its enum
	 * name; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(kRepeatPref, mode.name());
				editor.commit();
			}
		}
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reorders the local list and redraws it. Turning it off only records the
	 * mode; nothing is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows show the new order, so a tap plays the track its row names.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local list or its order
				// differs from the local one. It takes the new mode whatever list it holds.
				boolean reshuffle = (null != playlist) ? (!servicePlaylist.hasSameOrder(playlist)) : true;
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(kPlaylistModePref, mode.name());
				editor.commit();
			}
		}
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored enum name, OFF when absent. Enum.valueOf throws IllegalArgumentException
	 * for a name that is not a RepeatMode constant. The fallbacks to the list, the service or OFF
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (null != prefs) {
			String value = prefs.getString(kRepeatPref, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (null != prefs) {
			String value = prefs.getString(kPlaylistModePref, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first fully visible row; NO_POSITION (-1), as on an empty list, becomes 0.
	 * Example: with rows 3 to 9 fully visible it stores 3, which refreshAdapter later scrolls to.
	 */
	private void savePlaylistPosition() {
		if (null == layoutManager) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putInt(kListIndex, index);
				if (null != playlist) {
					editor.putString(kPlayerStatePref, playlist.playbackState.name());
					editor.putInt(kCurrentTrackPref, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
		return;
	}

	/**
	 * Builds the bar menu. Share is forced into the bar with its icon or removed, and refresh is
	 * kept only for expandable lists. refreshItem is captured here because showRefreshing needs
	 * it, and a request made before the menu existed is honored now through
	 * startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Start progress?
			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu is shown, so the checked shuffle and repeat entries follow modes
	 * changed by the indicator buttons. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				int itemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(itemId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			SubMenu submenu = item.getSubMenu();
			if (null != submenu) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: break;
				}
				item = submenu.findItem(itemId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Handled items return true, and items left false go on to super. The shuffle entries apply
	 * their mode and still go to super. The repeat entries go to super unchanged when there is no
	 * list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.refresh: {
			// The scroll position is saved first, since refreshAdapter scrolls back to it when the
			// expanded list arrives.
			savePlaylistPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.share: {
			// The text comes from the first of these that applies: the service's current title and
			// url, then the local list's current item through buildShareText, then the app name.
			// Example: title "Carol" and url "a.mp3" give listening_to("Carol") followed by "
			// a.mp3", with the url outside the formatted string; buildShareText wraps the url as
			// well.
			String shareText = "";
			if (null != audioService && audioService.hasTrack()) {
				String title = audioService.getCurrentTitle();
				// A title equal to the no_track placeholder counts as no title.
				if ((null != title) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((null != currentItem) && currentItem.hasUrl()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.url;
				}
			} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = buildShareText(currentItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		}
		default:
			result = false;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * True when audioService is set and its list isSameAs the local one, whether playing, paused
	 * or stopped. The controls, the seek bar and the receivers consult it before acting on the
	 * service.
	 */
	private boolean isPlaybackActive() {
		boolean isActive = false;
		if ((null != audioService) && (null != playlist)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				isActive = true;
			}
		}
		return isActive;
	}


	/**
	 * Each entry stores the row position as its item id and the action as its group id, which
	 * onContextItemSelected reads back. A null item still gets a menu, under a generic title and
	 * without the track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((null == playlist) || (!playlist.isValidIndex(position))) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		boolean isValid = (null != item);
		if (isValid) {
			menu.setHeaderTitle(item.title);
			menu.add(MENUGROUP_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when isPhoneCapable returns true; saveToMedia checks again.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(MENUGROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENUGROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENUGROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENUGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Context items carry the row position as the item id and the action as the group id, both set
	 * in onCreateItemContextMenu. An id of -1 is not a row item and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// The lookup starts in onPrepareDialog for KDialog_GettingTrackInfo, which reads
			// pendingItem, so pendingItem is set before showDialog.
			case MENUGROUP_TRACKINFO:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						audioItem.trackType.isLive();
						pendingItem = audioItem;
						showDialog(KDialog_GettingTrackInfo);
					}
				}
				return true;
			case MENUGROUP_SHARE: if (shareEnabled) {
					Intent intent = null;
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
					}
				} break;
			// Request types 1, 2 and 3 equal the group constants and map to ringtone, notification
			// and alarm in checkWritePermission and onRequestPermissionsResult. Settings write
			// access is checked first; without it the user is sent to the system page, and
			// onActivityResult resumes the chain.
			case MENUGROUP_RINGTONE: if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkWritePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				} break;
			case MENUGROUP_NOTIFICATION: if (notificationEnabled) {
					if (canWriteSettings()) {
						checkWritePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				} break;
			case MENUGROUP_ALARM: if (alarmEnabled) {
					if (canWriteSettings()) {
						checkWritePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				} break;
			case MENUGROUP_PLAY:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case MENUGROUP_PLAY_NOW:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			case MENUGROUP_PAUSE:
				if ((null != audioService) && (null != playlist)) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				} break;
			case MENUGROUP_STOP:
				if ((null != audioService) && (null != playlist)) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				} break;
			// On the current track, the player seeks to 0 and the stored cache progress is reset.
			// On any other row, only the cache progress for its url is reset, and only when a
			// cache service is bound.
			case MENUGROUP_REWIND:
				if ((null != audioService) && (null != playlist)) {
					boolean redraw = false;
					boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
					if (isMatch && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						redraw = true;
					} else if (null != cacheService) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						redraw = true;
					}
					if (redraw) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				} break;
			// Queues a download that starts playback when it is done. playIntent carries the row,
			// the list id, the manager prefix, the title and a nested PendingIntent that reloads
			// the saved JSON list. Each PendingIntent gets its own IdGenerator.next() request
			// code, so one download's intent does not take the place of another's. A bound cache
			// service receives it directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
			// the cache service.
			case MENUGROUP_DOWNLOAD_AND_PLAY:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items can be downloaded; other rows do nothing.
					if ((null != audioItem) && (audioItem.isCacheable() && (!audioItem.trackType.isLive()))) {
						int requestId = IdGenerator.next();
						Playlist currentList = playlist;
						String downloadName = audioItem.title;
						Intent playIntent = new Intent("com.cysatro.laguNatal.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
						if (null != currentList) {
							playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_MANAGER_PREFIX", Audio454721_PlaylistManager.getActionPrefix());
						if ((null != downloadName) && (!downloadName.isEmpty())) {
							playIntent.putExtra("com.cysatro.laguNatal.extra.TITLE", downloadName);
						}
						Intent loadIntent = Audio454721_PlaylistManager.createLoadIntent(this, kPlaylistJsonFile);
						playIntent.putExtra("com.cysatro.laguNatal.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (null != pendingIntent) {
							if (null != cacheService) {
								cacheService.startDownload(audioItem.url, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", true);
								intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				} break;
			case MENUGROUP_DOWNLOAD:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if ((null != audioItem) && (audioItem.isCacheable() && (!audioItem.trackType.isLive()))) {
						if (null != cacheService) {
							cacheService.requestDownload(audioItem.url);
						} else {
							Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.cysatro.laguNatal.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				} break;
			case MENUGROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if ((null != playlist) && (null != cacheService)) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						cacheService.cancelDownload(audioItem.url);
					}
				} break;
			case MENUGROUP_DELETE:
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						if (null != cacheService) {
							cacheService.deleteCached(audioItem.url);
						} else {
							Intent intent = new Intent("com.cysatro.laguNatal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cysatro.laguNatal.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				} break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}


	/**
	 * Second step for setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request type and row
	 * go into fields first, because the rationale dialog, the permission prompt and the settings
	 * page answer later through callbacks. With the permission already held, saveToMedia runs at
	 * once and both fields return to -1, meaning nothing is pending.
	 */
	private void checkWritePermission(int requestType, int requestIndex) {
		requestCode = requestType;
		this.requestIndex = requestIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio454721.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								requestCode = -1;
								Audio454721.this.requestIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						requestCode = -1;
						Audio454721.this.requestIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					saveToMedia(requestIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveToMedia(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveToMedia(requestIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			requestCode = -1;
			this.requestIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * An empty grantResults, as when the prompt is interrupted, is treated as denied. Only index 0
	 * is read because one permission is requested. The pending request is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToMedia(requestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToMedia(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					saveToMedia(requestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.requestCode = -1;
		this.requestIndex = -1;
	}

	/**
	 * First step for setting a sound where writing system settings needs special access. OK opens
	 * the system page for this package with request code 50, and onActivityResult continues with
	 * checkWritePermission if access was granted.
	 */
	private void requestWriteSettings(int requestType, int requestIndex) {
		requestCode = requestType;
		this.requestIndex = requestIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cysatro.laguNatal"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						requestCode = -1;
						Audio454721.this.requestIndex = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				requestCode = -1;
				Audio454721.this.requestIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Below API 23 (M), WRITE_SETTINGS is granted at install, so no special access is needed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Dialog 2 fills its views from the fields in onPrepareDialog, which showDialog(2) runs.
	 */
	void updateTrackInfoViews() {
	}

	/**
	 * New information opens scrolled to the top, as in onTrackInfoLoaded.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the lookup callbacks. The pending fields are cleared at once, and the dialog work
	 * is posted to handler, which was created with the activity on the main thread. Removing the
	 * progress dialog and showing the info dialog therefore run on the UI thread, whichever thread
	 * calls this.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(KDialog_GettingTrackInfo);
					updateTrackInfo(item, trackInfo);
					// A fresh info dialog opens at the top; onSaveInstanceState later records the
					// user's scroll.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(KDialog_TrackInfo);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * False for a null url or one equal to lastBadUrl; onPrepareDialog then skips the metadata
	 * fetch for that live stream.
	 */
	private boolean isNewUrl(String url) {
		return (null != url) && (!url.equals(lastBadUrl));
	}

	/**
	 * Managed dialogs are created once per id and then reused. onPrepareDialog fills them on each
	 * show, and removeDialog drops the cached one so that the next show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case KDialog_TrackInfo:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing by OK or by cancel clears showingTrackInfo, so
							// onSaveInstanceState stops recording the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case KDialog_GettingTrackInfo:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the lookup and removes the dialog, so the next
					// request builds a fresh dialog and starts a new lookup.
					if (null != pendingTask) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(KDialog_GettingTrackInfo);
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
	 * For the info dialog, each section is shown only when its field is non-empty; otherwise its
	 * heading, rule and text are hidden. updateTrackInfo sets artist, album and year to empty
	 * strings, so after a fresh lookup those sections stay hidden. For the wait dialog, the lookup
	 * for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == KDialog_TrackInfo) {
			if ((showingTrackInfo) && (null != trackInfoView)) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != view) {
					if ((null != trackTitle) && (trackTitle.length() > 0)) {
						view.setText(trackTitle);
					} else {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((null != trackArtist) && (trackArtist.length() > 0)) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistText) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if ((null != trackAlbum) && (trackAlbum.length() > 0)) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumText) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if ((null != trackYear) && (trackYear.length() > 0)) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearText) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				if ((null != trackShoutcast) && (trackShoutcast.length() > 0)) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastText) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((null != trackDescription) && (trackDescription.length() > 0)) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scroll) {
							// The scroll is posted so that it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
							// recreation.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == Audio454721.KDialog_GettingTrackInfo) {
			// pendingItem is restored from the bundle, so a wait dialog shown again after
			// recreation starts its lookup again here.
			final AudioItem item = pendingItem;
			if (null != item) {
				// Live streams fetch stream metadata unless the url matches lastBadUrl; in that
				// case the dialog opens at once with empty info.
				if (item.trackType.isLive()) {
					if (isNewUrl(item.url)) {
						pendingItem = item;
						Audio454721_DownloadFinishedCallback callback = new Audio454721_DownloadFinishedCallback(this, item);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(item.url);
					} else {
						onTrackInfoLoaded(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					Audio454721_RetrieveTrackInfoCallback callback = new Audio454721_RetrieveTrackInfoCallback(this, item);
					// Asset tracks are opened with openFd under the list's folder. Folder "songs"
					// and url "a.mp3" open "songs/a.mp3", and a null or empty folder opens
					// "a.mp3". An IOException, such as a missing asset, drops the task and posts
					// Audio454721_ShowTrackInfoDialogRunnable for the item.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String fileName = item.url;
							String folder = (null != playlist) ? playlist.folder : null;
							if ((null != folder) && (!"".equals(folder))) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (null != handler) {
								handler.post(new Audio454721_ShowTrackInfoDialogRunnable(this, item));
							}
						}
					} else {
						// Other tracks pass their url to FileInfoTask.
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// With no pending item, Audio454721_GetTrackInfoFailedRunnable is posted instead.
				if (null != handler) {
					handler.post(new Audio454721_GetTrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Request code 50 comes back from the settings page opened by requestWriteSettings. Granted
	 * access with a stored request moves on to the storage permission step, and refused access
	 * drops the request. Every code, 50 included, also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.requestCode != -1) && (requestIndex != -1)) {
					checkWritePermission(this.requestCode, requestIndex);
				}
			} else {
				this.requestCode = -1;
				requestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A null TelephonyManager counts as phone-capable; PHONE_TYPE_NONE, the value for a device
	 * without a phone radio, does not.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return null == manager || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in turn for mounted external storage, a list, a valid row, a non-live track and, for
	 * ringtones, phone capability; the first failure shows a toast and returns. The work itself
	 * goes to SetRingtoneService with the item, the list folder and the RingtoneManager type.
	 */
	private void saveToMedia(int listPosition, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem audioItem = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
		if (null == audioItem) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.trackType.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if ((!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cysatro.laguNatal.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used by saveToMedia have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds "title (artist, album, year) url", skipping empty parts. For example, title "Silent
	 * Night", artist "Choir", no album, year "1990" and url "song.mp3" give "Silent Night (Choir,
	 * 1990) song.mp3". An empty title falls back to the url alone. A non-empty result is wrapped in
	 * listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (null != item) {
			String title = item.title;
			if ((null != title) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (null != artist) && artist.length() > 0;
				boolean hasAlbum = (null != album) && album.length() > 0;
				boolean hasYear = (null != year) && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				// title is non-empty in this branch, so a url follows it after one space.
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}
				shareText = title;
			} else {
				String url = item.url;
				if ((null != url) && (url.length() > 0)) {
					shareText = item.url;
				}
			}
		}
		if (shareText.length() > 0) {
			shareText = getString(R.string.listening_to, shareText);
		}
		return shareText;
	}

	// Click Listeners

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped control; a null view is ignored.
		if (null == v) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands the local list to the service and starts it at the list's current index,
			// or at 0 when there is no list.
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.cysatro.laguNatal.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When this list is loaded in the service, previous and next go to the service.
			// Otherwise only the local current index moves and the rows redraw; nothing plays.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, each with its own toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			String message = null;
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Set from the swatch's vibrant color in onToolbarSwatchReady and painted as the controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Color for most controls. The default stays until applyColorTheme resolves a theme color or
	 * receives a swatch color.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with no_track to decide whether a new title may replace it.
	 */
	private String statusText;
	
	/**
	 * playerBound is true once the player connection completes; binding is true from bindService
	 * until onStop. Either one makes onStop unbind.
	 */
	private boolean playerBound = false;
	private boolean binding = false;
	/**
	 * The ringtone, notification, alarm and share entries of the row menu are added and handled
	 * only while their flag is true. shareMenuShown decides whether the share action appears in
	 * the bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Set when showRefreshing ran before the menu existed, so that onCreateOptionsMenu expands the
	 * refresh item then. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the menu; set for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the list comes from the playlist manager rather than the resource arrays. It
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The list on screen. It may be replaced by the service's instance in onServiceConnected or by
	 * the manager's in PlaylistManagerReceiver, after which the holders share one object.
	 */
	private Playlist playlist;
	
	/**
	 * Taken from the binder in the connections; null until the first connection and cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	int appNameId = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver serviceReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * The cache pass in flight. syncCache cancels it before starting a new one, and onStop cancels
	 * it too.
	 */
	private CacheStatusTask cacheTask;
	
	/**
	 * Visibility phase of the current time label while it blinks.
	 */
	private boolean blinkOn = false;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;
	private SeekBar progressBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Refresh item of the bar menu; null before the menu exists or when the list is not
	 * expandable.
	 */
	private MenuItem refreshItem;

	private static final String kPrefName = "com.cysatro.laguNatal.AudioActivity";
	private static final String kPlaylistFile = "Audio454721/playlist_881290_495624_454721";
	private static final String kPlaylistJsonFile = "Audio454721_playlist.json";
	private static final String kRepeatPref = "REPEAT_MODE";
	private static final String kPlaylistModePref = "PLAYLIST_MODE";
	/**
	 * listIndex, playerState and currentTrack go to the activity's own preferences, not to
	 * kPrefName.
	 */
	private static final String kListIndex = "listIndex";
	private static final String kPlayerStatePref = "playerState";
	private static final String kCurrentTrackPref = "currentTrack";

	
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	
	/**
	 * -1 means no sound request is pending. Otherwise these hold the request type (1 ringtone, 2
	 * notification, 3 alarm) and its row across the dialogs, the permission prompt and the
	 * settings page.
	 */
	private int requestCode = -1;
	private int requestIndex = -1;

	private static final long kDefaultMaxPlaylistAge = 1000 * 60 * 60 * 24; // 1 day

	private int lastRotation = -1;

	/**
	 * Row to start once the list and the service are both ready; -1 for none.
	 */
	private int autoPlayTrack = -1;

	private boolean autoPlayFirst;

	/**
	 * On connect, the service is stored, the UI is refreshed, and the time label blinks if this
	 * list is paused. A service with no list or an empty one is given ours; one holding the same
	 * list replaces ours, so the activity, adapter and service work on one object. A pending
	 * autoPlayTrack then plays, and the mode icons are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			updatePlayerUi();
			if ((null != audioService) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (null != blinkHelper) {
					blinkHelper.start();
				}
			}
			if ((null != playlist) && (null != audioService)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoplay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only playerBound is cleared; audioService keeps its last reference.
			playerBound = false;
		}
	};

	/**
	 * The cache service is pointed at its data file, then the list's own file is merged in:
	 * kCacheFilePrefix + ".dat" gives "Audio454721_cache.dat". A cache pass follows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(kCacheFileName);
			cacheService.loadAndMerge(kCacheFilePrefix + ".dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	
	private boolean cacheBound;
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Ids for the managed dialogs; other ids go to super.onCreateDialog.
	 */
	private static final int KDialog_TrackInfo = 2;
	private static final int KDialog_GettingTrackInfo = 3;
	private BackgroundTask cacheListener;

	// Menu groups (for context menu)
	private static final int MENUGROUP_RINGTONE = 1;
	/**
	 * MENUGROUP_RINGTONE to MENUGROUP_ALARM, values 1 to 3, equal the request codes for the
	 * ringtone, notification and alarm steps.
	 */
	private static final int MENUGROUP_NOTIFICATION = 2;
	private static final int MENUGROUP_ALARM = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACKINFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_PLAY_NOW = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_REWIND = 18;
	private static final int MENUGROUP_DELETE = 19;

	/**
	 * Text of the info dialog: filled by updateTrackInfo, saved across recreation and read by
	 * onPrepareDialog.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int trackInfoScrollY;
	private boolean retainingInstance;
	/**
	 * Restored from the bundle; a live url equal to it skips the metadata fetch.
	 */
	volatile String lastBadUrl;
	boolean showingTrackInfo;

	/**
	 * Each run flips the current time label between visible and invisible. It is started while
	 * this list is paused and stopped by stopBlink, which leaves the label visible.
	 */
	private final BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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


	// Settings

	private static final String kCacheFileName = "audio_cache.dat";
	private static final String kCacheFilePrefix = "Audio454721_cache";

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reposts itself every 1000 ms through the seek bar while the service is playing and stops
	 * once it is not. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService) {
				if (null != progressBar) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Update the user interface

	private void updatePlayerUi() {
		// Redraws the player controls from the service; with no seek bar, nothing is done. With no
		// service, or with another list in the service, everything resets to the no-track state.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == progressBar) {
			return;
		}
		if ((null == audioService) || !isPlaybackActive()) {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		progressBar.setEnabled(true);
		if (audioService.hasTrack()) {
			progressBar.setMax(audioService.getDuration());
			// The service title replaces the shown one only when there is no view yet, no text, or
			// the no_track text, so a title from a NOW_PLAYING_TEXT broadcast is kept.
			if ((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				progressBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				progressBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			// A duration of -1, like a position of -1, shows 0:00.
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			// Starts the progressUpdater loop.
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			progressBar.setProgress(0);
		}
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser filters out the setProgress calls from the updater and the broadcasts.
				// A drag updates the time label but seeks only while this list is in the service.
				if (fromUser && null != audioService) {
					if (isPlaybackActive()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});
		setPlayPauseVisible(audioService.isPlaying());
	}

	// Playlist

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load kPlaylistJsonFile, passing maxAge in milliseconds.
		// PlaylistManagerReceiver takes the loaded list, and on PLAYLIST_NOT_LOADED it expands the
		// list from the resource arrays instead.
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454721.PlaylistManager.action.LOAD", null,
				this, Audio454721_PlaylistManager.class);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", kPlaylistJsonFile);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		// The shown list reaches the manager through setCurrentPlaylist; the intent carries only
		// the file name.
		Intent intent = new Intent("com.cysatro.laguNatal.Audio454721.PlaylistManager.action.SAVE", null,
				this, Audio454721_PlaylistManager.class);
		intent.putExtra("com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", kPlaylistJsonFile);
		Audio454721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Player buttons

	private void setPlayPauseVisible(boolean playing) {
		// Pause shows only when the service is playing and holds this list; while a different list
		// plays, play stays visible here.
		boolean showPause = playing && isPlaybackActive();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != imageButton) {
			// SHUFFLE tints the icon with normalColor and keeps the current drawable; the other
			// modes reset the drawable and use accentColor.
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			// ONE_TRACK switches to the repeat-one drawable. Both repeat modes end in normalColor,
			// and OFF ends in accentColor.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		if ((null != text) && (text.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
		return;
	}

	// Time

	private void setTotalTime(String value) {
		// The time views are looked up once and cached; onStop does not clear them.
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String value) {
		// statusText is set even without a view, so the saved state keeps the latest title.
		statusText = value;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(value);
		}
	}

	// Refreshing

	private void showRefreshing() {
		// Without a menu yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
		if (null != refreshItem) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		if (null != refreshItem) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Other stuff
	final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Runs on a background thread and reaches the list and the services through activity,
		 * which must be set before execute. For each row it checks the cache entry against the
		 * files on disk and against what the service plays. It also re-requests downloads for
		 * queued rows while the network is available and returns whether any entry changed.
		 */
		Audio454721 activity;

		@Override
		protected void onCancelled() {
			return;
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((null != activity.playlist) && (null != activity.cacheService)) {
				// onWifi gates the file check, so off Wi-Fi every kept or downloaded
				// entry counts as not cached.
				boolean onWifi = NetworkChecker.isWifiConnected();
				boolean canDownload = NetworkChecker.isAvailable();
				if (null != activity.audioService) {
					// matches tells whether the service holds this list; only then can a row be
					// the playing one.
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in so matches never
					// matches.
					AudioItem playingItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (null == item) {
							continue;
						}
						String url = item.url;
						boolean urlMatches = item.matches(playingItem);
						if (activity.cacheService.containsEntry(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								boolean cached = onWifi && isCachedFile(cacheItem.path);
								if (!cached) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = onWifi && isCachedFile(cacheItem.path);
								if (cached) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A queued entry is requested again once the network is up. A PLAYING
							// or STREAMING entry that is not the service's current track becomes
							// STOPPED.
							if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.trackType.isLive()) {
									activity.cacheService.requestDownload(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!matches || !urlMatches) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves it as it is. Example:
						// streaming row 2 marks row 2 STREAMING, and a stale PLAYING on row 5
						// becomes STOPPED.
						if (matches && urlMatches) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run.
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (null == item) {
							continue;
						}
						String url = item.url;
						if (activity.cacheService.containsEntry(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								boolean cached = onWifi && isCachedFile(cacheItem.path);
								if (!cached) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = onWifi && isCachedFile(cacheItem.path);
								if (cached) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The rows redraw on the UI thread only when the pass changed something and was not
			// cancelled.
			if (!isCancelled() && changed && (null != activity.recyclerView)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		private boolean isCachedFile(String fileName) {
			// Resolves the name through the cache service's path; a null or empty name counts as
			// not cached.
			if ((activity.cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
				String filePath = activity.cacheService.getCachePath(fileName);
				File file = new File(filePath);
				if (file.exists()) {
					return true;
				}
			}
			return false;
		}
	}

	private void updateTrackInfo(AudioItem item, StreamInfo trackInfo) {
		// Fills the info dialog fields. Live metadata appends the song after a blank line: item
		// "Radio" and song "Carol" give "Radio", two line separators, then "Carol". trackShoutcast
		// lists the online status (serverStatus non-zero), the listeners, the peak, the maximum
		// and the bitrate. StreamInfo.empty() is compared by reference, because onPrepareDialog
		// passes that instance.
		if ((null != trackInfo) && (trackInfo != StreamInfo.empty())) {
			String newLine = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			int serverStatus = trackInfo.serverStatus;
			int statusId = (serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			trackShoutcast = getString(statusId) + newLine +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are cleared here, which hides their sections in the dialog.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void resetProgress() {
		// Reset progress after stopping playback
		if (null == progressBar) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != progressBar) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands newList to the service and carries the playing position across. Callers assign
	 * playlist = newList before calling, so the isEqualTo test compares the service list with the new
	 * one.
	 */
	private void syncPlaylist(Playlist newList) {
		if ((null == audioService) || (null == newList)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (null != servicePlaylist) {
			Playlist.syncState();
			// A service list that differs from this one is left alone unless it is the same list
			// by isSameAs; in that case the service's position is carried over.
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSameAs(newList)) {
					return;
				}
				// The service index is used as it is, unless it is -1 or points at another track.
				// Then the current item is looked up in newList, first by item and then by url.
				// Example: with service index -1, current url "b.mp3" and no item match,
				// indexOfUrl finds 5, so row 5 becomes current.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (null != item) {
						index = newList.indexOf(item);
						if (index == -1) {
							index = newList.indexOfUrl(item.url);
						}
					} else {
						index = -1;
					}
				}
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state, and the service then gets the new
			// list.
			newList.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = 0;
		return;
	}

	private void updateIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Our BroadcastReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts that arrive while another list is in the service are ignored, so the controls
		 * follow playback of this list only.
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.cysatro.laguNatal.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.cysatro.laguNatal.extra.STATE");
				intent.getIntExtra("com.cysatro.laguNatal.extra.PLAYER_TYPE", 0);
				// Playing refreshes the whole UI. Stopped resets progress and blanks a shown
				// title. Paused shows play and blinks the time. Preparing shows the service title
				// with pause visible and progress at zero.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						updatePlayerUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					case Stopped: {
						resetProgress();
						setPlayPauseVisible(false);
						stopBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused: {
						setPlayPauseVisible(false);
						if (null != blinkHelper) {
							blinkHelper.start();
						}
						break;
					}
					case Preparing: {
						if (null != audioService) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (null != progressBar) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default: break;
				}
				// The cache pass runs after every state change, so row markers and menus follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.cysatro.laguNatal.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != progressBar) {
					// The progress takes SEEK_POSITION, or 0 when it is missing.
					int position = intent.getIntExtra("com.cysatro.laguNatal.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.cysatro.laguNatal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.cysatro.laguNatal.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. With the service stopped, a non-empty text blanks
				// a shown title instead of replacing it.
				if ((null == title) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.cysatro.laguNatal.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cysatro.laguNatal.extra.ERROR_MESSAGE");
				// An error message takes the title line.
				if (null != error) {
					setTrackTitle(error);
				}
			}
			return;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cysatro.laguNatal.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cysatro.laguNatal.SetRingtoneService.ERROR".equals(action);
			}
			return;
		}
	}

	void stopBlink() {
		// The blink is stopped only once the time view exists, and the label is left visible so
		// that it does not end hidden.
		if ((null != blinkHelper) && (null != currentTimeView)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The row of the track shows the download at once; the pass then reconciles the rest.
			// A status change only redraws, as the pass sets statuses itself.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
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
		if (null != cacheTask) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStatusTask();
		// activity is set before execute because doInBackground reads it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Takes a loaded or expanded list from the manager's static current playlist.
			if ("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// inPlaylist is computed before playlist is replaced. It is true when the service
				// has no list or holds this one, and false without a service.
				boolean inPlaylist = (audioService != null) ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist) : false;
				// The stored modes override the ones the new list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio454721_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio454721.this.syncPlaylist(playlist);
					refreshAdapter();
					updateIcons();
					syncCache();
					// The freshly loaded list is saved again through the manager.
					savePlaylist();
					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerUi();
					if ((null != audioService) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (null != blinkHelper) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean inPlaylist = (audioService != null) ? (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio454721_PlaylistManager.getCurrentPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio454721.this.syncPlaylist(playlist);
					refreshAdapter();
					updateIcons();
					syncCache();
					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Ends the refresh state, even when no list came back.
				hideRefreshing();
			} else if ("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.cysatro.laguNatal.Audio454721.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cysatro.laguNatal.PlaylistManager.extra.STATUS");
				if (null != status) {
					// Only an expansion error needs action, which is ending the refresh state.
					// PlaylistStatus.valueOf throws for an unknown name.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshing();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

}
