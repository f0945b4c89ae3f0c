// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseHandler extends ResponseHandler {
    public abstract void onSuccess(int statusCode, JSONObject response);

    @Override
    final void handleSuccess(final int statusCode, final String body) {
        final JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            final String msg = "cannot parse response as JSON object: " + e.getMessage()
                    + ", body=" + body;
            post(() -> onFailure(statusCode, msg));
            return;
        }
        post(() -> onSuccess(statusCode, json));
    }
}
