/*
 * Runs the SDK end to end in one Robolectric test, in two halves that share one cached thread
 * pool. The first half launches a URL through a Custom Tabs launcher that falls back to a plain
 * VIEW intent, steps the trampoline Activity through opened and closed, and prints what happened.
 * The second half points the SDK at the store that StandInStore starts, lists the inventory,
 * consumes one item, lists it again, reads virtual balances and formats any price attributes. The
 * pool is shut down when the test ends, whether it passes or fails.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import browser.StandInBrowser;
import host.StandInDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import store.StandInStore;

/**
 * The SDK in use, with Robolectric as the Android host and the stand-ins from stubs/: opens a URL
 * in a Custom Tab, queries and consumes store inventory, and formats a price it got.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The same URL is given to the binding as a warm-up URL and then launched, so the browser's
     * warm-up list printed below should contain it.
     */
    private static final Uri CHECKOUT = Uri.parse("https://shop.example.org/checkout");
    /**
     * Every inventory, consume and balance call in useStore is made under this project.
     */
    private static final ProjectId PROJECT = new ProjectId(77001);

    /**
     * A cached pool makes a new thread whenever none is idle, so a task that waits on another
     * task's future never waits for a free thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Test
    public void run() throws Exception {
        try {
            // The Custom Tab half runs first; if it throws, useStore is skipped, but the finally
            // block still runs.
            openCustomTab(RuntimeEnvironment.getApplication());
            useStore();
        } finally {
            // Runs even when a step throws, and interrupts any task still running so no pool
            // thread outlives the test.
            executor.shutdownNow();
        }
    }

    private void openCustomTab(Application app) {
        // The returned handle is used later to read which URLs were warmed up and to show the tab
        // the trampoline starts.
        final StandInBrowser browser = StandInBrowser.install(app);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CustomTabsBinding binding = CustomTabsBinding.create(app,
                CustomTabsBindingConfig.getDefault().withWarmupUrls(List.of(CHECKOUT)), executor);
        // The Custom Tabs launcher is tried first; ViewIntentLauncher is the fallback.
        final BrowserLauncher launcher = FallbackBrowserLauncher.create(
                CustomTabsLauncher.create(binding, CustomTabsLauncherConfig.getDefault().withToolbarColor(0xFF3F51B5), executor),
                new ViewIntentLauncher(), executor);

        final CompletableFuture<Either<Error, LaunchSession>> launch = launcher.launch(activity, CHECKOUT);
        // Under Robolectric a started Activity is only recorded, so startNext creates the
        // ProxyActivity that the launch asked for and hands it back.
        final Activity trampoline = StandInDevice.startNext(activity, ProxyActivity.class).get();
        final Either<Error, LaunchSession> result = StandInDevice.await(launch);
        System.out.println("[tab] launch " + CHECKOUT + " -> " + result);
        // A Left is turned into an IllegalStateException carrying the Error's text, which fails
        // the test.
        final LaunchSession session = result.getRightOr(error -> {
            throw new IllegalStateException(error.toString());
        });

        // The intent the trampoline started next is the Custom Tab intent, and its package is the
        // browser that was chosen.
        final Intent tab = Shadows.shadowOf(trampoline).getNextStartedActivity();
        System.out.println("[tab] tab intent for " + tab.getPackage() + " (warmed up " + browser.getWarmupUrls() + ")");
        // Showing the tab is what lets the session's opened future complete, so the await on the
        // next line returns only after this call.
        browser.showTab(tab);
        StandInDevice.await(session.getOpenedFuture());
        System.out.println("[tab] opened: the browser reported TAB_SHOWN");
        // Closing the session completes its closed future; the printed isFinishing value then
        // shows whether closing also finished the trampoline.
        session.close();
        StandInDevice.await(session.getClosedFuture());
        System.out.println("[tab] closed: trampoline finishing = " + trampoline.isFinishing());
    }

    private void useStore() throws Exception {
        try (StandInStore store = StandInStore.start(StandInStore.DEFAULT_DATA, 0)) {
            // Points the SDK's Server store URL at this store for the calls below; the finally
            // block clears the property again.
            System.setProperty(Server.STORE_URL_PROPERTY, store.getUrl());
            System.out.println("[store] stand-in store at " + store.getUrl());

            final InventoryApi.Api api = new InventoryApi.Api(new PrivonorApiAnalytics("example", "0.1.0", "", ""));
            // A failed parse is mapped to null, so a bad token shows up as a NullPointerException
            // at toAuthToken.
            final AuthToken token = JWT.parse(unsignedToken("player-1")).getRightOr(error -> null).toAuthToken();

            // The first listing is kept in before, so the price loop below reads prices from the
            // inventory as it was before the consume.
            final List<InventoryApi.InventoryItem> before = api.queryInventoryAsync(PROJECT, token, 10, 0, executor).join()
                    .getRightOr(error -> null).getItems();
            System.out.println("[store] inventory: " + describe(before));
            // Consumes one health_potion and prints the whole Either the call returns, Left or
            // Right.
            System.out.println("[store] consume 1 health_potion -> "
                    + api.consumeItemAsync(PROJECT, token, "health_potion", 1L, null, executor).join());
            System.out.println("[store] inventory: " + describe(api.queryInventoryAsync(PROJECT, token, 10, 0, executor).join()
                    .getRightOr(error -> null).getItems()));
            // Each balance item is printed as sku=amount, and the items are joined with commas.
            System.out.println("[store] balance: " + api.queryVirtualBalanceAsync(PROJECT, token, executor).join()
                    .getRightOr(error -> null).getItems().stream()
                    .map(item -> item.getSku() + "=" + item.getAmount()).collect(Collectors.joining(", ")));

            for (final InventoryApi.InventoryItem item : before) {
                for (final InventoryApi.InventoryItem.ItemAttribute attribute : item.getAttributes()) {
                    // Only an attribute whose external id is "price" is read. Its first value
                    // holds the amount, and that value's external id is passed to
                    // CurrencyFormatter as the currency.
                    if ("price".equals(attribute.getExternalId().orElse(null))) {
                        final InventoryApi.InventoryItem.AttributeValue price = attribute.getValues().get(0);
                        System.out.println("[price] " + item.getSku() + ": " + price.getValue().orElse("") + " "
                                + price.getExternalId().orElse("") + " -> " + CurrencyFormatter.format(
                                new BigDecimal(price.getValue().orElse("0")), price.getExternalId().orElse("")).orElse("?"));
                    }
                }
            }
        } finally {
            System.clearProperty(Server.STORE_URL_PROPERTY);
        }
    }

    private static String describe(List<InventoryApi.InventoryItem> items) {
        // An item with no quantity is shown as x0, so an item with three potions prints as
        // "health_potion x3".
        return items.stream().map(item -> item.getSku() + " x" + item.getQuantity().orElse(0L)).collect(Collectors.joining(", "));
    }

    /** The stand-in store reads the user from the token's "sub" claim and checks no signature. */
    private static String unsignedToken(String user) {
        // Builds header, payload and an empty signature joined by dots, with both JSON objects
        // encoded as unpadded URL-safe Base64. The user is pasted into the JSON without escaping,
        // so it must not contain quotes.
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"sub\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The app's fallback when no browser offers Custom Tabs: a plain VIEW intent. */
    private static final class ViewIntentLauncher extends BrowserLauncher {
        @Override
        public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
            // The VIEW intent is started directly, and the returned session is already opened and
            // closed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            // One completed future serves as both the opened and the closed future, and the close
            // action does nothing.
            final CompletableFuture<Unit> done = FutureUtils.completed(Unit.getInstance());
            return FutureUtils.completedAsRight(LaunchSession.of(done, done, () -> {}));
        }

        @Override
        public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
            // A Fragment launch is delegated to its host Activity; requireActivity throws when the
            // fragment has no Activity.
            return launch(fragment.requireActivity(), url);
        }
    }
}
