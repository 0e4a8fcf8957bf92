package com.brilaRia.donbigg;

final class AudioItemInfoListener implements TrackInfoCallback {
	final AudioItem item;
    final Audioplayer_1602876378_048e1033c5 owner;

    AudioItemInfoListener(Audioplayer_1602876378_048e1033c5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1602876378_048e1033c5.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null trackInfo leaves artist, album and genre empty. Title and description always come
        // from the item, and the comment is always cleared.
        if(trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1602876378_048e1033c5.showTrackInfo(owner);
        owner.trackInfoShown = true;
        // Unlike in AudioItemDialogTask, resetDialogState runs here after trackInfoShown is set.
        Audioplayer_1602876378_048e1033c5.resetDialogState(owner);
        owner.showDialog(2);
    }
}
