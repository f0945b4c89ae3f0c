// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.response;

public abstract class RawResponseHandler extends ResponseHandler {
    public abstract void onSuccess(int statusCode, String response);

    @Override
    final void handleSuccess(final int statusCode, final String body) {
        post(() -> onSuccess(statusCode, body));
    }
}
