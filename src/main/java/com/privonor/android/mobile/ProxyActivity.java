/*
 * Ties a Custom Tab's lifetime to listener callbacks. open registers a listener in a static map
 * under a fresh id and starts this activity with that id. On create, the activity looks the
 * listener up and reports opened. A pause followed by a resume is read as the user coming back
 * from the tab. The listener is removed from the map before it is called, so the closed callback
 * fires at most once, whether finish, onDestroy or both reach it.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The trampoline a Custom Tab is launched from. It reports opened once it is created, finishes
 * itself when it is resumed after the tab covered it (the user closed the tab), and reports closed
 * once when it finishes or is destroyed.
 */
public final class ProxyActivity extends Activity {
    /**
     * The Intent extra that carries the listener id from open to onCreate.
     */
    private static final String EXTRA_LISTENER_ID = "com.privonor.android.mobile.ProxyActivity.LISTENER_ID";

    /**
     * Listeners can't travel in an Intent, so the Intent carries the id they are kept under here.
     */
    private static final Map<Integer, IListener> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 because incrementAndGet is used, so the -1 default read in onCreate never
     * matches a listener.
     */
    private static final AtomicInteger NEXT_LISTENER_ID = new AtomicInteger();

    private int listenerId;
    private boolean opened;
    /**
     * Set only after opened is true, so a pause before the listener was found never counts.
     */
    private boolean pausedSinceOpened;

    static void open(Activity activity, IListener listener) {
        final int id = NEXT_LISTENER_ID.incrementAndGet();
        LISTENERS.put(id, listener);
        try {
            activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_LISTENER_ID, id));
        } catch (RuntimeException e) {
            // If starting the activity throws, the listener is removed so it isn't left in the
            // map, and the exception reaches the caller.
            LISTENERS.remove(id);
            throw e;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerId = getIntent().getIntExtra(EXTRA_LISTENER_ID, -1);
        final IListener listener = LISTENERS.get(listenerId);
        // With an id of -1 or one already removed, the activity finishes at once, and reportClosed
        // then finds nothing to call.
        if (listener == null) {
            finish();
            return;
        }
        opened = true;
        listener.onProxyActivityOpened(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause after opening means something, such as the tab, covered this activity.
        pausedSinceOpened = opened;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate comes before any pause, so the activity stays. The
        // resume after the tab closes finishes it, and isFinishing stops a second finish.
        if (pausedSinceOpened && !isFinishing()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Closed is reported as soon as finishing starts, rather than waiting for onDestroy.
        super.finish();
        reportClosed();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction without finish; if finish already ran, the listener is gone and
        // nothing is reported twice.
        reportClosed();
        super.onDestroy();
    }

    private void reportClosed() {
        // Removing before calling makes the closed report happen at most once per listener.
        final IListener listener = LISTENERS.remove(listenerId);
        if (listener != null) {
            listener.onProxyActivityClosed(Result.CLOSED);
        }
    }

    enum Result {
        CLOSED
    }

    interface IListener {
        void onProxyActivityOpened(Activity activity);

        void onProxyActivityClosed(Result result);
    }
}
