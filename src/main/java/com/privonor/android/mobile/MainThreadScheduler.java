/*
 * Posts work to the Android main thread through a new Handler on the main Looper for each call.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {

    private MainThreadScheduler() {}

    /**
     * Posts the runnable to the main looper; it runs later even when called on the main thread.
     */
    public static void schedule(Runnable runnable) {
        // No Handler or token is kept, so a posted runnable can't be removed afterwards.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
