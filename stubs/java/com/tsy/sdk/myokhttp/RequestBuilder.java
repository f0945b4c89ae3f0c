// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp;

import com.tsy.sdk.myokhttp.response.ResponseHandler;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/** Builds one GET (params as query) or POST (params as form body) request and enqueues it. */
public class RequestBuilder {
    private final MyOkHttp myOkHttp;
    private final boolean post;
    private String url;
    private Map<String, String> params;
    private Object tag;

    RequestBuilder(MyOkHttp myOkHttp, boolean post) {
        this.myOkHttp = myOkHttp;
        this.post = post;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void enqueue(ResponseHandler handler) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            // Reported like a network error (status 0) on the main thread.
            handler.onFailure(null, new IOException("invalid url: " + url));
            return;
        }
        Request.Builder request = new Request.Builder().tag(tag);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), valueOf(e.getValue()));
                }
            }
            request.url(httpUrl).post(form.build());
        } else {
            HttpUrl.Builder query = httpUrl.newBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    query.addQueryParameter(e.getKey(), valueOf(e.getValue()));
                }
            }
            request.url(query.build()).get();
        }
        myOkHttp.getOkHttpClient().newCall(request.build()).enqueue(handler);
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
