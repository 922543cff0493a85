/*
 * Robolectric tests that open a checkout URL in a Custom Tab through a CustomTabsLauncher built on
 * a CustomTabsBinding. Each launch has StandInDevice start a ProxyActivity, which starts the tab
 * intent that StandInBrowser shows. The tests cover the tab's styling, the session's opened and
 * closed futures, navigation events, one launch at a time, warmup and unbind, the fallback
 * launcher, bind timeouts and fragment launches. right() unwraps a Right, or fails the test with
 * the Error's text, and the other test classes reuse it.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import browser.StandInBrowser;
import host.StandInDevice;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsTest {
    /**
     * The tests compare this URL with both the tab intent's data and the URL of the Shown event.
     */
    private static final Uri URL = Uri.parse("https://shop.example.org/checkout");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh pool for each test, shut down in shutDown so leftover tasks don't reach the next
     * test.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A real, set-up Activity for launches to start from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void shutDown() {
        executor.shutdownNow();
    }

    /**
     * Every launcher gets its own binding with the default binding config, and both use the test's
     * executor.
     */
    private CustomTabsLauncher launcher(CustomTabsLauncherConfig config) {
        return CustomTabsLauncher.create(CustomTabsBinding.create(app, CustomTabsBindingConfig.getDefault(), executor), config, executor);
    }

    /**
     * getRightOr with a throwing function turns a Left into an AssertionError carrying the error's
     * text.
     */
    static <T> T right(Either<Error, T> either) {
        return either.getRightOr(error -> {
            throw new AssertionError(error.toString());
        });
    }

    @Test
    public void launchFromAnActivityOpensTheTabReportsShownAndCloses() {
        final StandInBrowser browser = StandInBrowser.install(app);
        final List<CustomTabsNavigationEvent> events = new CopyOnWriteArrayList<>();
        // The config sets a red toolbar, turns sharing on and adds a listener that collects
        // navigation events. CopyOnWriteArrayList lets the test thread read the list while the
        // listener appends to it.
        final CustomTabsLauncherConfig config = CustomTabsLauncherConfig.getDefault()
                .withToolbarColor(Color.RED)
                .withShareEnabled(true)
                .withBindParams(CustomTabsBinding.BindParams.newBuilder().addNavigationEventListener(events::add).build());

        // The launch future is awaited only after the ProxyActivity has been started, an order
        // every launch in these tests keeps.
        final CompletableFuture<Either<Error, LaunchSession>> result = launcher(config).launch(activity, URL);
        final ProxyActivity proxy = StandInDevice.startNext(activity, ProxyActivity.class).get();
        final LaunchSession session = right(StandInDevice.await(result));

        // The proxy, not the test's activity, starts the tab intent.
        final Intent tab = shadowOf(proxy).getNextStartedActivity();
        assertEquals(StandInBrowser.PACKAGE, tab.getPackage());
        assertEquals(URL, tab.getData());
        // The toolbar colour is read from the light colour scheme's params.
        assertEquals(Color.RED, (int) CustomTabsIntent.getColorSchemeParams(tab, CustomTabsIntent.COLOR_SCHEME_LIGHT).toolbarColor);
        assertEquals(CustomTabsIntent.SHARE_STATE_ON, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1));
        // A session already exists, but its opened future stays pending until the browser shows
        // the tab.
        assertFalse(session.getOpenedFuture().isDone());

        // Showing the tab completes the opened future and produces three navigation events. The
        // test waits for all three, then checks that one is Shown with the launch URL.
        assertTrue(browser.showTab(tab));
        StandInDevice.await(session.getOpenedFuture());
        StandInDevice.runUntil(() -> events.size() == 3);
        assertTrue(events.stream().anyMatch(event -> event instanceof CustomTabsNavigationEvent.Shown
                && event.getUrl().get().equals(URL.toString())));

        // close() completes the closed future and finishes the proxy.
        session.close();
        StandInDevice.await(session.getClosedFuture());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void closingTheTabFreesTheLauncherWhichRejectsASecondLaunchMeanwhile() {
        StandInBrowser.install(app);
        final CustomTabsLauncher launcher = launcher(CustomTabsLauncherConfig.getDefault());

        final CompletableFuture<Either<Error, LaunchSession>> first = launcher.launch(activity, URL);
        // The second launch, made while the first is unfinished, ends as a Left straight away.
        assertTrue(StandInDevice.await(launcher.launch(activity, URL)).asRight().isEmpty());
        final ActivityController<ProxyActivity> proxy = StandInDevice.startNext(activity, ProxyActivity.class);
        final LaunchSession session = right(StandInDevice.await(first));
        assertEquals(StandInBrowser.PACKAGE, shadowOf(proxy.get()).getNextStartedActivity().getPackage());

        // The tab covers the trampoline; closing the tab brings it back.
        proxy.pause().resume();
        // Only the pause and resume complete the closed future; session.close() is never called
        // here.
        StandInDevice.await(session.getClosedFuture());
        assertTrue(proxy.get().isFinishing());

        // The launcher is free again, and this launch also needs its own proxy start before it
        // resolves.
        final CompletableFuture<Either<Error, LaunchSession>> second = launcher.launch(activity, URL);
        StandInDevice.startNext(activity, ProxyActivity.class);
        assertTrue(StandInDevice.await(second).asRight().isPresent());
    }

    @Test
    public void warmupUrlsReachTheBrowserOnEachBindAndUnbindReleasesIt() {
        final StandInBrowser browser = StandInBrowser.install(app);
        final CustomTabsBinding binding = CustomTabsBinding.create(app,
                CustomTabsBindingConfig.getDefault().withWarmupUrls(List.of(URL)), executor);
        final CustomTabsBinding.BindParams params = CustomTabsBinding.BindParams.newBuilder().build();

        // The first bind connects and passes the warmup URL to the browser once.
        final CompletableFuture<Either<Error, CustomTabsBinding.BoundProvider>> first = binding.bind(params);
        assertEquals(StandInBrowser.PACKAGE, right(StandInDevice.await(first)).getProvider().toString());
        assertEquals(List.of(URL), browser.getWarmupUrls());

        binding.unbind();
        // unbind finishes asynchronously, so the test waits until Robolectric lists no bound
        // connections.
        StandInDevice.runUntil(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
        // The loop ends once bind returns a future other than first, which shows the earlier
        // binding is no longer reused.
        StandInDevice.runUntil(() -> binding.bind(params) != first);
        right(StandInDevice.await(binding.bind(params)));
        // The second bind warmed the URL again, so the browser has now seen it twice.
        assertEquals(List.of(URL, URL), browser.getWarmupUrls());
    }

    @Test
    public void anUnbindQueuedBeforeABindLeavesThatBindAlone() throws Exception {
        StandInBrowser.install(app);
        final CountDownLatch hold = new CountDownLatch(1);
        final ExecutorService serial = Executors.newSingleThreadExecutor();
        // This task blocks the only worker until countDown runs.
        serial.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        final CustomTabsBinding binding = CustomTabsBinding.create(app, CustomTabsBindingConfig.getDefault(), serial);

        binding.unbind();
        final CompletableFuture<Either<Error, CustomTabsBinding.BoundProvider>> bound =
                binding.bind(CustomTabsBinding.BindParams.newBuilder().build());
        hold.countDown();
        assertEquals(StandInBrowser.PACKAGE, right(StandInDevice.await(bound)).getProvider().toString());
        // This executor is not the shared one, so the test shuts it down itself.
        serial.shutdownNow();
    }

    @Test
    public void withoutABrowserTheFallbackLaunchesInstead() {
        // The futures never complete and close does nothing; only the session's identity is
        // compared.
        final LaunchSession fallbackSession = LaunchSession.of(new CompletableFuture<>(), new CompletableFuture<>(), () -> {});
        final CountingLauncher fallback = new CountingLauncher(Either.right(fallbackSession));
        final CustomTabsLauncher primary = launcher(CustomTabsLauncherConfig.getDefault());

        assertSame(CustomTabsBinding.NO_PROVIDERS_AVAILABLE,
                StandInDevice.await(primary.launch(activity, URL)).fold(error -> error, session -> null));

        final FallbackBrowserLauncher launcher = FallbackBrowserLauncher.create(primary, fallback, executor);
        // The result is the fallback's own session object.
        assertSame(fallbackSession, right(StandInDevice.await(launcher.launch(activity, URL))));
        assertEquals(1, fallback.calls.get());
    }

    @Test
    public void aBindTimeoutIsALeftThatTheFallbackPassesThrough() throws Exception {
        StandInBrowser.install(app);
        final CountingLauncher fallback = new CountingLauncher(Either.left(Error.of("fallback")));
        final CustomTabsLauncher primary = launcher(CustomTabsLauncherConfig.getDefault()
                .withBindParams(CustomTabsBinding.BindParams.newBuilder().setTimeoutMillis(100L).build()));

        // The main looper is not run, so the browser's connection never arrives.
        final Either<Error, LaunchSession> result = FallbackBrowserLauncher.create(primary, fallback, executor)
                .launch(activity, URL).get(5, TimeUnit.SECONDS);

        // The timeout is recognised only by "timed out" in the error message.
        assertTrue(result.fold(error -> error.message, session -> "").contains("timed out"));
        assertEquals(0, fallback.calls.get());
    }

    @Test
    public void launchFromAFragmentNeedsItAttached() {
        StandInBrowser.install(app);
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        final CustomTabsLauncher launcher = launcher(CustomTabsLauncherConfig.getDefault());

        // This new Fragment was never added to any activity.
        assertTrue(StandInDevice.await(launcher.launch(new Fragment(), URL)).asRight().isEmpty());

        final CompletableFuture<Either<Error, LaunchSession>> result = launcher.launch(fragment, URL);
        // The proxy is started from the fragment's host activity.
        StandInDevice.startNext(host, ProxyActivity.class);
        assertTrue(StandInDevice.await(result).asRight().isPresent());
    }

    /**
     * Counts activity launches and returns a fixed, already completed result.
     */
    private static final class CountingLauncher extends BrowserLauncher {
        final AtomicInteger calls = new AtomicInteger();
        private final Either<Error, LaunchSession> result;

        CountingLauncher(Either<Error, LaunchSession> result) {
            this.result = result;
        }

        @Override
        public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
            calls.incrementAndGet();
            return CompletableFuture.completedFuture(result);
        }

        @Override
        public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
            // Fragment launches go through the activity overload, so they are counted too.
            // requireActivity throws if the fragment is not attached.
            return launch(fragment.requireActivity(), url);
        }
    }
}
