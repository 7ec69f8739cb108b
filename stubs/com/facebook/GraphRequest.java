package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's GraphRequest (the sign-in service can't be reached here). No
 * one is signed in with it, so no request goes anywhere and token, path, parameters and method
 * are not used: executeAsync hands the callback, on the main thread, an empty response.
 */
public class GraphRequest {

    /**
     * Told of the response once the request is done.
     */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    public GraphRequest(final AccessToken accessToken, final String graphPath,
            final Bundle parameters, final HttpMethod httpMethod, final Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(new GraphResponse());
            }
        });
    }
}
