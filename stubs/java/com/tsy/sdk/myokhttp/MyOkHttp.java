// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp;

import okhttp3.OkHttpClient;

public class MyOkHttp {
    private final OkHttpClient client;

    public MyOkHttp(OkHttpClient client) {
        if (client == null) {
            throw new IllegalArgumentException("client == null");
        }
        this.client = client;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public RequestBuilder get() {
        return new RequestBuilder(this, false);
    }

    public RequestBuilder post() {
        return new RequestBuilder(this, true);
    }
}
