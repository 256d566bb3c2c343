/*
 * Runs playlist load, expand and save jobs from intents, one at a time on the service's worker
 * thread, keeps the resulting playlist in a static field and reports each outcome through local
 * broadcasts. Each job moves a status value through its stages, and setStatus mirrors it to shared
 * preferences so that getStatus and the is* helpers can read it from any context. Cancel requests
 * are acted on in onStartCommand on the main thread, because the worker queue would reach them
 * only after the running job. There they set a flag and cancel the current loader or builder,
 * which onHandleIntent checks once its job returns.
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

public class Audio454717_PlaylistManager extends IntentService {

    /** Prefix of the intent extra keys */
    private static final String prefix = "com.cysatro.laguNatal.PlaylistManager.extra.";

    /**
     * In-memory copy of the last status passed to setStatus; broadcastNotLoaded and broadcastError
     * put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and callers; replaced only by setCurrentPlaylist, which
     * broadcastLoaded and broadcastExpanded call before sending.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread and read by the worker after loading and before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio454717_PlaylistManager() {
        super("Audio454717_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first intent reaches onHandleIntent or any
        // broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so stopping the service does not mark the loader that is
        // writing the file as cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, where
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist thePlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(prefix + "FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(prefix + "MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries that filename only if it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // cancelled could have been set by onStartCommand
                thePlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any of the three sources wins over the result. Otherwise a null
                // playlist means STALE, NOT_FOUND or ERROR_LOADING, and broadcastNotLoaded reports
                // whichever status loadPlaylist set.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (thePlaylist != null) {
                        broadcastLoaded(filename, thePlaylist);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                thePlaylist = null;
                String playlistId = null;
                // Takes a local snapshot so the whole expansion works on one list, even if the
                // static field is replaced meanwhile.
                final Playlist listToExpand = currentPlaylist;
                if (listToExpand != null) {
                    playlistId = listToExpand.id;
                    // The caller must supply valid array ids: getStringArray throws
                    // Resources.NotFoundException for an id with no array, such as the default 0.
                    final int filesResId = intent.getIntExtra(prefix + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(prefix + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(prefix + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(prefix + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(prefix + "FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(prefix + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpand.id);
                        return;
                    } else if (listToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder takes the id, name, modes and activity class name of
                            // the current list, and its tracks come from the four parallel
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                listToExpand.id, listToExpand.name);
                            if (expander != null) {
                                String[] fileList = resources.getStringArray(filesResId);
                                String[] titleList = resources.getStringArray(titlesResId);
                                String[] descriptionList = resources.getStringArray(descriptionsResId);
                                String[] typeList = resources.getStringArray(trackTypesResId);
                                expander.loadMode = listToExpand.loadMode;
                                expander.shuffleMode = listToExpand.shuffleMode;
                                expander.repeatMode = listToExpand.repeatMode;
                                expander.activityClassName = listToExpand.activityClassName;
                                thePlaylist = expander.addTracks(
                                        fileList, titleList, descriptionList, typeList).build();
                            }
                        }
                    }
                    // A cancel during building overrides any playlist the builder still returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the list that was expanded, and
                        // broadcastExpanded then installs the built playlist as current.
                        AudioService.onPlaylistExpanded(listToExpand);
                        broadcastExpanded(filename, thePlaylist);
                        // The save happens after the broadcast, so listeners hear EXPANDED first;
                        // the status then goes to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(thePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; savePlaylist sets the status
                // again and sends every broadcast for this job.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(prefix + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded without failure or cancellation and is fresh enough;
     * in every other case it returns null and leaves the reason in the status. For example, with a
     * one-day limit, a file saved two days before gives an age of 172800000 ms, above 86400000, so
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlistToLoad = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from the start of the
                // load. A zero or negative limit turns the age test off, and a timestamp after now
                // gives a negative age, which counts as STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled but did not fail, the status stays LOADING here and
                // onHandleIntent reports CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long playlistAge = (now - loader.timestamp);
                    if (maxAgeMillis <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlistToLoad = loader.getPlaylist(this);
                        // Failure is checked again because getPlaylist can still fail after the
                        // load succeeded.
                        setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistToLoad);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistToLoad;
    }

    /**
     * Reports its own outcome by broadcast; the loader field now holds the saving loader, which
     * onDestroy leaves running while the status is SAVING.
     */
    private void savePlaylist(Playlist mainList, String filename) {
        if (mainList == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(mainList);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes with commit, which returns only after the value is stored, so a getStatus call in
     * another component sees it once this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.cysatro.laguNatal.Audio454717.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.cysatro.laguNatal.Audio454717.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
            if (sharedPreferences.contains("STATUS")) {
                final String statusString = sharedPreferences.getString(
                        "STATUS", defaultStatus.name());
                returnVal = PlaylistStatus.valueOf(statusString);
            }
        }
        return returnVal;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a job is under way that has not yet given a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus aStatus = getStatus(context);
        return (aStatus == PlaylistStatus.LOADING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus aStatus = getStatus(context);
        return (aStatus == PlaylistStatus.SAVING ||
                aStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 turns off the freshness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio454717_PlaylistManager.class);
        intent.putExtra(prefix + "FILENAME", filename);
        intent.putExtra(prefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Installs the playlist as current before broadcasting, so a receiver that calls
     * getCurrentPlaylist finds the new list.
     */
    private void broadcastLoaded(final String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra(prefix + "FILENAME", filename);
            intent.putExtra(prefix + "PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the playlist id; receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastExpanded(final String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra(prefix + "PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(prefix + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(prefix + "STATUS", status.name());
        intent.putExtra(prefix + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id extras are left out when null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(prefix + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(prefix + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(prefix + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action names share this prefix, while intent extras use the separate prefix field, so an
     * action string and an extra key never share a prefix.
     */
    public static String getActionPrefix() {
        return "com.cysatro.laguNatal.Audio454717.PlaylistManager.";
    }

    /** Intent action to INITIATE playlist loading */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Intent action to INITIATE playlist expanding (building) */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Intent action to INITIATE playlist saving */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Intent action to CANCEL whatever is currently happening */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast intent action that indicates playlist is loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast intent action that indicates playlist was expanded (built).
     */
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast intent action that indicates playlist was successfully saved to a file.
     */
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast intent action that indicates playlist is not loaded into memory.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast intent action that indicates an error occured, such as "file not found".
     */
    public static final String ACTION_ERROR_BROADCAST =
        getActionPrefix() + "broadcast.ERROR";

}
