/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader. It gives up when the load is cancelled, fails or is too old, and
 * otherwise stores the result as the static current playlist. An expand rebuilds that current
 * playlist with tracks from four string-array resources and may save it, and a save writes the
 * current playlist to a file. Status changes go through setStatus, which keeps the value in memory
 * and in a private preferences file so the static helpers can report progress to other components
 * without binding to the service. Cancel requests are caught in onStartCommand on the main thread
 * and flag the loader or expander that the worker thread is running.
 */
package com.cysatro.laguNatal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454721_PlaylistManager extends IntentService {
	// This service's tasks for loading and expanding the playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder for the expand in progress; it is kept in a field so a cancel request or onDestroy,
	 * both on the main thread, can call cancel() on it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy reads it to spare a save in
	 * progress, and the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and read by the load and expand branches on the
	 * worker thread, which is why it is volatile.
	 */
	private volatile boolean cancelled;
	
	// The most recent Playlist loaded by this service
	private static Playlist currentPlaylist;
	
	// So that we can send local broadcasts when the playlist has been loaded
	private android.support.v4.content.LocalBroadcastManager
		broadcastManager;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Audio454721_PlaylistManager() {
        super("Audio454721_PlaylistManager");
    }

    /** @return currentPlaylist */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * @param pl the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist pl) {
    	// Static, so the playlist outlives one service instance and later expand or save requests
    	// can use it; within this class it is replaced after a successful load or expand.
    	currentPlaylist = pl;
    }
	
    @Override
	public void onCreate() {
    	super.onCreate();
    	// Obtained once the service has a context, so every broadcast from the worker thread goes
    	// through this one manager.
    	broadcastManager =
        		android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is writing a file, so it is left alone; otherwise
		// a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null &&
					(this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		
		// An unfinished expand is cancelled whatever the status is.
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread as each intent arrives, before IntentService
    	// queues it, so a cancel takes effect even while onHandleIntent is busy with an earlier
    	// request.
    	final String ACTION_CANCEL =
    			getActionPrefix() + "action.CANCEL";
    	
    	if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// Setting the flag, marking the loader and cancelling the expander lets the worker
			// thread notice the cancel at its next check; stopSelf then stops the service, which
			// leads to onDestroy.
			cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			stopSelf();
		}
    	
    	// The cancel intent is still handed on and queued, and onHandleIntent treats it as a
    	// no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This is a long-running operation, which is why
     * it runs on a local thread and broadcasts progress
     * to interested clients.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Action and broadcast names must match those built by senders such as
            // createLoadIntent and by the receivers of these broadcasts.
            final String ACTION_LOAD = getActionPrefix() +
            		"action.LOAD",
                    ACTION_EXPAND = getActionPrefix() +
                    "action.EXPAND",
                    ACTION_SAVE = getActionPrefix() +
                    "action.SAVE",
                    ACTION_CANCEL = getActionPrefix() +
                    "action.CANCEL";
            // Extras use a different prefix from actions, so an extra key looks like
            // com.cysatro.laguNatal.PlaylistManager.extra.FILENAME.
            final String extraPrefix =
            		Audio454721_PlaylistManager.class.getPackage().getName() +
            		".PlaylistManager.extra.";
            final String
            		BCAST_PLAYLIST_LOADED = getActionPrefix() +
    				"broadcast.PLAYLIST_LOADED",
            		BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
    				"broadcast.PLAYLIST_NOT_LOADED",
            		BCAST_PLAYLIST_EXPANDED = getActionPrefix() +
    				"broadcast.PLAYLIST_EXPANDED";
            final String
            	EXTRA_STATUS = extraPrefix + "STATUS",
            	EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID",
            	EXTRA_FILENAME = extraPrefix + "FILENAME";
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it
            // is widened to long.
            final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
            
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true while the file
            	// is read.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(
                			extraPrefix +
                			"FILENAME");
            	final long maxAgeMillis = intent.getLongExtra(
                		extraPrefix +
                		"MAX_AGE_MILLISECS",
                		DEFAULT_MAX_AGE_MILLISECONDS);
            	
            	// Don't continue if a correct filename wasn't provided
            	if (filename == null ||
            			"".equals(filename)) {
            		// A missing or empty filename ends with ERROR_LOADING; the error broadcast
            		// carries no filename when it was null.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Load the playlist
            	final Playlist pl =
            			loadPlaylist(
                				filename,
                				maxAgeMillis);
            	
            	// Did this service get cancelled?
            	if (cancelled ||
            			(loader != null && loader.isCancelled()) ||
            			(expander != null && expander.isCancelled())) {
            		// A cancel overrides any loaded result: the playlist is dropped and
            		// CANCELLED_LOADING is reported instead.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Broadcast the result of the operation
            	if (pl != null) {
                	Intent broadcastIntent = new Intent();
            	    broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
            	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    // The playlist becomes the current one before the broadcast goes out, so a
            	    // receiver calling getCurrentPlaylist sees the new one.
            	    setCurrentPlaylist(pl);
            	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
            	    		pl.id);
            	    broadcastManager.sendBroadcast(broadcastIntent);
            	} else {
            		Intent broadcastIntent = new Intent();
            	    broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    // The status left behind by loadPlaylist, such as STALE, NOT_FOUND or
            	    // ERROR_LOADING, tells receivers why nothing loaded.
            	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on whatever playlist the last load or expand stored; without one
            	// the request ends in ERROR_EXPANDING.
            	final Playlist currentPl = getCurrentPlaylist();
            	Playlist expandedPl = null;
            	String playlistId = null;
            	
            	if (currentPl != null) {
            		playlistId = currentPl.id;
            		
            		// Each resource id defaults to 0 when its extra is absent.
            		final int resFileNamesId = intent.getIntExtra(
                			extraPrefix +
                			"FILES_RES_ID",
                			0);
            		final int resTrackTitlesId = intent.getIntExtra(
                			extraPrefix +
                			"TITLES_RES_ID",
                			0);
            		final int resTrackDescsId = intent.getIntExtra(
                			extraPrefix +
                			"DESCRIPTIONS_RES_ID",
                			0);
            		final int resTrackTypesId = intent.getIntExtra(
                			extraPrefix +
                			"TRACK_TYPES_RES_ID",
                			0);
            		final String filename = intent.getStringExtra(
                			extraPrefix +
                			"FILENAME");
            		// A save follows the expand only when the flag is set and the filename is not
            		// the empty string.
            		final boolean saveAfterExpanding = !"".equals(filename) &&
            				intent.getBooleanExtra(
                			extraPrefix +
                			"SAVE_AFTER_EXPANDING",
                			false);
            		
            		// Was this service cancelled?
            		if (cancelled) {
            			// A cancel that arrived before the build starts ends the request here,
            			// reporting the current playlist's id.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPl.id);
                		return;
            		} else {
                		// Expand the currently loaded playlist
                		if (currentPl != null) {
                			final Resources res = getResources();
                			
                			if (res != null) {
                    			// Create the expander
                				Playlist.PlaylistBuilder expanderBuilder =
                    					new Playlist.PlaylistBuilder(
                    							currentPl.id,
                    							currentPl.name);
                				// Stored before the arrays are read, so a cancel that arrives
                				// during the build can reach it.
                				this.expander = expanderBuilder;
                				
                    			if (expanderBuilder != null) {
                    				// Expand the playlist data
                        			final String[] fileNames = res.getStringArray(
                                			resFileNamesId);
                            		final String[] trackTitles = res.getStringArray(
                                			resTrackTitlesId);
                            		final String[] trackDescs = res.getStringArray(
                                			resTrackDescsId);
                            		final String[] trackTypes = res.getStringArray(
                                			resTrackTypesId);
                            		
                            		// Copy the data of the current playlist into the expander
                            		expanderBuilder.loadMode = currentPl.loadMode;
                            		// The load, shuffle and repeat modes and the activity class
                            		// name are copied, so the expanded playlist keeps the current
                            		// playback settings.
                            		expanderBuilder.shuffleMode = currentPl.shuffleMode;
                            		expanderBuilder.repeatMode = currentPl.repeatMode;
                            		expanderBuilder.activityClassName = currentPl.activityClassName;
                            		// The four arrays go in this order: file names, titles,
                            		// descriptions, track types.
                            		expandedPl = expanderBuilder.
                            				addTracks(fileNames,
                            				trackTitles,
                            				trackDescs,
                            				trackTypes).
                            				build();
                    			}
                			}
                		}
            		}
            		
            		// Did this service get cancelled?
                	if ((this.expander != null && this.expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
            		
            		// Broadcast the result of the operation
                	if (expandedPl != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            	    	// AudioService receives the playlist as it was before expansion, because
            	    	// the current playlist is swapped only on the next lines.
            	    	AudioService.onPlaylistExpanded(currentPl);
                		
                    	Intent broadcastIntent = new Intent();
                	    broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    setCurrentPlaylist(expandedPl);
                	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                	    		expandedPl.id);
                	    broadcastManager.sendBroadcast(broadcastIntent);
                	    
                	    // The save runs on the same worker thread after the expanded broadcast, so
                	    // listeners hear of the expansion before SAVED or an error follows.
                	    if (saveAfterExpanding) {
                	    	savePlaylist(expandedPl, filename);
                	    }
                    } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                    }            		
            	} else {
            		// With no current playlist, the error broadcast carries neither a filename nor
            		// an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// A missing playlist or filename is handled inside savePlaylist, which then
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist currentPl = getCurrentPlaylist();
            	final String filename = intent.getStringExtra(
            			extraPrefix +
            			"FILENAME");
            	savePlaylist(currentPl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// No-op, cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * Returns the loaded playlist, or null when loading was cancelled or failed, the file was
	 * missing or the data was stale; for a plain cancel the status stays LOADING, and for the
	 * other null cases it names the reason.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis) {
        // Create a playlist loader
		Playlist result = null;
    	this.loader = new Playlist.PlaylistLoader();
    	
    	if (this.loader != null) {
        	
            // Try to load the playlist into a
            // Playlist object
            try {
            	// Load the playlist meta data
            	long now = System.currentTimeMillis();
            	// The time is read before loading, so the age is measured from when this request
            	// started.
            	this.loader.load(this, filename);
				
            	// Was loading cancelled or did it fail?
            	if (this.loader.isCancelled() ||
            			this.loader.isFailed()) {
            		// A cancelled load leaves the status unchanged; onHandleIntent reports the
            		// cancel afterwards.
            		if (this.loader.isFailed()) {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            		return result;
            	}
            	
            	// Was the playlist modified too long ago?
            	final long plAge = now - this.loader.timestamp;
            	// With maxAgeMillis 0, as createLoadIntent sends, the age test is skipped. With
            	// the one-day default and a timestamp 90,000,000 ms before now, plAge exceeds
            	// 86,400,000 and the playlist is STALE. A timestamp in the future gives a negative
            	// age and is STALE too.
            	if (maxAgeMillis > 0 &&
            			(plAge < 0 ||
            			plAge > maxAgeMillis)) { // Age is too high to be trusted
            		setStatus(PlaylistStatus.STALE);
            		
            		return result;
            	}
            	
            	// Finish loading the fresh playlist
            	result =
            			this.loader.getPlaylist(this);
            	
            	// Update status
            	setStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            	
        		// AudioService is told of the result before onHandleIntent checks for a cancel.
        		AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so its catch has to come
            	// first for NOT_FOUND to be reported on its own.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	
    	return result;
	}

	/**
	 * Writes the playlist through a loader built around it and broadcasts SAVED with the filename;
	 * a null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
        		filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            final String
        		BCAST_PLAYLIST_SAVED = getActionPrefix() +
				"broadcast.PLAYLIST_SAVED";
            final String extraPrefix =
            		Audio454721_PlaylistManager.class.getPackage().getName() +
            		".PlaylistManager.extra.";
            final String
            	EXTRA_FILENAME = extraPrefix + "FILENAME";
            
            // Kept in the loader field so onDestroy sees it, and while the status is SAVING leaves
            // it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
        	
        	if (this.loader != null) {
        		try {
                	this.loader.save(this, filename);
                	
                	// SAVED is set before the broadcast, so a receiver that calls getStatus sees
                	// the final state.
                	setStatus(PlaylistStatus.SAVED);
                	
                	// Broadcast the result of the operation
                	Intent broadcastIntent = new Intent();
            	    broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            	    broadcastManager.sendBroadcast(broadcastIntent);
                	
                	// Returning here skips the shared error path below.
                	return;
                } catch (IOException e) {
                	e.printStackTrace();
                }
        	}
        }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Also updates the in-memory field that broadcastError reads. The preferences file name must
	 * match the one in getStatus, and commit writes synchronously, so a component calling
	 * getStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status using a preferences file
		SharedPreferences settings = getSharedPreferences(
				Audio454721_PlaylistManager.class.getPackage().getName() +
				".Audio454721.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				// Stored as the enum name so getStatus can turn it back with valueOf.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
	/**
	 * Reads the status that setStatus persisted, from the same preferences file, so any component
	 * with a context can check progress; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// Try to find the status with the help of
    	// a shared preferences file
    	SharedPreferences settings = ctx.getSharedPreferences(
				Audio454721_PlaylistManager.class.getPackage().getName() +
				".Audio454721.PlaylistManager",
				Context.MODE_PRIVATE);
    	
    	if (settings != null &&
    			settings.contains("STATUS")) {
    		// valueOf needs an exact PlaylistStatus name, and setStatus writes exactly such names.
    		result = PlaylistStatus.valueOf(
    				settings.getString(
    						"STATUS",
    						PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness test in
     * loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	// Start loading a filename, allow even the
    	// oldest of the app cache data
    	final String ACTION_LOAD =
    			getActionPrefix() + "action.LOAD";
    	final String extraPrefix =
    			Audio454721_PlaylistManager.class.getPackage().getName() +
    			".PlaylistManager.extra.";
    	
    	Intent result = new Intent(
    			ACTION_LOAD,
    			null,
    			ctx,
    			Audio454721_PlaylistManager.class);
    	
    	result.putExtra(
        		extraPrefix + "FILENAME",
        		filename);
    	result.putExtra(
        		extraPrefix + "MAX_AGE_MILLISECS",
        		0L);
    	
    	return result;
	}
    
    private void broadcastError(final String filename,
			final String playlistId) {
		final String BCAST_PLAYLIST_ERROR = getActionPrefix() +
				"broadcast.ERROR";
        final String extraPrefix =
        		Audio454721_PlaylistManager.class.getPackage().getName() +
        		".PlaylistManager.extra.";
        final String
        	EXTRA_STATUS = extraPrefix + "STATUS",
        	EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID",
        	EXTRA_FILENAME = extraPrefix + "FILENAME";

    	Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BCAST_PLAYLIST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // This sends the in-memory status, so callers set the error status before calling.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
	    if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    public static String getActionPrefix() {
    	final Class<?> cls = Audio454721_PlaylistManager.class;
    	// For the package com.cysatro.laguNatal this gives
    	// com.cysatro.laguNatal.Audio454721.PlaylistManager., followed by names such as
    	// action.LOAD or broadcast.ERROR.
    	return cls.getPackage().getName() + ".Audio454721.PlaylistManager.";
    }
}
