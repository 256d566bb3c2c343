/*
 * Runs playlist work on a background worker thread and reports each outcome to the rest of the app
 * as a local broadcast. Callers send load, expand and save intents, and onHandleIntent handles
 * them one at a time. A cancel intent is caught in onStartCommand on the main thread before it is
 * queued, and it flags whichever loader or builder is in use. The last loaded or expanded playlist
 * sits in a static field shared with other classes. Every status change is also written to shared
 * preferences, so the static helpers can read it without a service instance. Expanding and saving
 * both start from that static playlist, so one must have been loaded or set first.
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

public class Audio462410_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names are built from this prefix, so changing it changes every name
     * that receivers filter on.
     */
    public static String getActionPrefix(){ return "com.cysatro.laguNatal.Audio462410.PlaylistManager."; }
	
	private static final String ACTION_LOAD         = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND       = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE         = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL       = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR             = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// extras use a prefix without the "Audio462410" part
	public static final String EXTRA_FILENAME       = "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID    = "com.cysatro.laguNatal.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID   = "com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  = "com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                = "com.cysatro.laguNatal.PlaylistManager.extra.STATUS";
	
	/**
	 * This field is shared by every instance and exposed through the accessors below. A successful
	 * load or expand replaces it, and expand and save read from it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist(){ return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * This is volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * This holds the loader from the latest load or save, replaced each time. The main thread
	 * reads it so that it can mark the loader cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Once a cancel intent sets this, it stays true for the life of this instance. Later load and
	 * expand requests in the same queue then report a cancel, but save requests do not check it.
	 */
	private volatile boolean cancelled;

	public Audio462410_PlaylistManager(){
		super("Audio462410_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){ 
		// The loader is left alone while saving so that a write in progress is not marked
		// cancelled. The builder is cancelled in either case.
		if(! (status == PlaylistStatus.SAVING)){
			if(fileTask != null){
				if(fileTask.isPending() || fileTask.isRunning()){ 
					fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
			}
		}
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy(); 
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        if((intent != null)){
        	// A cancel is handled here because onStartCommand runs as soon as the intent arrives.
        	// onHandleIntent would see it only after the current job ends. The intent is still
        	// passed to super and queued, but onHandleIntent has no branch for it.
        	if(ACTION_CANCEL.equals(intent.getAction())){ 
        		cancelled = true;
        		if(fileTask != null){ fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED; }
        		if(expander != null){ expander.cancel(); }
            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(final Intent intent) {

        if(intent != null){
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action)){
    			Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 instead, which turns off the age check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if((filename != null)&&(!"".equals(filename))){
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel counts if it came from the flag, the loader, or a builder left over
                    // from an earlier expand in this instance.
                    if((cancelled)||
                       (fileTask != null ? fileTask.isCancelled() : false)||
                       (expander != null ? expander.isCancelled() : false)){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null){
                        if (playlist != null){
                            /* broadcast */
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        /* broadcast not_loaded */
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else { 
                	// A null or empty filename is reported through BROADCAST_ERROR with
                	// ERROR_LOADING, not through the not-loaded broadcast.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)){

                final Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once here, so the id, name and modes used below all
                // come from the same playlist.
                final Playlist original = currentPlaylist;
                if (original != null) {
                	final String playlistId = original.id;
                    // Extract the array ids
                	final int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is set and the filename is not empty. With
                    // a null filename the flag is still honoured, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    }
                    else if (original != null) {
                        // Extract the arrays themselves
                        final Resources resources = getResources();
                        if (resources != null){
                            // build playlist
                            expander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if(expander != null){
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry over the playlist's metadata
                                expander.loadMode = original.loadMode;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                expander.activityClassName = original.activityClassName;
                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes )
                                        .build();
                            }
                            else { playlist = null; }
                        }
                        else { playlist = null; }
                    }
                    else { playlist = null; }

                    // Builder cancellation is checked after build returns. It is reported as
                    // CANCELLED_EXPANDING together with the original playlist id.
                    if(expander != null ? expander.isCancelled() : false){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the original playlist, before the expanded one
                        // replaces the static field below.
                        AudioService.onPlaylistExpanded(original);
                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then either SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else{
                        // expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)){
            	// The save uses the static playlist. savePlaylist sets SAVING again only when its
            	// inputs are valid.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            }
        }
    }
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with the reason left in status. On cancel the status stays
	 * LOADING, and the caller reports the cancel. For example, with maxAge 86400000 and a
	 * timestamp 25 hours old, age is 90000000, which exceeds maxAge, so the result is STALE. A
	 * timestamp in the future gives a negative age and is also STALE. A maxAge of 0 accepts any
	 * age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge){
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader(); 
		if(fileTask != null){
			try {
                // The current time is taken before loading, so the file's age is measured from the
                // time of the request.
                long now = System.currentTimeMillis();
				fileTask.load(this, filename);
                if((fileTask.isCancelled())||(fileTask.isFailed())){
                    // cancelled or failed; the caller reports a cancel
                    if(fileTask.isFailed()){ setStatus(PlaylistStatus.ERROR_LOADING); }
                }
                else {
                    long age = (now - fileTask.timestamp);
                    if ((maxAge > 0l) && ((age < 0l) || (age > maxAge))) { setStatus(PlaylistStatus.STALE); }
                    else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(fileTask.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        // AudioService is told of the loaded playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
			catch (final FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (final IOException ie){ ie.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}
		
	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
	 * broadcast, as an IOException does. A successful save returns early, so the last two lines
	 * run only on failure.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if((playlist != null)&&(filename != null)&&(! "".equals(filename))){
			setStatus(PlaylistStatus.SAVING);
			// This loader wraps the playlist for writing. Because it is stored in fileTask while
			// status is SAVING, onDestroy leaves it running.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if(fileTask == null){
				return;
			}
			try { 
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(broadcast);
                return;
			}
			catch (final IOException ie) { ie.printStackTrace(); } 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Besides the field, the status is written to preferences with commit, which writes
	 * synchronously. A getStatus call from another component right afterwards then sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus){ 
		
		this.status = newStatus;
		final SharedPreferences sp = getSharedPreferences("com.cysatro.laguNatal.Audio462410.PlaylistManager", MODE_PRIVATE);
    	if(sp != null){
    		final SharedPreferences.Editor editor = sp.edit();
    		if(editor != null){
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * Reads the stored status rather than the instance field, so it works without a running
	 * service. It returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.cysatro.laguNatal.Audio462410.PlaylistManager", MODE_PRIVATE);
    	if((sp != null)&&(sp.contains("STATUS"))){
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * These checks rely on the stored status, so they reflect the last state any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context){ return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING); }

    /**
     * The load intent carries a maximum age of 0, so a saved playlist is accepted however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename){
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio462410_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * The error broadcast always carries the current status name. The filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId){
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
	}
}
