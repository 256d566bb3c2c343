package com.cysatro.laguNatal;

import android.net.Uri;

/**
 * The URIs of YouTubeProvider's tables. Channels: _id, title, link, last_update. Videos: _id,
 * channel_id, video_id, title, description, pubdate, thumb, last_update.
 */
final class YouTubeContract {

    static final String AUTHORITY = "com.cysatro.laguNatal.youtube";

    private YouTubeContract() {
    }

    static final class Channels {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    static final class Videos {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
