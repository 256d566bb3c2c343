/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND rebuilds the
 * current playlist with tracks from four string-array resources, and SAVE writes the current
 * playlist to a file. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE read, so both fail with an error status unless a playlist has been set there first. Every
 * step records a PlaylistStatus in a field and in a private SharedPreferences file, which static
 * helpers read back; outcomes go out as local broadcasts, and CANCEL is handled on the main thread
 * by flagging and cancelling the running loader or builder.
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

public class Audio462259_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by package callers through the static accessors; LOAD and
	 * EXPAND replace it only after success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager; 
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because the main thread reads it in
	 * onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and never reset, so after a CANCEL, later LOAD
	 * and EXPAND intents handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save; savePlaylist replaces it, so onDestroy checks
	 * status to avoid cancelling a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the current EXPAND, kept in a field so CANCEL and onDestroy can stop it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	
	public Audio462259_PlaylistManager() {
		
		super( "Audio462259_PlaylistManager" );
		
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// cancel the loader unless it is saving, and cancel the expander
		if ( status != PlaylistStatus.SAVING ) {
			if ( (loader != null) && (loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if ( intent != null ) {
			final String action = intent.getAction();
	        
			if ( (getActionPrefix() + "action.CANCEL").equals(action) ) {
	        	
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// builder is still pending.
				stopSelf();
	        }
		}
		
		// CANCEL is still passed on and queued; onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
	 * within an instance.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		
		if ( intent != null ) {
			final String action = intent.getAction();
	        
			if ( (getActionPrefix() + "action.LOAD").equals(action) ) {
				Playlist playlist = null;
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME" );
				// A missing extra means 86400000 ms, which is 24 hours; createLoadIntent sends 0,
				// which accepts any age.
				long maxAgeMillisecs = intent.getLongExtra( "com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS",	
		                  											86400000L );
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ( (filename != null) && (!"".equals(filename)) ) {
					playlist = loadPlaylist( filename, maxAgeMillisecs );
				
					// Check whether the task has been cancelled while loading
					if ( (!cancelled ) && ( (loader == null) || !loader.isCancelled() ) && ( (expander == null) ||  !expander.isCancelled() ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The playlist becomes current only when nothing was cancelled, so
								// a cancelled load leaves the previous one in place.
								setCurrentPlaylist( playlist );
								broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", filename );
								broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
								localBroadcastManager.sendBroadcast( broadcastIntent );
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.STATUS", status.name() );
							broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", filename );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}
					} else {
						// Reached even when loadPlaylist returned a playlist, so a cancel that
						// lands after loading still discards it.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( (getActionPrefix() + "action.EXPAND").equals(action) ) {
				Playlist outdated = null;
				Playlist expanded = null;
				// Set before any check so isLoadingOrExpanding and isSavingOrExpanding report true
				// until a later status overwrites it.
				setStatus( PlaylistStatus.EXPANDING );
				outdated = getCurrentPlaylist();
				if ( outdated != null ) {
					String outdatedID = outdated.id;
					// The four ids name string arrays and default to 0 when absent; getStringArray
					// throws Resources.NotFoundException for an id it cannot resolve.
					int filesResId = intent.getIntExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILES_RES_ID", 0 );
		            int titlesResId = intent.getIntExtra( "com.cysatro.laguNatal.PlaylistManager.extra.TITLES_RES_ID", 0 );
		            int descriptionsResId = intent.getIntExtra( "com.cysatro.laguNatal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		            int trackTypesResId = intent.getIntExtra( "com.cysatro.laguNatal.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
		            String filename = intent.getStringExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME" );
		            // An empty filename turns saving off; a missing one passes here and is then
		            // rejected by savePlaylist with ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals( filename );
		            saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra( "com.cysatro.laguNatal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					if ( !cancelled ) {
						if ( outdated != null ) {
							Resources aRes = getResources();
							if (aRes != null) {
								// The builder reuses the old id and name, so receivers see the
								// same PLAYLIST_ID before and after expansion.
								expander = new Playlist.PlaylistBuilder( outdated.id, outdated.name );
								if ( expander != null ) {
									String[] files = aRes.getStringArray( filesResId );
									String[] titles = aRes.getStringArray( titlesResId );
									String[] descriptions = aRes.getStringArray( descriptionsResId );
									String[] trackTypes = aRes.getStringArray( trackTypesResId );
									// Copying the playback settings keeps the expanded playlist
									// behaving like the one it replaces.
									expander.loadMode = outdated.loadMode;
									expander.shuffleMode = outdated.shuffleMode;
									expander.repeatMode = outdated.repeatMode;
									expander.activityClassName = outdated.activityClassName;
									expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
								}
							}
						}
					} else {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, outdated.id );
						return;
					}

					// Checking the cancel flag before the result makes a cancel during build win
					// even when build returned a playlist.
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, outdatedID );
					} else if ( expanded != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told about the old playlist before setCurrentPlaylist
						// swaps in the new one.
						AudioService.onPlaylistExpanded( outdated );
						if ( expanded != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( expanded );
							broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
						if ( saveAfterExpanding ) {
							savePlaylist( expanded, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, outdatedID );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( (getActionPrefix() + "action.SAVE").equals(action) ) {

				// Set before savePlaylist runs so an onDestroy during the save leaves the loader
				// alone.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrentPlaylist(), 
							  intent.getStringExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME" ) );	
			}
    	}
    }
    
    /**
     * Returns null for a stale, missing, unreadable or cancelled file, otherwise whatever
     * loader.getPlaylist gives; a cancel without failure leaves status at LOADING.
     */
    private Playlist loadPlaylist( 	String playlistFilename,
    								long maxAgeMillisecs ) {
    	
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The clock is read before the load, so time spent loading does not count toward
    			// the file's age.
    			long nowMillisecs = System.currentTimeMillis();
    			
    			loader.load( this, playlistFilename );
    			if ( !loader.isCancelled() && !loader.isFailed() ) {
	    			// Example: with a limit of 86400000 and a timestamp 90000000 ms ago, the age
	    			// exceeds the limit and the file is STALE; a timestamp later than now gives a
	    			// negative age, also STALE.
	    			long playlistAgeMillisecs = (nowMillisecs-loader.timestamp);
	    			// a non-positive maximum age accepts a playlist file of any age
	        		if ( (maxAgeMillisecs > 0) && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs) ) {
	        			setStatus( PlaylistStatus.STALE );
	        		} else {
		        		result = loader.getPlaylist( this );
						// getPlaylist can mark the loader failed, so isFailed is checked again
						// here.
						setStatus( loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH );
						
						// Called for ERROR_LOADING too, with whatever getPlaylist returned, and
						// before the caller checks for a cancel.
						AudioService.onPlaylistLoaded( result );
	        		}
    			} else if ( loader.isFailed() ) {
    				setStatus( PlaylistStatus.ERROR_LOADING );
    			}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			} 
    	}
    	return( result );
    }
    
    /**
     * Writes the playlist through a loader that wraps it and reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist or a null or empty filename fails without touching the loader.
     */
    private void savePlaylist( 	Playlist playlistToSave,
    							String playlistFilename ) {

    	if ( (playlistToSave == null) || ((playlistFilename == null) || ("".equals(playlistFilename))) ) {
    		setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFilename, null );
			return;
    	}
    		
		try {
        	setStatus( PlaylistStatus.SAVING );
        	// Replacing the loader field lets onDestroy see it, which is why status is set to
        	// SAVING first.
        	loader = new Playlist.PlaylistLoader( playlistToSave );
        	if ( loader != null ) {
        		loader.save( this, playlistFilename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", playlistFilename);
				localBroadcastManager.sendBroadcast( broadcastIntent );
        	}
    	} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFilename, null );
        }
    }
    
    /**
     * Writes the field and the preferences file; commit writes synchronously, so getStatus from
     * another component sees the new value at once.
     */
    private void setStatus( PlaylistStatus incoming ) {
    	
    	status = incoming;
    	SharedPreferences playlistManagerStatus = 
		 		getSharedPreferences( 	"com.cysatro.laguNatal.Audio462259.PlaylistManager", 
		 								Context.MODE_PRIVATE );
    	if ( playlistManagerStatus != null ) {
    		SharedPreferences.Editor playlistManagerEditor = playlistManagerStatus.edit();
    		if ( playlistManagerEditor != null ) {
    			playlistManagerEditor.putString( "STATUS", 
					  								status.name() );
    			playlistManagerEditor.commit();
    		}
    	}    	
    }
    
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences playlistManagerStatus = 
    		contextWrapper.getSharedPreferences( 	"com.cysatro.laguNatal.Audio462259.PlaylistManager", 
    															Context.MODE_PRIVATE );
    	
    	if ( (playlistManagerStatus != null) 
    		&& (playlistManagerStatus.contains( "STATUS" )) ) {
    		result = PlaylistStatus.valueOf( 
    								playlistManagerStatus.getString( "STATUS", 
    																 PlaylistStatus.UNKNOWN.name() ) );
		}

    	return( result );
    }
    
    /**
     * These helpers read the stored status, not the field, so they work from any component without
     * a service instance.
     */
    static boolean isExpanding( ContextWrapper contextWrapper ) {
    	final PlaylistStatus status = getStatus( contextWrapper );
    	return( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
    	final PlaylistStatus status = getStatus( contextWrapper );
    	return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
    	final PlaylistStatus status = getStatus( contextWrapper );
    	return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Builds an explicit LOAD intent for this service with maximum age 0, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent( Context context, String filename ) {
    	Intent result = new  Intent( getActionPrefix() + "action.LOAD", 
			  								null, 
			  								context, 
			  								Audio462259_PlaylistManager.class );
    	result.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", filename );
    	result.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    	return( result );
    }
    
	/**
	 * Call after setStatus: the STATUS extra is read from the field, and receivers use it to tell
	 * which operation failed.
	 */
	private void broadcastError( String filename, String playlistID ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.STATUS", status.name() );
		
		if ( filename != null ) {
			broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.FILENAME", filename );	
		}
		
		if ( playlistID != null ) {
			broadcastIntent.putExtra( "com.cysatro.laguNatal.PlaylistManager.extra.PLAYLIST_ID", playlistID );	
		}
		
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, while extra keys use a separate fixed prefix.
	 */
	public static String getActionPrefix() {
		return( "com.cysatro.laguNatal.Audio462259.PlaylistManager." );
	}
}
