/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * intent action to loadPlaylist, to an expand step that rebuilds the current playlist from four
 * string-array resources, or to savePlaylist. Each load, expand and save records its progress
 * through setStatus, which keeps the status in a field and in shared preferences so the static
 * query methods can read it from any context. The current playlist lives in a static field, which
 * successful load and expand broadcasts overwrite before sending. Cancel intents are acted on at
 * once in onStartCommand on the main thread, and the worker checks the cancel flags after its slow
 * call returns.
 */
package com.cysatro.laguNatal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454725_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX =
		"com.cysatro.laguNatal.Audio454725.PlaylistManager.";
	
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	// The extras use a prefix of their own
	private static final String EXTRA_PREFIX =
		"com.cysatro.laguNatal.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * This is 24 hours (24 × 60 × 60 × 1000 ms). It applies only when a load intent lacks the
	 * max-age extra, and createLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * ACTION_PREFIX without its trailing dot, used as the name of the preferences file where the
	 * status is persisted.
	 */
	private static final String SHARED_PREFS =
		ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance and can be read through getLoadedPlaylist;
	 * setLoadedPlaylist and the loaded and expanded broadcasts replace it.
	 */
	private static Playlist myLoadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader for the current load and also the saver created by savePlaylist, so
	 * onDestroy and cancel reach whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	
	private volatile Playlist.PlaylistBuilder expandTask = null;
	
	/**
	 * Set only by a cancel intent and not cleared in this class, so it lasts for the rest of this
	 * service instance and makes later load and expand intents report cancellation.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio454725_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio454725_PlaylistManager");
	}
	
	
	static void setLoadedPlaylist(Playlist aPlaylist) {
		myLoadedPlaylist = aPlaylist;
	}
	
	
	static Playlist getLoadedPlaylist() {
		return myLoadedPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		// Called by the system when the service is first created
		super.onCreate();
		// Obtained here, before any intent is handled, because every broadcast helper sends
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Called by the system to notify a service that it is no longer used and is being removed.
		// If saving, the save is not cancelled.
		if (myStatus != PlaylistStatus.SAVING) {
			// If loading, cancel the load task.
			if ((loadTask != null) &&
				(loadTask.isRunning() || (loadTask.isPending()))) {
				loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		// If expanding, cancel the expand task
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker processes intents one by one, so
			// a queued cancel would otherwise wait until the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued to the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// IntentService can perform, e.g. ACTION_LOAD
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist loadedPlaylist = null;
			Playlist expandedPlaylist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										DEFAULT_MAX_AGE_MILLISECS);
				// A null filename gives an error broadcast with no filename extra, while an empty
				// one puts the empty string in the extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist from the given filename
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns so that a cancel arriving meanwhile discards
					// even a successfully loaded playlist; loadPlaylist leaves the status at
					// LOADING when the loader reports cancellation.
					if (cancelled ||
						((loadTask != null) && (loadTask.isCancelled())) ||
						((expandTask != null) && (expandTask.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Loaded into memory, so broadcast the result
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a setLoadedPlaylist call during the expand
				// does not change which playlist is rebuilt.
				final Playlist oldPlaylist = myLoadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldPlaylistId = oldPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, and all four must
					// name string arrays for getStringArray to succeed.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (
						("".equals(filename)) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					// Only a cancel received before this point is seen here; a later one reaches
					// expandTask and is checked after the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Load a playlist from the resources
							expandTask =
								new Playlist.PlaylistBuilder(oldPlaylist.id,
															 oldPlaylist.name);
							if (expandTask != null) {
								String [] fileNames =
									resources.getStringArray(filesResId);
								String [] trackTitles =
									resources.getStringArray(titlesResId);
								String [] trackDescriptions =
									resources.getStringArray(descrsResId);
								String [] trackTypes =
									resources.getStringArray(trTypesResId);
								// The old playlist's load, shuffle and repeat modes and its screen
								// carry over. The tracks come only from the four resource arrays.
								Playlist.PlaylistBuilder builder = expandTask;
								builder.loadMode = oldPlaylist.loadMode;
								builder.shuffleMode = oldPlaylist.shuffleMode;
								builder.repeatMode = oldPlaylist.repeatMode;
								builder.activityClassName = oldPlaylist.activityClassName;
								expandedPlaylist = builder
										.addTracks(fileNames, trackTitles,
												   trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// expandTask may have been cancelled from the main thread while the arrays
					// were read or the playlist built, so a cancelled result is dropped and the
					// old id is reported.
					if ((expandTask != null) && (expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist, before the broadcast below
						// replaces the static one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						// Store the expanded playlist
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// Save the expanded playlist to a filename
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				// Saving a playlist is delegated to savePlaylist.  The
				// parameters are obtained from the intent.
				savePlaylist(myLoadedPlaylist,
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - onStartCommand already
				// cancelled loading and/or expanding.
			}
		}
	}
	
	// Cancel load and expand actions are done immediately
	
	/**
	 * Instantiates a loader, asks it to load the requested
	 * filename into a {@link Playlist} object and returns that object.
	 * 
	 * If a positive maximum age is given and the loaded data is older
	 * than that (or dated in the future), the status is set to STALE
	 * and nothing is returned. Otherwise the loaded {@link Playlist}
	 * object is returned and the status is set to FRESH.
	 * 
	 * null is returned if no playlist was loaded.
	 * Check the status property for detailed information about the error.
	 * 
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillis the allowed age, or 0 or less for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		
		loadTask = new Playlist.PlaylistLoader();
		
		if (loadTask != null) {
    		try {
    			// Taken before the load, so the age is measured from when loading started.
    			// Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the
    			// age exceeds the limit and the status becomes STALE.
    			long millisNow = System.currentTimeMillis();
    			loadTask.load(this, filename);
    			// On cancellation the status is left at LOADING and null is returned;
    			// onHandleIntent then reports CANCELLED_LOADING.
    			if (!loadTask.isCancelled()) {
    				if (!loadTask.isFailed()) {
	    				long playlistAge = millisNow - loadTask.timestamp;
	    				// If it's too old, don't load it.
	    				if ((maxAgeMillis > 0) &&
	    					((playlistAge < 0) ||
	    					 (playlistAge > maxAgeMillis))) {
	    					setStatus(PlaylistStatus.STALE);
	    				} else {
	    					retVal = loadTask.getPlaylist(this);
	    					// getPlaylist can itself mark the loader failed, so the failure flag
	    					// is read again; AudioService is notified with whatever getPlaylist
	    					// returned.
	    					setStatus(loadTask.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
	    					AudioService.onPlaylistLoaded(retVal);
	    				}
    				} else {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		
		return retVal;
	}
	
	
	private void savePlaylist(Playlist aPlaylist,
							  String       aFilename) {
		if ((aPlaylist != null) &&
			(aFilename != null) && (!("".equals(aFilename)))) {
			setStatus(PlaylistStatus.SAVING);
			
	    	// The saver is built around the playlist and kept in loadTask, which is the field
	    	// onDestroy checks while the status is SAVING.
	    	loadTask = new Playlist.PlaylistLoader(aPlaylist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(aPlaylist, aFilename);
				// Returns early so that the error path below runs only on invalid arguments or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}
	
	
	private void setStatus(PlaylistStatus aStatus) {
		myStatus = aStatus;
		
		// Written through to shared preferences with commit, which writes synchronously, so static
		// queries from other components see the new status once this returns, even after this
		// service instance is gone.
		final SharedPreferences sharedPrefs =
				getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor =
				sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS,
										  aStatus.name());
				editor.commit();
			}
		}
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
			aContextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null) {
			// Returns UNKNOWN when no status has been stored yet. valueOf throws
			// IllegalArgumentException if the stored text names no PlaylistStatus constant.
			if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
				retVal = PlaylistStatus.valueOf(
							sharedPrefs.getString(
								SHARED_PREFS_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
 		}
		return retVal;
	}
	
	
	static boolean isExpanding(ContextWrapper aContextWrapper) {
		return (getStatus(aContextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		// Reads the preferences once, so both comparisons test the same value.
		PlaylistStatus status = getStatus(aContextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = getStatus(aContextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Every action and broadcast name here starts with this prefix, so receivers can use it to
	 * build or match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static Intent createLoadIntent(Context aContext,
								   String  aFilename) {
		// The explicit component makes the intent reach this service.
		Intent retVal = new Intent(ACTION_LOAD, null,
								   aContext,
								   Audio454725_PlaylistManager.class);
		
		retVal.putExtra(EXTRA_FILENAME, aFilename);
		// 0 disables the age check in loadPlaylist, so loads started through this helper accept a
		// playlist of any age, including one dated in the future.
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return retVal;
	}
	
	
	private void broadcastError(String filename,
							    String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports myStatus, so callers set the failure status before calling; the filename and id
		// extras are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, myStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Local broadcasts reach only receivers registered in this app's process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistLoaded(Playlist aPlaylist, String aFilename) {
		if (aPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that a receiver calling getLoadedPlaylist sees the new
			// playlist.
			myLoadedPlaylist = aPlaylist;
			
			broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	
	private void broadcastPlaylistNotLoaded(String aFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, so receivers can tell why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, myStatus.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistExpanded(Playlist aPlaylist) {
		if (aPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastPlaylistLoaded, the static playlist is replaced before the broadcast
			// goes out.
			myLoadedPlaylist = aPlaylist;
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	
	private void broadcastPlaylistSaved(Playlist aPlaylist, String aFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Only the filename is sent, with no playlist id or status.
		broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
