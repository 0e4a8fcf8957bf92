package com.brilaRia.donbigg;

/**
 * Display the track information Dialog with only the title and image.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the waiting dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        AudioPlayerActivity.clearTrackInfo(activity);
        // Unlike TrackInfoLoadedCallback, the dialog state is reset before the fields are set.
        AudioPlayerActivity.resetDialogState(activity);
        // Only the title and image come from the item; every other field is forced to an empty
        // string.
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.extraInfo = "";
        activity.imageUrl = item.imageUrl;
        AudioPlayerActivity.updateTrackViews(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
