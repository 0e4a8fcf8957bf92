package com.brilaRia.donbigg;

/**
 * Gets the information read from a track's file.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
