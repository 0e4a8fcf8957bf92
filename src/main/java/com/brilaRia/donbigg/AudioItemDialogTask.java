/*
 * Fills the owner's track fields from an audio item and switches dialogs when run: dialog 3 is
 * removed, the track info is cleared and reset, the fields are set, and only then is dialog 2
 * shown.
 */
package com.brilaRia.donbigg;

final class AudioItemDialogTask implements Runnable {
    final Audioplayer_1602876378_048e1033c5 owner;
    final AudioItem item;

    AudioItemDialogTask(Audioplayer_1602876378_048e1033c5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1602876378_048e1033c5.clearTrackInfo(owner);
        Audioplayer_1602876378_048e1033c5.resetDialogState(owner);
        owner.trackTitle = item.title;
        // Artist, album, genre and comment have no source here, so each is set to an empty string.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1602876378_048e1033c5.showTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
