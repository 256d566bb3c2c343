/*
 * Runs one feed refresh per intent on the IntentService worker thread. It parses the whole feed
 * into rows, inserts them through YouTubeProvider, then optionally deletes the channel's rows
 * whose video_id the feed no longer lists. Both broadcasts go only to this app's package and carry
 * the URL extra, so a listener can tell which feed they concern. An exception from the network,
 * the XML or the provider stops the remaining writes, and the finally block still sends the end
 * broadcast.
 */
package com.cysatro.laguNatal;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a channel's Atom feed at the URL extra and writes its videos for CHANNEL_ID. It
 * broadcasts FEED_STARTING before and FEED_PROCESSED (STARTING false) after, also when the
 * download fails, as YouTubeActivityBase listens.
 */
public class YouTubeService extends IntentService {

    /**
     * Namespace URIs are compared with getNamespace(). With namespace processing on, a tag matches
     * only by namespace and local name together.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the extra is absent.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast(new Intent("com.example.laguNatal.intent.action.FEED_STARTING"), url);
        try {
            List<ContentValues> videos = download(url, channelId);
            ContentResolver cr = getContentResolver();
            // args holds the channel id first, then one video_id per placeholder in kept. Two
            // videos a and b give NOT IN (?,?) with the arguments [id, a, b].
            List<String> args = new ArrayList<>();
            args.add(Long.toString(channelId));
            StringBuilder kept = new StringBuilder();
            for (ContentValues video : videos) {
                cr.insert(YouTubeContract.Videos.CONTENT_URI, video);
                args.add(video.getAsString("video_id"));
                kept.append(kept.length() == 0 ? "?" : ",?");
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Runs after every insert, so only the channel's rows missing from this feed are
                // removed.
                cr.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id = ? AND video_id NOT IN (" + kept + ")", args.toArray(new String[0]));
            }
        }
        catch (Exception e) {
            // A failed download leaves the stored videos as they are.
        }
        finally {
            broadcast(new Intent("com.example.laguNatal.intent.action.FEED_PROCESSED").putExtra("STARTING", false), url);
        }
    }

    private void broadcast(Intent intent, String url) {
        // setPackage makes the broadcast explicit to this app's own receivers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent.putExtra("URL", url));
    }

    /** The feed's entries as rows of the videos table. */
    private static List<ContentValues> download(String url, long channelId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        List<ContentValues> videos = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            // One timestamp is shared by every entry of this run.
            String now = DateHelper.currentDateString();
            ContentValues video = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked before the START_TAG filter below, since that filter skips END_TAG
                // events. A finished entry is added only if one was started.
                if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && video != null) {
                    videos.add(video);
                    video = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String ns = parser.getNamespace();
                String name = parser.getName();
                if (ATOM.equals(ns) && name.equals("entry")) {
                    video = new ContentValues();
                    video.put("channel_id", channelId);
                    video.put("last_update", now);
                }
                else if (video == null) {
                    // Tags outside an entry, such as the feed's own title, are ignored.
                    continue;
                }
                else if (YT.equals(ns) && name.equals("videoId")) {
                    // nextText returns the element's text and leaves the parser on its END_TAG.
                    video.put("video_id", parser.nextText());
                }
                else if (ATOM.equals(ns) && name.equals("title")) {
                    video.put("title", parser.nextText());
                }
                else if (ATOM.equals(ns) && name.equals("published")) {
                    video.put("pubdate", parser.nextText());
                }
                else if (MEDIA.equals(ns) && name.equals("description")) {
                    video.put("description", parser.nextText());
                }
                else if (MEDIA.equals(ns) && name.equals("thumbnail")) {
                    // The thumbnail's url is an attribute without a namespace, so it is read with
                    // namespace null.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            }
        }
        finally {
            connection.disconnect();
        }
        return videos;
    }
}
