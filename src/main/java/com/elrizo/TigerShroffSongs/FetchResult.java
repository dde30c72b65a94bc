/*
 * Carries Fetcher's single answer to its listener, where a null uri marks a failed fetch.
 */
package com.elrizo.TigerShroffSongs;

import android.net.Uri;

/**
 * The outcome of a Fetcher.fetch: the address to play, or null when the fetch failed.
 */
final class FetchResult {
    final Uri uri;

    FetchResult(Uri uri) {
        this.uri = uri;
    }
}
