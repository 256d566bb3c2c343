package com.cysatro.laguNatal;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Shuffling reorders the list itself, so the order
 * on screen is the play order. The folder is the asset folder of the screen that owns the list: the
 * part of its id before the first '/', e.g. "Audio454717" for "Audio454717/playlist_…".
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC goes on to the next track when one ends; MANUAL stops after each track.
     */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * Why the list moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    public final String folder;
    public final String activityClassName;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The service's state while it plays this list, so its rows can show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(final String id, final String name, final String activityClassName, final LoadMode loadMode, final ShuffleMode shuffleMode, final RepeatMode repeatMode, final List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
        this.activityClassName = activityClassName;
        this.loadMode = loadMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = items;
    }

    /**
     * Whether the screen's arrays hold an entry that must be downloaded and expanded into tracks.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        for (final String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromValue(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static void syncState() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUrl(final int index) {
        final AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return index == this.currentIndex && this.isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(final String url) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reorders the tracks at random; the current index follows the current track.
     */
    public void shuffle() {
        final AudioItem current = this.getCurrentItem();
        Collections.shuffle(this.items);
        if (current != null) {
            this.currentIndex = this.items.indexOf(current);
        }
    }

    /**
     * Moves to the previous track, from the first to the last.
     */
    public void previous() {
        if (!this.items.isEmpty()) {
            this.currentIndex = this.currentIndex <= 0 ? this.items.size() - 1 : this.currentIndex - 1;
        }
    }

    /**
     * Moves to the next track and tells whether there is one. A track that ends stays current
     * under ONE_TRACK; past the last track the list starts again under ALL_TRACKS or when the user
     * asked, and otherwise it ends.
     */
    public boolean advance(final AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        if (this.currentIndex + 1 < this.items.size()) {
            this.currentIndex++;
            return true;
        }
        if (reason == AdvanceReason.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * The same playlist: the same id, whatever its order or current track.
     */
    public boolean isSameAs(final Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * The very same instance.
     */
    public boolean isEqualTo(final Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != this.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays. An entry of type playlist is a remote
     * M3U list, downloaded and expanded into its tracks; that work may run on a worker thread and
     * be cancelled from another.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            return this.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * A list that can't be downloaded fails the build; a cancel stops it.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (this.state == PlaylistLoader.TaskState.PENDING) {
                this.state = PlaylistLoader.TaskState.RUNNING;
            }
            for (int i = 0; i < files.length && this.isRunning(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    this.addRemoteList(files[i], descriptions[i]);
                }
                catch (IOException e) {
                    if (this.isRunning()) {
                        this.state = PlaylistLoader.TaskState.FAILED;
                    }
                }
            }
            return this;
        }

        /**
         * Each line of an M3U list that is not a comment is a track's URL; an #EXTINF line before
         * it gives its title after the comma.
         */
        private void addRemoteList(final String url, final String description) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && this.isRunning()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        this.items.add(new AudioItem(line, title != null ? title : line, description, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /**
         * Null when the build was cancelled or failed.
         */
        public Playlist build() {
            if (this.state == PlaylistLoader.TaskState.PENDING || this.state == PlaylistLoader.TaskState.RUNNING) {
                this.state = PlaylistLoader.TaskState.DONE;
            }
            if (this.state != PlaylistLoader.TaskState.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist(this.id, this.name, this.activityClassName, this.loadMode, this.shuffleMode, this.repeatMode, new ArrayList<>(this.items));
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.TaskState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.TaskState.CANCELLED;
        }

        /**
         * A download in progress stops at its next line.
         */
        public void cancel() {
            this.state = PlaylistLoader.TaskState.CANCELLED;
        }
    }

    /**
     * Saves a playlist with the time of saving to a file in the app's storage, and loads it back.
     */
    public static class PlaylistLoader {

        public enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile TaskState state = TaskState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return this.state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return this.state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == TaskState.FAILED;
        }

        /**
         * A missing file is a FileNotFoundException; a file that can't be read is an IOException.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (this.state != TaskState.PENDING) {
                return;
            }
            this.state = TaskState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                this.data = new JSONObject(bytes.toString("UTF-8"));
                this.timestamp = this.data.getLong("timestamp");
            }
            catch (JSONException e) {
                this.state = TaskState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                this.state = TaskState.FAILED;
                throw e;
            }
            if (this.state == TaskState.RUNNING) {
                this.state = TaskState.DONE;
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist getPlaylist(final Context context) {
            if (this.playlist == null && this.data != null) {
                try {
                    final JSONArray tracks = this.data.getJSONArray("tracks");
                    final List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < tracks.length(); i++) {
                        final JSONObject track = tracks.getJSONObject(i);
                        items.add(new AudioItem(track.getString("url"), track.getString("title"), track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type"))));
                    }
                    this.playlist = new Playlist(this.data.getString("id"), this.data.optString("name", null), this.data.optString("activityClassName", null),
                            LoadMode.valueOf(this.data.getString("loadMode")), ShuffleMode.valueOf(this.data.getString("shuffleMode")), RepeatMode.valueOf(this.data.getString("repeatMode")), items);
                }
                catch (JSONException e) {
                    this.state = TaskState.FAILED;
                }
            }
            return this.playlist;
        }

        public void save(final Context context, final String filename) throws IOException {
            this.state = TaskState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : this.playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description).put("type", item.trackType.name()));
                }
                this.timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", this.playlist.id).put("name", this.playlist.name)
                        .put("activityClassName", this.playlist.activityClassName).put("loadMode", this.playlist.loadMode.name())
                        .put("shuffleMode", this.playlist.shuffleMode.name()).put("repeatMode", this.playlist.repeatMode.name()).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                this.state = TaskState.DONE;
            }
            catch (JSONException e) {
                this.state = TaskState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
