package com.brilaRia.donbigg;

final class AudioItemLoadListener implements Fetcher.FetchCallback {
    final Audioplayer_1602876378_048e1033c5 owner;
    final AudioItem item;

    AudioItemLoadListener(Audioplayer_1602876378_048e1033c5 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetchResult(FetchResult result) {
        Audioplayer_1602876378_048e1033c5.handleFetchResult(owner, item, result);
    }

    @Override
    public final void onFetchError(String message, int code) {
        // Only a timeout or a read error stores the message on the owner; other codes are ignored.
        if(code == Fetcher.ERROR_TIMEOUT || code == Fetcher.ERROR_READ) {
            owner.lastErrorMessage = message;
        }
    }
}
