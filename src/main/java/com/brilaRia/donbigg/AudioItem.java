/*
 * Holds one track's title, path, description and track type, all set by the constructor, plus an
 * image URL that starts as an empty string.
 */
package com.brilaRia.donbigg;

/**
 * One track of a playlist.
 */
class AudioItem {
    String title;
    String path;
    String description;
    String imageUrl = "";
    String trackType;

    AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
