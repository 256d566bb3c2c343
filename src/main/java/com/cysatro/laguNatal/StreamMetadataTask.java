package com.cysatro.laguNatal;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast v1 status page (/7.html) of the stream's server.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface DownloadCallback {

        void onDownloadFinished(StreamInfo info);

        /**
         * url is the stream's; code -1: the page could not be fetched, -3: it could not be read.
         * onDownloadFinished follows with null, which ends the lookup.
         */
        void onError(String url, int code);
    }

    private final DownloadCallback callback;

    public StreamMetadataTask(final DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(final String... urls) {
        final String url = urls[0];
        final String page;
        try {
            page = download(url);
        } catch (IOException e) {
            return () -> this.failed(url, -1);
        }
        final StreamInfo info = parse(page);
        if (info == null) {
            return () -> this.failed(url, -3);
        }
        return () -> this.callback.onDownloadFinished(info);
    }

    private void failed(final String url, final int code) {
        this.callback.onError(url, code);
        this.callback.onDownloadFinished(null);
    }

    private static String download(final String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        final URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        try {
            // A Shoutcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the title may itself hold commas. Null when the text doesn't read so.
     */
    @SuppressWarnings("deprecation")
    private static StreamInfo parse(final String page) {
        // fromHtml drops the tags and decodes entities in the title.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            final StreamInfo info = new StreamInfo(fields.length == 7 ? fields[6].trim() : "");
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
