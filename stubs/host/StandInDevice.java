/*
 * Stand-in for the Android system's part under Robolectric, which runs no looper and starts no
 * activity by itself: it runs the main looper while waiting, and starts the activity that another
 * activity asked for.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class StandInDevice {
    private static final long TIMEOUT_MILLIS = 10_000L;

    private StandInDevice() {}

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void runUntil(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(CompletableFuture<T> future) {
        runUntil(future::isDone);
        return future.join();
    }

    /** Waits for the activity that {@code from} starts next, and takes it to resumed. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> activityClass) {
        runUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // A device starts whatever activity the intent resolves to; this throws unless it is the
        // expected class.
        if (!activityClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Started " + intent.getComponent() + ", not " + activityClass.getName());
        }
        return Robolectric.buildActivity(activityClass, intent).setup();
    }
}
