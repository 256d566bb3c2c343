/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: in the
 * volatile status field and in private SharedPreferences under STATUS, where the static helpers
 * such as getStatus read it. The playlist itself is handed over through the static currentPlaylist
 * field. That field is set just before a LOADED or EXPANDED broadcast, and EXPAND and SAVE read
 * their input from it. ACTION_CANCEL is handled in onStartCommand on the main thread: it sets the
 * cancelled flag, cancels any loader or expander, and stops the service, and onHandleIntent later
 * sees that state.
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

/**
 * An {@link IntentService} subclass for retrieving and modifying
 * playlists in a background thread, keeping track of their
 * status and broadcasting events to interested activities when
 * significant tasks have completed.
 */
public class Audio462261_PlaylistManager extends IntentService {
    
    /**
     * Common root of every action and broadcast name below; getActionPrefix returns it.
     */
    private static final String ACTION_BASE_PREFIX =
        "com.cysatro.laguNatal.Audio462261.PlaylistManager.";
    private static final String ACTION_PREFIX = ACTION_BASE_PREFIX + "action.";
    private static final String BROADCAST_PREFIX = ACTION_BASE_PREFIX + "broadcast.";
    
    public static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =
        "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.cysatro.laguNatal.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.cysatro.laguNatal.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
        "com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * 24 hours: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L* 60L* 60L* 24L;

    public Audio462261_PlaylistManager() {
        super("Audio462261_PlaylistManager");
    }

