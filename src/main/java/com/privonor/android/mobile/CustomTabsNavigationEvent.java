/*
 * Maps the integer navigation events delivered by a Custom Tabs callback to a fixed set of event
 * subclasses, each carrying the page URL read from the callback extras.
 * fromCustomTabsCallbackEvent picks a constructor for each known event code, and for any other
 * code it logs a warning and returns none. The private constructors mean instances are only
 * created inside this class.
 */
package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Optional;
import java.util.function.Function;

abstract class CustomTabsNavigationEvent {
    /**
     * Key read from the extras bundle; a missing key or a null bundle yields a null URL.
     */
    private static final String EXTRA_NAVIGATION_URL = "android.support.customtabs.extra.URL";

    private final String url;

    private CustomTabsNavigationEvent(String url) {
        this.url = url;
    }

    static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(
        int navigationEvent,
        Bundle extras
    ) {
        // The switch yields a constructor reference rather than an event, so the extras are read
        // only after an unknown code has been ruled out.
        final Function<String, CustomTabsNavigationEvent> factory =
            switch (navigationEvent) {
                case CustomTabsCallback.NAVIGATION_STARTED -> LoadingStarted::new;
                case CustomTabsCallback.NAVIGATION_FINISHED -> LoadingFinished::new;
                case CustomTabsCallback.NAVIGATION_FAILED -> LoadingFailed::new;
                case CustomTabsCallback.NAVIGATION_ABORTED -> LoadingAborted::new;
                case CustomTabsCallback.TAB_SHOWN -> Shown::new;
                case CustomTabsCallback.TAB_HIDDEN -> Hidden::new;
                default -> null;
            };

        if (factory == null) {
            Logger.warnD(
                "[CustomTabsNavigationEvent] Unrecognized custom tabs callback event: %d",
                navigationEvent
            );
            return Maybe.none();
        }

        return Maybe.of(
            factory.apply(extras != null ? extras.getString(EXTRA_NAVIGATION_URL) : null)
        );
    }

    /**
     * Null and empty both read as absent; for example, an extras value of "" gives
     * Optional.empty().
     */
    public Optional<String> getUrl() {
        return (url != null && !url.isEmpty()) ? Optional.of(url) : Optional.empty();
    }

    public static final class Shown extends CustomTabsNavigationEvent {

        private Shown(String url) {
            super(url);
        }
    }

    public static final class LoadingStarted extends CustomTabsNavigationEvent {

        private LoadingStarted(String url) {
            super(url);
        }
    }

    public static final class LoadingFinished extends CustomTabsNavigationEvent {

        private LoadingFinished(String url) {
            super(url);
        }
    }

    public static final class LoadingFailed extends CustomTabsNavigationEvent {

        private LoadingFailed(String url) {
            super(url);
        }
    }

    public static final class LoadingAborted extends CustomTabsNavigationEvent {

        private LoadingAborted(String url) {
            super(url);
        }
    }

    public static final class Hidden extends CustomTabsNavigationEvent {

        private Hidden(String url) {
            super(url);
        }
    }
}
