/*
 * Stand-in for a browser app that offers Custom Tabs: no real browser runs under Robolectric. It is
 * a Custom Tabs provider built on androidx's CustomTabsService. install() puts it into Robolectric's
 * package manager and answers bindService with it; it keeps the sessions it is given, records
 * warm-up URLs, and when handed a launched tab's intent reports the tab's navigation events through
 * that intent's session.
 */
package browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "org.example.standin.browser";

    /** The extras key under which navigation events carry the page URL. */
    private static final String EXTRA_URL = "android.support.customtabs.extra.URL";

    private final List<CustomTabsSessionToken> sessions = new CopyOnWriteArrayList<>();
    private final List<Uri> warmupUrls = new CopyOnWriteArrayList<>();

    /**
     * Installs the browser (a VIEW activity for http and https, and the Custom Tabs service) and
     * makes binding its service reach the returned instance.
     */
    public static StandInBrowser install(Application application) {
        final ShadowPackageManager packageManager = shadowOf(application.getPackageManager());

        final ComponentName tabActivity = new ComponentName(PACKAGE, PACKAGE + ".TabActivity");
        final IntentFilter viewFilter = new IntentFilter(Intent.ACTION_VIEW);
        viewFilter.addCategory(Intent.CATEGORY_DEFAULT);
        viewFilter.addCategory(Intent.CATEGORY_BROWSABLE);
        viewFilter.addDataScheme("http");
        viewFilter.addDataScheme("https");
        packageManager.addActivityIfNotPresent(tabActivity);
        packageManager.addIntentFilterForActivity(tabActivity, viewFilter);

        final ComponentName service = new ComponentName(PACKAGE, StandInBrowser.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));

        final StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        final Intent bindIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, service, browser.onBind(bindIntent));
        // As on a device, unbinding reports no disconnect (Robolectric's default does).
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return browser;
    }

    public List<Uri> getWarmupUrls() {
        return warmupUrls;
    }

    /**
     * Shows the tab the intent launches: reports TAB_SHOWN, then the page's navigation start and
     * finish. Returns false, reporting nothing, when the intent is not for this browser or carries
     * no session it knows.
     */
    public boolean showTab(Intent tabIntent) {
        final CustomTabsSessionToken session = CustomTabsSessionToken.getSessionTokenFromIntent(tabIntent);
        if (!PACKAGE.equals(tabIntent.getPackage()) || session == null || !sessions.contains(session)) {
            return false;
        }
        final Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, String.valueOf(tabIntent.getData()));
        for (final int event : new int[]{CustomTabsCallback.TAB_SHOWN, CustomTabsCallback.NAVIGATION_STARTED,
                CustomTabsCallback.NAVIGATION_FINISHED}) {
            session.getCallback().onNavigationEvent(event, extras);
        }
        return true;
    }

    /**
     * Reports success without preparing anything, whereas a browser's warmup starts up its browser
     * process.
     */
    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        sessions.add(sessionToken);
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (!sessions.contains(sessionToken) || url == null) {
            return false;
        }
        // Only records the URL, whereas a browser may also start fetching the page in advance.
        warmupUrls.add(url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