    /**
     * Static, so the playlist stays reachable after this service instance is destroyed, which
     * IntentService does once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist( Playlist playlist ) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING, the loader field may hold the loader that savePlaylist made for
    	// writing, so it is left untouched; an expander is cancelled in every case.
    	if( status != PlaylistStatus.SAVING ) {
    		// If we're saving, we don't want to prevent it.
        	if( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
        		loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        	}
    	}
    	if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
    	// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
    	// onHandleIntent is still busy with an earlier intent. It is still passed to super, and it
    	// reaches onHandleIntent later as a no-op.
    	if( intent!=null ) {
    		final String action = intent.getAction();
        	if( ACTION_CANCEL.equals(action) ) {
        		cancelled = true;
        		if( loader!=null ) {
		    		loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
	    		}
	    		if( expander!=null ) {
		    		expander.cancel();
	    		}
		    	// stopSelf() without an id ends the service, which leads to onDestroy and its own
		    	// cancel checks.
		    	stopSelf();
        	}
    	}
    	return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Called in a background thread via an Intent.
     *
     * @param intent the {@link Intent} that invoked the service.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent!=null ) {
	        final String action = intent.getAction();
	        Playlist playlist = null;
	        String filename = null;

	        if( ACTION_LOAD.equals(action) ) {
	    		setStatus( PlaylistStatus.LOADING );
		        filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
	
	        	// A null or empty filename fails at once with ERROR_LOADING, and nothing is read.
	        	if( filename == null || "".equals(filename) ) {
	        		setStatus( PlaylistStatus.ERROR_LOADING );
	        		broadcastError( filename, null );
	        	}
	        	else {
		        	playlist = loadPlaylist( filename, maxAge );
		        	// The result counts only if no cancel is seen: the service-wide flag, the
		        	// loader's own state and any expander left from an earlier EXPAND on this
		        	// instance are all checked.
		        	if( !cancelled && ( loader==null || !loader.isCancelled() ) && ( expander==null || !expander.isCancelled() ) ) {
						if( playlist != null ) {
				    		if( playlist != null ) {
						        Intent bcast = new Intent();
						        bcast.setAction( BROADCAST_PLAYLIST_LOADED );
						        bcast.addCategory( Intent.CATEGORY_DEFAULT );
						        // Receivers pick the playlist up from the static field.
						        currentPlaylist = playlist;
						        bcast.putExtra( EXTRA_FILENAME, filename );
						        bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						        broadcaster.sendBroadcast( bcast );
					    	}
		        		}
						else {
					        // The NOT_LOADED broadcast carries the status that loadPlaylist left,
					        // such as NOT_FOUND or STALE, so receivers can tell why there is no
					        // playlist.
					        Intent bcast = new Intent();
					        bcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					        bcast.addCategory( Intent.CATEGORY_DEFAULT );
					        bcast.putExtra( EXTRA_STATUS, status.name() );
					        bcast.putExtra( EXTRA_FILENAME, filename );
					        broadcaster.sendBroadcast( bcast );
						}
		        	}
		        	else {
		        		// A cancel overrides whatever status loadPlaylist set.
		        		setStatus( PlaylistStatus.CANCELLED_LOADING );
		        		broadcastError( filename, null );
					}
	        	}
	        } else if( ACTION_EXPAND.equals(action) ) {
	    		setStatus( PlaylistStatus.EXPANDING );
	    		// Expansion starts from the playlist left by an earlier LOAD or EXPAND. Without
	    		// one it fails at once with ERROR_EXPANDING and an error broadcast with no extras.
	    		final Playlist original = currentPlaylist;
		        String id = null;
		        boolean save = false;
		        if( original!=null ) {
		        	id = original.id;
			        // Each of the four resource ids is read as a string array and passed to
			        // addTracks in this order.
			        final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			        final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			        final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			        final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			        filename = intent.getStringExtra( EXTRA_FILENAME );
			        // A save needs the flag and a filename other than "". A null filename passes
			        // this test, but savePlaylist then turns it into ERROR_SAVING.
			        save = !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

		        	// A cancel that arrived before building starts skips the resource reads
		        	// completely.
		        	if( cancelled ) {
		        		playlist = null;
		        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		        		broadcastError( null, original.id );
		        		return;
		        	}
		        	else {
	        			playlist = null;
	        			final Resources res = this.getResources();
	        			if( res!=null ) {
	        				// The builder keeps the original id and name. It is stored in the
	        				// expander field so that onStartCommand and onDestroy can call
	        				// cancel() on it while this thread uses it.
	        				expander = new Playlist.PlaylistBuilder( original.id, original.name );
		        			if( expander!=null ) {
		        				String[] files = res.getStringArray(filesResId);
		        				String[] titles = res.getStringArray(titlesResId);
		        				String[] descriptions = res.getStringArray(descriptionsResId);
		        				String[] trackTypes = res.getStringArray(trackTypesResId);

		        				// The load, shuffle and repeat modes and the activity class name
		        				// are carried over from the original playlist.
		        				expander.loadMode = original.loadMode;
		        				expander.shuffleMode = original.shuffleMode;
		        				expander.repeatMode = original.repeatMode;
		        				expander.activityClassName = original.activityClassName;

		        				playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
		        			}
		    			}
		        	}
		        	// The builder's cancelled state is checked after build(), so a cancel during
		        	// addTracks throws away any result.
		        	if( expander!=null && expander.isCancelled() ) {
		        		playlist = null;
		        		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		        		broadcastError( null, id );
		        	}
        			else if( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is given the original playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);
			        	if( playlist != null ) {
					        Intent bcast = new Intent();
					        bcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
					        bcast.addCategory( Intent.CATEGORY_DEFAULT );
					        // Receivers pick the playlist up from the static field.
					        currentPlaylist = playlist;
					        bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					        broadcaster.sendBroadcast( bcast );
				    	}
					    // The save runs on this same thread after the broadcast, so status goes
					    // from EXPANDED to SAVING and SAVED, or to ERROR_SAVING.
					    if( save ) {
					    	savePlaylist( playlist, filename );
					    }
		        	}
		        	else {
		        		setStatus( PlaylistStatus.ERROR_EXPANDING );
		        		broadcastError( null, id );
		        	}
		        }
		        else {
		        	playlist = null;
	        		setStatus( PlaylistStatus.ERROR_EXPANDING );
		        	broadcastError( null, null );
		        }
	        } else if( ACTION_SAVE.equals(action) ) {
	    		// SAVE writes whatever currentPlaylist holds after the last LOAD or EXPAND, and
	    		// savePlaylist reports the result.
	    		setStatus( PlaylistStatus.SAVING );
	        	filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist( currentPlaylist, filename );
	        } else if( ACTION_CANCEL.equals(action) ) {
	        	// Cancelling is handled in onStartCommand.
	        }
        }
    }

    /**
     * These four fields are shared between the worker thread in onHandleIntent and the main thread
     * in onStartCommand and onDestroy; volatile makes each write visible to the other thread.
     * cancelled is never reset, so once it is set, every later LOAD or EXPAND on this instance
     * takes the cancelled path.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Returns the parsed playlist. Otherwise it returns null and leaves status at NOT_FOUND, STALE
     * or ERROR_LOADING, or still at LOADING after a cancel, which the caller then reports.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {
    	Playlist result = null;

    	loader = new Playlist.PlaylistLoader();
    	if( loader!=null ) {
		    try {
		        // The time is taken before load(), so the file's age is measured from the moment
		        // loading began.
		        long now = System.currentTimeMillis();
		    	loader.load(this,filename);

		    	// On cancel or failure nothing is parsed and null is returned; a failure is
		    	// ERROR_LOADING, and the caller reports a cancel.
		    	if( loader.isCancelled() || loader.isFailed() ) {
		    		// Don't parse anything.
		    		if( loader.isFailed() ) {
		    			setStatus( PlaylistStatus.ERROR_LOADING );
		    		}
		    	}
		    	else {
			    	long age = now-loader.timestamp;
		    		// A maxAge of 0 or less turns the check off, and createLoadIntent relies on
		    		// that. With the default of 86,400,000 ms, a file stamped 25 hours ago gives
		    		// an age of 90,000,000 and is STALE. A timestamp in the future gives a
		    		// negative age and is STALE too.
		    		if( maxAge>0 && ( age<0 || age > maxAge ) ) {
		        		// The file is too old.
		        		setStatus( PlaylistStatus.STALE );
		        	}
		        	else {
		        		result = loader.getPlaylist(this);
		        		// getPlaylist can itself mark the loader failed, so the status is chosen
		        		// after that call. AudioService is told in either case, with whatever
		        		// result came back.
		        		setStatus( loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH );
		        		AudioService.onPlaylistLoaded(result);
		        	}
		    	}
		    } catch( FileNotFoundException ex ) {
		    	// This catch comes before the one for its superclass IOException, so a missing
		    	// file gets NOT_FOUND and not ERROR_LOADING.
		    	setStatus( PlaylistStatus.NOT_FOUND );
		    } catch (IOException ex) {
		    	ex.printStackTrace();
		    	setStatus( PlaylistStatus.ERROR_LOADING );
		    }
    	}

        return result;
    }

    /**
     * Writes saveFrom to filename and broadcasts SAVED. A null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist saveFrom, String filename ) {
    	if( saveFrom != null && filename != null && !"".equals(filename) ) {
    		setStatus( PlaylistStatus.SAVING );
        	// The new loader replaces any loader from an earlier LOAD, so a later cancel reaches
        	// only this one.
        	loader = new Playlist.PlaylistLoader(saveFrom); // Initialise with the version in memory.
        	if( loader==null ) {
        		return;
        	}
       		try {
       			loader.save( this, filename);

           		setStatus( PlaylistStatus.SAVED );

        		Intent bcast = new Intent();
        		bcast.setAction( BROADCAST_PLAYLIST_SAVED );
        		bcast.addCategory( Intent.CATEGORY_DEFAULT );
        		bcast.putExtra( EXTRA_FILENAME, filename );
        		broadcaster.sendBroadcast( bcast );
        		// Returning here keeps the success path away from the shared error tail below.
        		return;
       		} catch (IOException e) {
    			e.printStackTrace();
       		}
    	}

    	// If we haven't returned by now, it's an error.
    	setStatus( PlaylistStatus.ERROR_SAVING );
    	broadcastError( filename, null );
    	return;
    }

    /**
     * commit() writes synchronously, so a getStatus call from elsewhere in the app sees the new
     * status as soon as this returns.
     */
    private void setStatus( PlaylistStatus pStatus ) {
    	status = pStatus;
    	SharedPreferences prefs = getSharedPreferences("com.cysatro.laguNatal.Audio462261.PlaylistManager", Context.MODE_PRIVATE );
    	if( prefs!=null ) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if( editor!=null ) {
	    		editor.putString( "STATUS", pStatus.name() );
	    		editor.commit();
    		}
    	}
    }

    /**
     * Reads the stored value, not the field, so it works from any ContextWrapper without a service
     * instance. If no status has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus( ContextWrapper wrapper ) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.cysatro.laguNatal.Audio462261.PlaylistManager", Context.MODE_PRIVATE );
    	if( prefs!=null && prefs.contains( "STATUS" ) ) {
    		result = PlaylistStatus.valueOf(prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
    	}
    	return result;
    }

    /**
     * Like the two checks below, this reads the stored status, so it reflects the last setStatus
     * call from any instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
    	PlaylistStatus status = getStatus( wrapper );
    	return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper wrapper ) {
    	PlaylistStatus status = getStatus( wrapper );
    	return status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
    	PlaylistStatus status = getStatus( wrapper );
    	return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Set in onCreate. Every broadcast goes through it, so the broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent. The max age of 0 makes loadPlaylist skip the staleness
     * check, so the file is used whatever its timestamp.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent =
            new Intent( ACTION_LOAD, null, context, Audio462261_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );

        // Always load the playlist.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which step failed. The filename and
     * playlist id extras are added only when non-null, so receivers get null for the missing ones.
     */
    private void broadcastError( String filename, String playlistID ) {
		Intent bcast = new Intent();
		bcast.setAction( BROADCAST_ERROR );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename!=null ) {
			bcast.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistID != null ) {
			bcast.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		}
		broadcaster.sendBroadcast( bcast );
	}

    /**
     * Returns the common root, which starts both the action and the broadcast names.
     */
    public static String getActionPrefix() {
    	return ACTION_BASE_PREFIX;
    }
}
