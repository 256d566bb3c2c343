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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454808_PlaylistManager extends IntentService
{
	/**
	 * Default age limit for ACTION_LOAD when the intent has no max-age extra: 24 * 60 * 60 * 1000
	 * = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000; //24 hours
	/**
	 * Held statically so it outlives this service instance, which IntentService stops once its
	 * queue is empty. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * These fields are volatile because onHandleIntent runs on the worker thread while
	 * onStartCommand and onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared for this instance, so every later LOAD or EXPAND
	 * still queued also ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is only used for the worker thread.
	 */
	public Audio454808_PlaylistManager()
	{
		super("Audio454808_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist sharedPlaylist)
	{
		Audio454808_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Broadcasts sent through this manager stay inside the app's own process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running load is not cancelled while status is SAVING, because during a save loadTask holds
	 * the saver created in savePlaylist.
	 */
	@Override
	public void onDestroy() 
	{
		// Cancel the PlaylistLoader and PlaylistBuilder task if they are loading
		if((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only reach it
		// after every request queued ahead of it had finished.
		if(intent != null)
		{
			if (Audio454808_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if(loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED; 
				}
				if(expandTask != null)
				{
					expandTask.cancel(); 
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, CANCEL included, and onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intent options
	 */

	private static final String ACTION_PREFIX = "com.cysatro.laguNatal.Audio454808.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts; getActionPrefix returns only the
	 * action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.cysatro.laguNatal.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Pass this action to the onStartCommand(Intent,int,int) of this Service
	 * if you wish to request that it cancel the currently running asynchronous
	 * task.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast actions
	 */
	
	/**
	 * A PlaylistLoader has finished loading
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * The PlaylistLoader was unable to load the Playlist
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A PlaylistBuilder has finished expanding
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A PlaylistLoader has finished saving
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * An error has occurred while loading, expanding or saving, or the task was cancelled
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra
	 */
	
	/**
	 * used to specify the name of the file from which the playlist is loaded or into which it is saved.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * used to contain the Playlist id in the broadcast Intents
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * used to contain the PlaylistStatus enum value in the BROADCAST_PLAYLIST_NOT_LOADED
	 * and BROADCAST_ERROR Intents
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Used to contain a value representing the max allowed age (in milliseconds)
	 * of the playlist to be loaded.  If the stored playlist is older than the age
	 * set, then it will not be loaded.  A value of 0 means an unlimited age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Used to specify the resource id of a string array containing the track
	 * filenames used when expanding a Playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Used to specify the resource id of a string array containing a description
	 * for each track used when expanding a Playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used to specify the resource id of a string array containing the title
	 * of each track used when expanding a Playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Used to specify the resource id of a string array containing the type
	 * of each track used when expanding a Playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * If set to <code>true</code>, the file is saved after it finishes expanding.  If set to
	 * <code>false</code> the file is not saved after expanding - ACTION_SAVE must be received
	 * to save the file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one request at a time on the worker thread. Each LOAD, EXPAND and SAVE sets a
		// final status and sends at least one local broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent pass 0, meaning no age limit; senders that
				// omit the extra get the 24-hour default.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				if(filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation takes priority over a successful load: the playlist is dropped and
				// sharedPlaylist is left unchanged.
				if(cancelRequested ||
						(loadTask != null && loadTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				}else if(loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent so receivers calling
						// getSharedPlaylist see the new playlist.
						sharedPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else
				{
					// Reached when the file was stale, missing or unreadable, or when the loader
					// returned no playlist; EXTRA_STATUS tells which.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist returnedPlaylist = null;
				// Read once into a local so the whole expansion works on one snapshot even if
				// sharedPlaylist is replaced meanwhile.
				Playlist basePlaylist = sharedPlaylist;
				if(basePlaylist != null)
				{
					String basePlaylistId = basePlaylist.id;
					// 0 is not a valid resource id, so an omitted extra makes getStringArray throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveFlag = 
							(!("".equals(filename))) ?
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
									false;
					if(cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else 
					{
						if(basePlaylist != null)
						{
							final Resources res = getResources();
							if(res != null)
							{
								expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name); 
								if(expandTask != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder builder = expandTask;
									builder.loadMode = basePlaylist.loadMode;
									builder.shuffleMode = basePlaylist.shuffleMode;
									builder.repeatMode = basePlaylist.repeatMode;
									builder.activityClassName = basePlaylist.activityClassName;
									returnedPlaylist = 
											builder
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Checked before the result, so a cancel that arrives after build() returns
					// still discards the expanded playlist.
					if((expandTask != null) && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						
					}else if(returnedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the base playlist, not the expanded one, before sharedPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(basePlaylist);
						if(returnedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = returnedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
						// then SAVED or ERROR.
						if(saveFlag)
						{
							savePlaylist(returnedPlaylist, filename);
						}
					}else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds now; a null playlist or a missing filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The CANCEL intent is handled in onStartCommand()
			}
		}
	}

	
	/**
	 * Returns the playlist only if it loaded and is within the age limit, otherwise null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader returns null and leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist loadedPlaylist = null;
		loadTask = new Playlist.PlaylistLoader(); 
		if(loadTask != null)
		{
			try
			{
				// Taken before the load, so time spent reading does not count toward the age.
				final long currentTimeInMillisecs = System.currentTimeMillis();
				loadTask.load(this, filename);
				if(!loadTask.isCancelled() && !loadTask.isFailed())
				{
					final long ageInMillisecs = currentTimeInMillisecs - loadTask.timestamp;
					// With a 24-hour limit, a timestamp 90,000,000 ms old is STALE. A negative
					// age, meaning a timestamp in the future, is also STALE. A limit of 0 or less
					// skips the check.
					if((maxAgeInMillisecs > 0) && (ageInMillisecs < 0 ||
							ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}else {
						loadedPlaylist = loadTask.getPlaylist(this);
						setStatus(loadTask.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}else if(loadTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException fileRetrievalExc)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException stringReadingExc)
			{
				stringReadingExc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Ends with SAVED on success, otherwise with ERROR carrying ERROR_SAVING. An IOException from
	 * save is only logged before reaching the error path.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean wasSaved = false;
		if(playlistToSave != null && filename != null && !"".equals(filename))
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);
				// loadTask is reused for the saver, which is why onDestroy leaves it alone while
				// status is SAVING.
				loadTask = new Playlist.PlaylistLoader(playlistToSave);
				if(loadTask != null)
				{
					loadTask.save(this, filename);
					wasSaved = true;
					setStatus(PlaylistStatus.SAVED);
					if(wasSaved)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}catch(IOException stringWritingExc)
			{
				stringWritingExc.printStackTrace();
			}
		}
		if(!wasSaved) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Status is also persisted so readStatus can see it from other components. commit() writes
	 * synchronously, so the value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status2set)
	{
		this.status = status2set;
		// The file name is ACTION_PREFIX without its trailing dot,
		// "com.cysatro.laguNatal.Audio454808.PlaylistManager"; readStatus derives it the same way.
		final SharedPreferences statusPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if(statusPrefs != null)
		{
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status2set.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. A stored name with no matching PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status2read = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = 
				context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if(statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			status2read = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status2read;
	}

	/**
	 * These checks read the last persisted status, not the live field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus curStatus = readStatus(context);
		return (curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING); 
	}

	/**
	 * A max age of 0 means loads started through this helper accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio454808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String basePlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(basePlaylistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the prefix common to the action and broadcast strings of this service
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
