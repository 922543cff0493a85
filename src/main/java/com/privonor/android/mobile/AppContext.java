/*
 * Keeps only an application Context, whatever Context the caller passes in.
 */
package com.privonor.android.mobile;

import android.content.Context;

/**
 * Holds the application context, so nothing kept here retains an Activity.
 */
final class AppContext {
    private final Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    public static AppContext of(Context context) {
        // Because getApplicationContext is taken here, passing an Activity still stores only the
        // application.
        return new AppContext(context.getApplicationContext());
    }

    public Context get() {
        return context;
    }
}
