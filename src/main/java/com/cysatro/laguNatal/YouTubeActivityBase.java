/*
 * Base screen for a video channel feed. It inserts a channel row for the feed URL into the
 * YouTubeContract provider and decides whether that row is stale. When it is, YouTubeService
 * downloads the feed, and a CursorLoader shows the channel's videos. loadFeed runs on create and
 * resume, and a registered responseReceiver blocks another download until the FEED_PROCESSED
 * broadcast for this URL arrives and stamps last_update. The receivers drive the refresh action
 * view, and onPause unregisters both and stops the service.
 */
package com.cysatro.laguNatal;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {

    /**
     * The feed URL of this screen, set in onCreate.
     */
    private String feedUrl;
    /**
     * Non-null exactly while this screen waits for a download's FEED_PROCESSED broadcast, and
     * loadFeed returns early while it is set.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    int sourceId = -1;
    /**
     * Row id of this feed's channel, parsed by loadFeed from the inserted row's URI, and -1 until
     * then. The loader selection and the last_update writes depend on it.
     */
    private long channelId = -1;

    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the menu is inflated, so onCreateOptionsMenu can expand
     * the refresh item once it exists.
     */
    private boolean refreshPending;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (sourceId == -1) {
            sourceId = ActivitySources.getSourceId(this);
        }
        registerStartReceiver();
        // loadFeed must run before initLoader, because onCreateLoader reads channelId and loadFeed
        // sets it. With no feed URL, neither a download nor the loader is started.
        loadFeed(false, false);
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };
        String selection = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = {channelIdString};

        SharedPreferences sharedPreferences;
        // Holds dates keyed by the channel id string. When one is stored, only videos whose
        // last_update is at or after it are loaded, and the extra argument follows the placeholder
        // order.
        sharedPreferences = getSharedPreferences("com.example.laguNatal.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastUpdate = null;
        if (sharedPreferences != null) {
            lastUpdate = sharedPreferences.getString(channelIdString, null);
        }

        if (lastUpdate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[]{channelIdString, lastUpdate};
        }

        return new android.support.v4.content.CursorLoader(
                this,
                YouTubeContract.Videos.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        );
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (loader.getId() == 1) {
            // Only loader 1, the one started in onCreate, feeds the list; results from any other
            // id are dropped.
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        swapCursor(null);
    }

    protected abstract void showProgress();

    protected abstract String getFeedUrl();

    protected abstract void onFeedStopped();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguNatal.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void refresh() {
        loadFeed(true, false);
    }

    public final void loadFeed(boolean forceUpdate, boolean loadNextPage) {
        if (responseReceiver != null) {
            return;
        }

        if (feedUrl == null || feedUrl.equals(""))
            return;

        ContentResolver cr = getContentResolver();
        Uri uri;
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Date lastUpdated = null;

        uri = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
        String now = DateHelper.currentDateString();
        Cursor cursor = cr.query(uri, null, null, null, null);
        boolean needUpdate = false;
        // When the query returns no row, needUpdate stays false and no download starts.
        if (cursor != null && cursor.moveToFirst()) {

            this.channelId = ContentUris.parseId(uri);
            if (forceUpdate) {
                needUpdate = true;
            } else {
                String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                if (lastUpdate == null || lastUpdate.equals("")) {
                    needUpdate = true;
                } else {
                    lastUpdated = DateHelper.parseDate(lastUpdate);
                    if (lastUpdated != null) {
                        // Content is considered fresh for five minutes after the last update
                        Calendar c = Calendar.getInstance();
                        c.setTime(lastUpdated);
                        c.add(Calendar.MINUTE, 5);
                        lastUpdated = c.getTime();
                    }
                    Date currentDate = DateHelper.parseDate(now);

                    // A date that fails to parse gives -1 and forces an update. A last update at
                    // 10:00 becomes 10:05: at 10:03 compareTo is positive and nothing is fetched,
                    // and at 10:07 it is negative and a download starts.
                    int diff = lastUpdated != null && currentDate != null ? lastUpdated.compareTo(currentDate) : -1;
                    if (diff < 0) {
                        needUpdate = true;
                    }
                }
            }
            cursor.close();
        }

        if (needUpdate) {
            if (!forceUpdate) {
                // Forced refreshes skip onFeedStopped, and only automatic updates call it.
                onFeedStopped();
            }

            // Only add the listener if we know we're starting a download.
            IntentFilter filter = new IntentFilter("com.example.laguNatal.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, filter);

            ContentValues channelValues = new ContentValues();
            // last_update is cleared before the download starts. If the download never finishes,
            // for example because onPause stopped the service, the next loadFeed sees an empty
            // date and starts again.
            channelValues.put("last_update", "");
            cr.update(YouTubeContract.Channels.CONTENT_URI,
                    channelValues,
                    "_id=?",
                    new String[]{"" + channelId});

            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            intent.putExtra("NEXT_PAGE", loadNextPage);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            // Replays a refresh indicator that was requested before the menu existed.
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the user clicks REFRESH, refresh the item list.
        switch (item.getItemId()) {
            case R.id.refresh:
                loadFeed(true, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        stopRefreshing();
        // Stops any running download. Because last_update was cleared when the download started,
        // loadFeed on resume requests it again.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected final void showRefreshing() {
        if (refreshItem != null) {
            // With the item ready, the indicator shows at once and the pending flag clears.
            // Otherwise the request waits for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Calls the subclass's showProgress hook whenever refreshing stops, even before the menu
        // item exists.
        showProgress();
        refreshPending = false;
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // A start broadcast for another feed URL leaves this screen's indicator alone.
            if (url != null && url.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            String action = intent.getAction();

            if (action.equals("com.example.laguNatal.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
                // A STARTING flag means the download is still running, and any other broadcast for
                // this URL counts as finished.
                if (starting) {
                    showRefreshing();
                } else {
                    stopRefreshing();
                    // Unregistering here lets the next loadFeed start a download again.
                    unregisterResponseReceiver();

                    String now = DateHelper.currentDateString();
                    ContentResolver cr = getContentResolver();
                    ContentValues channelValues = new ContentValues();
                    // Stamping the current date makes the channel fresh for the next five minutes
                    // of loadFeed checks.
                    channelValues.put("last_update", now);
                    cr.update(YouTubeContract.Channels.CONTENT_URI,
                            channelValues,
                            "_id=?",
                            new String[]{"" + channelId});
                }
            }
        }
    }
}
