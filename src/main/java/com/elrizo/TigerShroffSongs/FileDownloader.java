/*
 * Serves download requests on the IntentService worker, one at a time in arrival order. Cancels
 * are recorded on the main thread in onStartCommand, so they reach a download already in progress.
 * A request passes the cancel check, then the keep-existing check, and then streams into a .tmp
 * file beside TO_PATH; only a complete body is renamed onto TO_PATH. Listeners follow each request
 * through local broadcasts whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, each carrying the request's three identifying extras.
 */
package com.elrizo.TigerShroffSongs;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, through a temporary file that is renamed
 * when complete. Each step goes out as a local broadcast with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent is recorded in onStartCommand and then ignored when it reaches
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.elrizo.TigerShroffSongs.FileDownloader.action.CANCEL";
    /**
     * The smallest gap between PROGRESS broadcasts for one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI to the time of its latest cancel. A download of that URI queued before then is
     * cancelled, whether it is running or still waiting.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Takes a cancel on the main thread, so that it reaches the download that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
            if (uri != null) {
                // A cancel with no TIMESTAMP uses the current time, so it covers any queued
                // download of that URI stamped earlier or not stamped at all.
                cancelTimes.put(uri, intent.getLongExtra("com.elrizo.TigerShroffSongs.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI"));
        // A request without TIMESTAMP counts as 0 and is cancelled by any recorded cancel; a
        // request stamped after the cancel, say 2000 against 1500, still runs.
        return cancelTime != null
                && intent.getLongExtra("com.elrizo.TigerShroffSongs.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private Intent broadcast(Intent request, String result) {
        // The action is the fixed prefix plus the result word, for example ending in
        // .broadcast.ERROR.
        Intent intent = new Intent("com.elrizo.TigerShroffSongs.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            name = "com.elrizo.TigerShroffSongs.extra." + name;
            intent.putExtra(name, request.getStringExtra(name));
        }
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so its queued copy needs no work
        // here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String toPath = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH");
        File target = new File(toPath);
        if (isCancelled(intent)) {
            send(broadcast(intent, "CANCELLED"));
        } else if (!intent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.OVERWRITE", false) && target.exists()) {
            send(downloaded(intent));
        } else {
            send(broadcast(intent, "DOWNLOADING"));
            // Writing to a sibling .tmp file keeps a partial body from ever sitting at TO_PATH.
            File temp = new File(toPath + ".tmp");
            try {
                String error = download(intent, temp);
                if (error != null) {
                    temp.delete();
                    Intent errorIntent = broadcast(intent, "ERROR");
                    errorIntent.putExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE", error);
                    send(errorIntent);
                } else if (isCancelled(intent)) {
                    temp.delete();
                    send(broadcast(intent, "CANCELLED"));
                } else if ((target.delete() || !target.exists()) && temp.renameTo(target)) {
                    send(downloaded(intent));
                } else {
                    // Thrown only to reach the catch below, which deletes the temp file and sends
                    // ERROR.
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
            } catch (IOException e) {
                temp.delete();
                Intent errorIntent = broadcast(intent, "ERROR");
                errorIntent.putExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE", e.toString());
                send(errorIntent);
            }
        }
    }

    private Intent downloaded(Intent request) {
        Intent intent = broadcast(request, "DOWNLOADED");
        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied as given, null included.
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY",
                request.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    /**
     * Writes the answer's body into temp. Returns an error message for an HTTP error status or an
     * unacceptable Content-Type, and null when the body was written or the download was cancelled.
     */
    private String download(Intent intent, File temp) throws IOException {
        String fromUri = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.elrizo.TigerShroffSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, after lowercasing:
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lowercase to
            // match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                return "Unacceptable content type " + contentType + ": " + fromUri;
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check follows each read, so a cancel drops the chunk just read and
                // leaves the loop with a partial temp file.
                while ((count = in.read(buffer)) != -1 && !isCancelled(intent)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that, progress goes out at most once per 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra("com.elrizo.TigerShroffSongs.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.elrizo.TigerShroffSongs.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
