package com.brilaRia.donbigg;

final class AudioItemInfoListener implements TrackInfoCallback {
	final AudioItem item;
    final Audioplayer_1602876378_048e1033c5 owner;

    AudioItemInfoListener(Audioplayer_1602876378_048e1033c5 audioplayer_1602876378_048e1033c5, AudioItem audioitem) {
        owner = audioplayer_1602876378_048e1033c5;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1602876378_048e1033c5.access$5300(owner);
        owner.trackTitle = item.title;
        // A null trackinfo leaves artist, album and genre empty. Title and description always come
        // from the item, and the comment is always cleared.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1602876378_048e1033c5.access$5100(owner);
        owner.trackInfoShown = true;
        // Unlike in AudioItemDialogTask, access$5500 runs here after trackInfoShown is set.
        Audioplayer_1602876378_048e1033c5.access$5500(owner);
        owner.showDialog(2);
    }
}
