/*
 * Background job that fetches the FROM_URI URL over HTTP into the TO_PATH file and reports on it
 * with local broadcasts. It sends DOWNLOADING once the response is accepted, PROGRESS for each
 * chunk written, and then DOWNLOADED or ERROR. Every event copies the starting intent's extras, so
 * receivers can match it to its request.
 */
package com.zalrarex.laguandrarespatiterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Downloads FROM_URI to TO_PATH and reports by local broadcasts
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * An event carrying the extras the downloader was started with
     */
    private Intent event(Intent intent, String name) {
        Intent broadcast = new Intent("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH"));
        boolean overwrite = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.zalrarex.laguandrarespatiterbaik.extra.UNACCEPTABLE_MIME_TYPES");
        // Set only once the checks pass and writing is about to start, so a failure before that,
        // such as an existing file without OVERWRITE, never deletes the file at TO_PATH.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            if (!overwrite && file.exists()) {
                throw new IOException("File already exists: " + file);
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; a status outside 200 to 299 becomes an IOException and so an
            // ERROR event.
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type is compared, for example "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so list entries must be lowercase and without parameters to match.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0L;
            localBroadcastManager.sendBroadcast(event(intent, "DOWNLOADING"));
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at end of stream. PROGRESS_BYTES is the running total: a
                // 150000-byte body read in full 65536-byte chunks would report 65536, 131072 and
                // then 150000, though a read may return less than the buffer.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = event(intent, "PROGRESS");
                    progress.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TOTAL_BYTES", totalBytes);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
            localBroadcastManager.sendBroadcast(event(intent, "DOWNLOADED"));
        } catch (IOException e) {
            if (writing) {
                file.delete(); // no partial file is kept
            }
            Intent error = event(intent, "ERROR");
            // String.valueOf turns a null message into the text "null" instead of dropping the
            // extra.
            error.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            localBroadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including failures after the connection was opened.
                connection.disconnect();
            }
        }
    }
}
