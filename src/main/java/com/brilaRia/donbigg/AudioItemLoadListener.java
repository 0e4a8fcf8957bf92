package com.brilaRia.donbigg;

final class AudioItemLoadListener implements Fetcher.FetchCallback {
    final Audioplayer_1602876378_048e1033c5 this$0;
    final AudioItem val$item;

    AudioItemLoadListener(Audioplayer_1602876378_048e1033c5 audioplayer_1602876378_048e1033c5, AudioItem audioitem) {
        this$0 = audioplayer_1602876378_048e1033c5;
        val$item = audioitem;
    }

    @Override
    public final void onFetchResult(FetchResult fetchresult) {
        Audioplayer_1602876378_048e1033c5.access$3300(this$0, val$item, fetchresult);
    }

    @Override
    public final void onFetchError(String s, int i) {
        // Only codes -3 and -1 store the message on the owner; every other code is ignored.
        if(i == -3 || i == -1) {
            this$0.lastErrorMessage = s;
            return;
        } else {
            return;
        }
    }
}
