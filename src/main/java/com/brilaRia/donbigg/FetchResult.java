package com.brilaRia.donbigg;

/**
 * What a fetch read: the URL and its bytes.
 */
class FetchResult {
    final String url;
    final byte[] data;

    FetchResult(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }
}
