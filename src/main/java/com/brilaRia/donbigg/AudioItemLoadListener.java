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
        // Only codes -3 and -1 store the message on the owner; every other code is ignored.
        if(code == -3 || code == -1) {
            owner.lastErrorMessage = message;
        }
    }
}
