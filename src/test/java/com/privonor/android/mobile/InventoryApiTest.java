/*
 * Runs InventoryApi.Api against a StandInStore started for each test from a JSON fixture.
 * Server.STORE_URL_PROPERTY sends the API's requests to that store, and alice is an AuthToken
 * whose token has sub "alice". The tests check item parsing and paging, the analytics sent as
 * query parameters and headers, consume results and error texts, and the Lefts for a missing token
 * or a stopped store.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import store.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class InventoryApiTest {
    private static final ProjectId PROJECT = new ProjectId(5);

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The SDK name and version given here are checked in the request's query and headers below.
     */
    private final InventoryApi.Api api = new InventoryApi.Api(new PrivonorApiAnalytics("store-sdk", "2.1.0", "", ""));
    private StandInStore store;
    private AuthToken alice;

    @Before
    public void startStore() throws Exception {
        store = StandInStore.start(Paths.get("src/test/resources/store-test.json"), 0);
        // Set before any request, since Server reads the property on every call.
        System.setProperty(Server.STORE_URL_PROPERTY, store.getUrl());
        // getRightOr(e -> null) leaves alice null if the token fails to parse.
        alice = JWT.parse(TokenTest.token(new JSONObject().put("sub", "alice"))).getRightOr(e -> null).toAuthToken();
    }

    @After
    public void stopStore() {
        // Clearing the property stops later tests from being redirected to a store that has been
        // closed.
        System.clearProperty(Server.STORE_URL_PROPERTY);
        store.close();
        executor.shutdownNow();
    }

    /**
     * Reuses CustomTabsTest.right, so a Left fails the test with its message.
     */
    private static <T> T get(CompletableFuture<Either<Error, T>> future) {
        return CustomTabsTest.right(future.join());
    }

    /**
     * Gives the Left's message, or null for a Right.
     */
    private static String error(CompletableFuture<? extends Either<Error, ?>> future) {
        return future.join().fold(error -> error.message, value -> null);
    }

    /**
     * The SKUs of one page, in the order the store returns them.
     */
    private List<String> skus(int limit, int offset) {
        return get(api.queryInventoryAsync(PROJECT, alice, limit, offset, executor)).getItems().stream()
                .map(InventoryApi.InventoryItem::getSku).collect(Collectors.toList());
    }

    @Test
    public void inventorySkipsMalformedItemsAndPagesByLimitAndOffset() {
        // Every optional field of the first item is filled from the fixture: quantity 3, type,
        // virtual type and group name.
        final InventoryApi.InventoryItem potion = get(api.queryInventoryAsync(PROJECT, alice, 10, 0, executor)).getItems().get(0);
        assertEquals(3L, (long) potion.getQuantity().orElse(0L));
        assertEquals(InventoryApi.ItemType.VIRTUAL_GOOD, potion.getType().orElse(null));
        assertEquals(InventoryApi.VirtualItemType.CONSUMABLE, potion.getVirtualItemType().orElse(null));
        assertEquals("Potions", potion.getGroups().get(0).getName().orElse(null));

        // Only three items come back; malformed entries in the fixture are skipped.
        assertEquals(List.of("potion", "skin", "crystals"), skus(10, 0));
        // The offset counts stored entries, malformed ones included: offset 2 with limit 2 starts
        // at skin, the second item that is returned.
        assertEquals(List.of("skin", "crystals"), skus(2, 2));
    }

    @Test
    public void requestsCarryThePlatformAnalyticsAndHeaders() {
        get(api.queryVirtualBalanceAsync(PROJECT, alice, executor));

        // The store keeps the URI and headers of the last request it received.
        final String query = store.lastRequestUri.getQuery();
        // The query carries lowercase analytics values, the engine version is
        // Build.VERSION.RELEASE, and game_engine is absent.
        assertTrue(query, query.contains("platform=android_standalone") && query.contains("engine=android")
                && query.contains("engine_v=" + Build.VERSION.RELEASE) && query.contains("sdk=store-sdk") && query.contains("sdk_v=2.1.0"));
        assertFalse(query, query.contains("game_engine"));
        // The headers carry the same values in uppercase, and X-GAME-ENGINE is absent.
        assertEquals("ANDROID", store.lastRequestHeaders.getFirst("X-ENGINE"));
        assertEquals("STORE-SDK", store.lastRequestHeaders.getFirst("X-SDK"));
        assertNull(store.lastRequestHeaders.getFirst("X-GAME-ENGINE"));
    }

    @Test
    public void consumingLowersTheQuantityAndRefusesUnknownOrTooMany() {
        // Consuming 2 of the 3 potions leaves 1.
        assertTrue(api.consumeItemAsync(PROJECT, alice, "potion", 2L, null, executor).join().asRight().isPresent());
        assertEquals(1L, (long) get(api.queryInventoryAsync(PROJECT, alice, 1, 0, executor)).getItems().get(0).getQuantity().orElse(0L));

        // Consuming skin by instance id "skin-1", with no quantity, removes it from the list.
        assertTrue(api.consumeItemAsync(PROJECT, alice, "skin", null, "skin-1", executor).join().asRight().isPresent());
        assertEquals(List.of("potion", "crystals"), skus(10, 0));

        // Asking for 41 of the 40 held gives a 422 Left whose message is in parseErrorResponse's
        // format, followed by the store's own message.
        final String tooMany = error(api.consumeItemAsync(PROJECT, alice, "crystals", 41L, null, executor));
        assertTrue(tooMany, tooMany.contains("Failed to consume an item (http_code=422 error_code=4002)")
                && tooMany.contains("Can't consume 41 of 40 held"));
        // An unknown SKU gives a 404 Left with the store's own message.
        final String unknown = error(api.consumeItemAsync(PROJECT, alice, "sword", 1L, null, executor));
        assertTrue(unknown, unknown.contains("http_code=404 error_code=4001") && unknown.contains("Item not found (sku=sword)"));
    }

    @Test
    public void noTokenOrNoServerGivesLeft() {
        // A null token gets a 401 from the store, which becomes a Left.
        final String noToken = error(api.queryInventoryAsync(PROJECT, null, 10, 0, executor));
        assertTrue(noToken, noToken.contains("Failed to fetch inventory items (http_code=401 error_code=1020)"));

        store.close();
        // With the store closed the connection fails, and Server reports "Request failed".
        assertTrue(error(api.queryTimeLimitedItemsAsync(PROJECT, alice, executor)).contains("Request failed"));
    }

    @Test
    public void timeLimitedItemsAndBalanceParse() {
        final InventoryApi.TimeLimitedItem pass = get(api.queryTimeLimitedItemsAsync(PROJECT, alice, executor)).getItems().get(0);
        assertEquals("pass", pass.getSku());
        // The expiry is read as a long, and the status comes straight from the fixture.
        assertEquals(1798761600L, (long) pass.getExpiredAt().orElse(0L));
        assertEquals(InventoryApi.TimeLimitedItemStatus.EXPIRED, pass.getStatus().orElse(null));

        final List<InventoryApi.VirtualBalanceItem> balance = get(api.queryVirtualBalanceAsync(PROJECT, alice, executor)).getItems();
        assertEquals(1, balance.size());
        // The balance holds one entry with an amount of 40.
        assertEquals(40L, balance.get(0).getAmount());
    }
}
