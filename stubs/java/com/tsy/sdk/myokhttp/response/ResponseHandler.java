// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.response;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Common base of the response handlers. It is the OkHttp callback itself: the body is read on
 * OkHttp's thread and the result is posted to the Android main thread.
 */
public abstract class ResponseHandler implements Callback {
    ResponseHandler() {
    }

    public abstract void onFailure(int statusCode, String error_msg);

    /** Called on OkHttp's thread for a 2xx answer; must post its result with {@link #post}. */
    abstract void handleSuccess(int statusCode, String body);

    @Override
    public final void onFailure(Call call, IOException e) {
        final String msg = e.toString();
        post(() -> onFailure(0, msg));
    }

    @Override
    public final void onResponse(Call call, Response response) {
        final int code = response.code();
        final String body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? "" : responseBody.string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        if (response.isSuccessful()) {
            handleSuccess(code, body);
        } else {
            final String msg = "HTTP " + code + " "
                    + (body.isEmpty() ? response.message() : body);
            post(() -> onFailure(code, msg));
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
