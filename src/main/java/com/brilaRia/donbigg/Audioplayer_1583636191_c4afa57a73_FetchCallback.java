/*
 * Fetcher callback bound to one activity and one item. A result is passed with that item to the
 * activity's static handleFetchResult, while an error only stores its message in the activity's
 * fetchError field and opens no dialog or toast.
 */
package com.brilaRia.donbigg;

final class Audioplayer_1583636191_c4afa57a73_FetchCallback
        implements Fetcher.FetchCallback {

    final Audioplayer_1583636191_c4afa57a73 activity;
    final AudioItem item;

    Audioplayer_1583636191_c4afa57a73_FetchCallback(
            Audioplayer_1583636191_c4afa57a73 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetchResult(final FetchResult result) {
        Audioplayer_1583636191_c4afa57a73.handleFetchResult(
                activity,
                item, result);
    }

    @Override
    public final void onFetchError(final String message, final int errCode) {
        // Only a timeout or a read error records the message. Other codes are dropped.
        if (errCode == Fetcher.ERROR_TIMEOUT || errCode == Fetcher.ERROR_READ) {
            activity.fetchError = message;
        }
    }
}
