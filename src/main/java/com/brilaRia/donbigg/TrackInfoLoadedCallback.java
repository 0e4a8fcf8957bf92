/*
 * Fills the activity's track fields when track info arrives: the title and image come from the
 * item, artist, album and genre come from trackInfo or are blank when it is null, and extra info
 * is always blank. It then refreshes the track views, marks the info ready and swaps the waiting
 * dialog for the track info dialog.
 */
package com.brilaRia.donbigg;

/**
 * Callback to handle receipt of track info.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    TrackInfoLoadedCallback(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the waiting dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(activity);
        activity.title = item.title;
        if (trackInfo != null) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.extraInfo = "";
        activity.imageUrl = item.imageUrl;
        AudioPlayerActivity.updateTrackViews(activity);
        activity.infoReady = true;
        AudioPlayerActivity.resetDialogState(activity);
        activity.showDialog(2);
    }
}
