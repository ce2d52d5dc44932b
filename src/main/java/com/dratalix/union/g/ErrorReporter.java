/*
 * Logs a failed request's tip as a warning and shows it as a short Toast. The two public methods
 * differ only in the log prefix. showTip posts the Toast to the main looper, so callers on worker
 * threads can use them.
 */
package com.dratalix.union.g;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dratalix.union.b.SdkContext;

/**
 * Shows a failed request's message ("tip") to the player as a Toast, from any thread.
 */
public class ErrorReporter {
    public static void reportError(String tip) {
        Logger.warn("request error: " + tip);
        showTip(tip);
    }

    public static void reportNetworkError(String tip) {
        Logger.warn("network error: " + tip);
        showTip(tip);
    }

    private static void showTip(final String tip) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SdkContext.getInstance().getContext(), tip, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
