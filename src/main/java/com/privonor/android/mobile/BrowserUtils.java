/*
 * Lists the installed browsers that can host a Custom Tab, off the calling thread. It asks the
 * package manager for every activity that handles VIEW of a web URL, and keeps a package only when
 * that package also resolves the Custom Tabs connection service.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class BrowserUtils {

    private BrowserUtils() {}

    /**
     * The package names of the installed browsers that also offer the Custom Tabs service, in the
     * package manager's order.
     */
    public static CompletableFuture<List<String>> getCustomTabsCapableBrowsersAsync(Context context, ExecutorService executorService) {
        // The lookup runs on executorService, and the returned future completes with the list.
        return FutureUtils.async(() -> {
            final PackageManager packageManager = context.getPackageManager();
            // The URL only makes the intent match web browsers; querying the package manager opens
            // nothing.
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
            final List<String> packageNames = new ArrayList<>();
            // MATCH_ALL lists every handler, not just the default one.
            for (final ResolveInfo browser : packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_ALL)) {
                final String packageName = browser.activityInfo.packageName;
                final Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
                // A browser with several VIEW activities would otherwise appear more than once;
                // the contains check keeps it at its first position.
                if (!packageNames.contains(packageName) && packageManager.resolveService(serviceIntent, 0) != null) {
                    packageNames.add(packageName);
                }
            }
            return packageNames;
        }, executorService);
    }
}
