/*
 * All four fields are final and set once. The players use location as the cache key and fetch
 * address, title for rows and the playback notification, and description for rows without a cache
 * status.
 */
package com.elrizo.TigerShroffSongs;

/**
 * One track of a playlist: its address, title, description and MIME type.
 */
public class AudioItem {
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
