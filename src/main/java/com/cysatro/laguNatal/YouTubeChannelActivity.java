/*
 * Fills in YouTubeActivityBase's hooks for one channel. The feed URL comes from a string resource,
 * and each row is bound from a videos cursor by column name. A tap hands the video's watch URL to
 * whichever app handles ACTION_VIEW. The stop hook does nothing and the screen has no parent.
 */
package com.cysatro.laguNatal;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * The videos of the channel whose feed is R.string.youtube_feed_url: title, date and description
 * of each; a tap opens the video.
 */
public class YouTubeChannelActivity extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    // The list follows the provider by itself; nothing else shows progress.
    @Override
    protected void showProgress() {
    }

    @Override
    protected void onFeedStopped() {
    }

    @Override
    protected int getRowLayout() {
        return R.layout.youtube_row;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks title, pubdate
     * or description, so the cursor must include all three.
     */
    @Override
    protected void bindRow(View row, Cursor cursor) {
        ((TextView) row.findViewById(R.id.video_title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) row.findViewById(R.id.video_date)).setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        ((TextView) row.findViewById(R.id.video_description)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
    }

    @Override
    protected void onRowClick(Cursor cursor) {
        String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        // getString substitutes videoId as the format argument of youtube_watch_url.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_watch_url, videoId))));
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty because isParentReachable returns false.
        return new String[0];
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Video";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.YouTubeChannelActivity_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }
}
