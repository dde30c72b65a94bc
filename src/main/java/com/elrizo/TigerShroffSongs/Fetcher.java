/*
 * Resolves an AudioItem to a playable Uri in one of two ways. A cached file that still exists is
 * turned into a file Uri at once. Otherwise a background HEAD request on the shared AsyncTask
 * thread pool checks the track's location. Every outcome, a cache hit included, is posted by
 * deliver through a main-looper Handler, so listeners always run on the main thread and never
 * inside the fetch call.
 */
package com.elrizo.TigerShroffSongs;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds what to play for a track: its downloaded file, else the address its location answers at.
 */
final class Fetcher {
    interface FetchResultListener {
        void onResult(FetchResult result);

        void onError(String error, int resultCode);
    }

    private final AudioCacheController cacheController;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Fetcher(AudioCacheController cacheController) {
        this.cacheController = cacheController;
    }

    /**
     * Ends in one onResult on the main thread. A failed HEAD request first gives onError, with -3
     * for an HTTP error status and -1 for an I/O failure, and then a result with no uri.
     */
    void fetch(final AudioItem item, final FetchResultListener listener) {
        // A track the controller marks as cached whose file has gone falls through to the network
        // check instead of failing.
        if (cacheController != null && cacheController.isCachedFile(item.location)) {
            File file = new File(cacheController.getFilePath(item.location));
            if (file.exists()) {
                deliver(listener, new FetchResult(Uri.fromFile(file)), null, 0);
                return;
            }
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A location that is not http or https makes this cast throw, and the
                    // RuntimeException branch reports that with -1.
                    HttpURLConnection connection = (HttpURLConnection) new URL(item.location).openConnection();
                    try {
                        connection.setRequestMethod("HEAD");
                        connection.setRequestProperty("Accept", item.type);
                        int code = connection.getResponseCode();
                        // Any status of 400 or more, for example 404, fails; every status below
                        // 400 passes.
                        if (code >= 400) {
                            deliver(listener, new FetchResult(null),
                                    "HTTP " + code + " " + connection.getResponseMessage() + ": " + item.location, -3);
                        } else {
                            // getURL is read after the response, so it gives the address after any
                            // redirect the connection followed.
                            deliver(listener, new FetchResult(Uri.parse(connection.getURL().toString())), null, 0);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | RuntimeException e) {
                    deliver(listener, new FetchResult(null), e.toString(), -1);
                }
            }
        });
    }

    private void deliver(final FetchResultListener listener, final FetchResult result, final String error,
                         final int resultCode) {
        // One runnable keeps onError before onResult for a failure, with both on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error, resultCode);
                }
                listener.onResult(result);
            }
        });
    }
}
