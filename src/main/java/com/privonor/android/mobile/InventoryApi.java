/*
 * Talks to a project's user inventory endpoints and turns their JSON replies into immutable value
 * objects. Api builds one OkHttp request per call, always adds the platform query parameter,
 * passes the builder through decorateRequest with the caller's token, and hands the request to a
 * send helper along with a parse function from a nested type. Any exception thrown while building
 * becomes a future already completed with Left. The list wrappers Inventory, TimeLimitedItems and
 * VirtualBalance parse each element on its own and log and skip elements that lack required
 * fields, so one bad element never fails the whole reply. Optional fields are stored as null and
 * exposed through Maybe getters.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Holds only nested types; the private constructor keeps the outer class from being instantiated.
 */
final class InventoryApi {

    private InventoryApi() {
    }

    /**
     * Each method returns a future instead of throwing, and passes the given executor unchanged to
     * the send helper.
     */
    static final class Api extends PrivonorProjectApi {

        /**
         * Sent as the platform query parameter on every request below.
         */
        private static final String PLATFORM = "android_standalone";

        Api(PrivonorApiAnalytics analytics) {
            super(analytics);
        }

        /**
         * Posts a consume request for one item and yields Unit on success. quantity and instanceId
         * are optional, and itemSku is not checked here.
         */
        CompletableFuture<Either<Error, Unit>> consumeItemAsync(ProjectId projectId,
                                                                AuthToken token,
                                                                String itemSku,
                                                                Long quantity,
                                                                String instanceId,
                                                                ExecutorService executor) {
            try {
                // JSONObject.NULL is used instead of a Java null because org.json's put with a
                // null value drops the key. An absent quantity or instance id is therefore still
                // sent as an explicit JSON null, e.g.
                // {"sku":"gem","quantity":null,"instance_id":null}, while a null itemSku is simply
                // left out.
                final JSONObject body = new JSONObject()
                        .put("sku", itemSku)
                        .put("quantity", quantity != null ? quantity : JSONObject.NULL)
                        .put("instance_id", instanceId != null ? instanceId : JSONObject.NULL);

                // newProjectUrlBuilder supplies the project-scoped base, and the platform
                // parameter is appended after the path.
                final HttpUrl.Builder url = newProjectUrlBuilder(projectId, "user/inventory/item/consume")
                        .addQueryParameter("platform", PLATFORM);

                final Request.Builder builder = new Request.Builder()
                        .url(url.build())
                        .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
                // Must run before builder.build(), since anything decorateRequest sets on the
                // builder is only captured when the request is built.
                decorateRequest(builder, token);

                // The reply body is not parsed. sendForNoContent gets an event name, the error
                // message and the executor.
                return Server.sendForNoContent(builder.build(), "InventoryConsumeItem", "Failed to consume an item", executor);
            } catch (Exception e) {
                // Reached for exceptions thrown while building the body, URL or request, such as a
                // JSONException from put. The sku is included so the failing item can be
                // identified.
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to consume an item (sku=%s)", itemSku));
            }
        }

        /**
         * Fetches one page of inventory items. limit and offset go into the query string as given,
         * with no range check, so paging is left to the caller.
         */
        CompletableFuture<Either<Error, Inventory>> queryInventoryAsync(ProjectId projectId,
                                                                        AuthToken token,
                                                                        int limit,
                                                                        int offset,
                                                                        ExecutorService executor) {
            try {
                final HttpUrl.Builder url = newProjectUrlBuilder(projectId, "user/inventory/items")
                        .addQueryParameter("limit", String.valueOf(limit))
                        .addQueryParameter("offset", String.valueOf(offset))
                        .addQueryParameter("platform", PLATFORM);

                // No method is set, so OkHttp sends this as a GET.
                final Request.Builder builder = new Request.Builder()
                        .url(url.build());
                decorateRequest(builder, token);

                // The parse lambda wraps the raw object in Json and delegates to Inventory.parse,
                // which never returns Left itself because it skips bad items instead.
                return sendForProjectJson(builder.build(), "InventoryGetItems", object -> Inventory.parse(Json.of(object)), "Failed to fetch inventory items", executor);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch inventory items"));
            }
        }

        /**
         * Fetches the user's time-limited items in one request; unlike queryInventoryAsync it
         * takes no paging parameters.
         */
        CompletableFuture<Either<Error, TimeLimitedItems>> queryTimeLimitedItemsAsync(ProjectId projectId,
                                                                                      AuthToken token,
                                                                                      ExecutorService executor) {
            try {
                final HttpUrl.Builder url = newProjectUrlBuilder(projectId, "user/time_limited_items")
                        .addQueryParameter("platform", PLATFORM);

                final Request.Builder builder = new Request.Builder()
                        .url(url.build());
                decorateRequest(builder, token);

                // Same flow as queryInventoryAsync, with TimeLimitedItems.parse as the converter
                // and its own event name and error message.
                return sendForProjectJson(builder.build(), "InventoryGetTimeLimitedItems", object -> TimeLimitedItems.parse(Json.of(object)), "Failed to fetch time-limited items", executor);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch time-limited items"));
            }
        }

        /**
         * Fetches the virtual currency balance list; items lacking sku or amount are dropped
         * during parsing.
         */
        CompletableFuture<Either<Error, VirtualBalance>> queryVirtualBalanceAsync(ProjectId projectId,
                                                                                  AuthToken token,
                                                                                  ExecutorService executor) {
            try {
                final HttpUrl.Builder url = newProjectUrlBuilder(projectId, "user/virtual_currency_balance")
                        .addQueryParameter("platform", PLATFORM);

                final Request.Builder builder = new Request.Builder()
                        .url(url.build());
                decorateRequest(builder, token);

                return sendForProjectJson(builder.build(), "InventoryGetVirtualBalance", object -> VirtualBalance.parse(Json.of(object)), "Failed to fetch virtual currency balance", executor);
            } catch (Exception e) {
                return FutureUtils.completedAsLeft(Error.of(e, "Failed to fetch virtual currency balance"));
            }
        }
    }

    /**
     * Immutable page of inventory items, built only through parse.
     */
    static final class Inventory {

        private final List<InventoryItem> items;

        /**
         * Always returns Right. Each element is parsed independently, and a failed one is logged
         * with its 1-based position and skipped. For example, three raw items where the second has
         * no sku log "(2/3)" and produce an inventory of two items in their original order.
         */
        static Either<Error, Inventory> parse(Json json) {

            final List<Json> rawItems = json.getObjectArray("items");
            // Sized for the case where every raw item parses.
            final List<InventoryItem> items = new ArrayList<>(rawItems.size());

            for (int i = 0; i < rawItems.size(); i++) {
                // Copied into an effectively final local because the error lambda below captures
                // it.
                final int index = i;
                InventoryItem.parse(rawItems.get(i)).voidFold(
                        error -> Logger.warnD("[Inventory] Failed to parse an item (%d/%d), skipping: %s", index + 1, rawItems.size(), error.message),
                        items::add
                );
            }

            // Wrapped read-only so callers cannot change the list that getItems hands out.
            return Either.right(new Inventory(Collections.unmodifiableList(items)));
        }

        private Inventory(List<InventoryItem> items) {
            this.items = items;
        }

        List<InventoryItem> getItems() {
            return items;
        }

    }

    /**
     * One owned item. sku is the only field that is never null. The other fields are null when the
     * reply leaves them out, and the enum fields are also null when the string is unknown.
     */
    static final class InventoryItem {

        private final String instanceId;
        private final String sku;
        private final ItemType type;
        private final String name;
        private final Long quantity;
        private final String description;
        private final String imageUrl;
        private final List<Group> groups;
        private final List<ItemAttribute> attributes;
        private final Long remainingUses;
        private final VirtualItemType virtualItemType;

        /**
         * Group reference on an item. Both fields are optional, so of never fails.
         */
        static final class Group {

            private final String externalId;
            private final String name;

            static Group of(Json json) {
                return new Group(
                        json.getString("external_id").orElse(null),
                        json.getString("name").orElse(null)
                );
            }

            private Group(String externalId, String name) {
                this.externalId = externalId;
                this.name = name;
            }

            Maybe<String> getExternalId() {
                return Maybe.ofNullable(externalId);
            }

            Maybe<String> getName() {
                return Maybe.ofNullable(name);
            }

        }

        /**
         * One value of an attribute; a missing external_id or value becomes null.
         */
        static final class AttributeValue {

            private final String externalId;
            private final String value;

            static AttributeValue of(Json json) {
                return new AttributeValue(
                        json.getString("external_id").orElse(null),
                        json.getString("value").orElse(null)
                );
            }

            private AttributeValue(String externalId, String value) {
                this.externalId = externalId;
                this.value = value;
            }

            Maybe<String> getExternalId() {
                return Maybe.ofNullable(externalId);
            }

            Maybe<String> getValue() {
                return Maybe.ofNullable(value);
            }

        }

        /**
         * Named attribute with its list of values. The values are parsed with AttributeValue.of,
         * and the list can be empty.
         */
        static final class ItemAttribute {

            private final String externalId;
            private final String name;
            private final List<AttributeValue> values;

            static ItemAttribute of(Json json) {
                final List<Json> rawValues = json.getObjectArray("values");
                final List<AttributeValue> values = new ArrayList<>(rawValues.size());
                for (final Json rawValue : rawValues) {
                    values.add(AttributeValue.of(rawValue));
                }
                return new ItemAttribute(
                        json.getString("external_id").orElse(null),
                        json.getString("name").orElse(null),
                        Collections.unmodifiableList(values)
                );
            }

            private ItemAttribute(String externalId, String name, List<AttributeValue> values) {
                this.externalId = externalId;
                this.name = name;
                this.values = values;
            }

            Maybe<String> getExternalId() {
                return Maybe.ofNullable(externalId);
            }

            Maybe<String> getName() {
                return Maybe.ofNullable(name);
            }

            List<AttributeValue> getValues() {
                return values;
            }

        }

        /**
         * The parameter order is sku then instanceId, the reverse of the field declarations. parse
         * passes arguments by position, so the two String parameters are easy to swap.
         */
        private InventoryItem(String sku,
                              String instanceId,
                              ItemType type,
                              String name,
                              Long quantity,
                              String description,
                              String imageUrl,
                              List<Group> groups,
                              List<ItemAttribute> attributes,
                              Long remainingUses,
                              VirtualItemType virtualItemType) {
            this.sku = sku;
            this.instanceId = instanceId;
            this.type = type;
            this.name = name;
            this.quantity = quantity;
            this.description = description;
            this.imageUrl = imageUrl;
            this.groups = groups;
            this.attributes = attributes;
            this.remainingUses = remainingUses;
            this.virtualItemType = virtualItemType;
        }

        /**
         * Fails only when sku is missing. Groups, attributes and the remaining fields are read
         * only after sku is found, inside mapRight.
         */
        static Either<Error, InventoryItem> parse(Json json) {
            return json.getString("sku", () -> Error.of("Inventory item is missing `sku`"))
                    .mapRight(sku -> {

                        final List<Json> rawGroups = json.getObjectArray("groups");
                        final List<Group> groups = new ArrayList<>(rawGroups.size());
                        for (final Json rawGroup : rawGroups) {
                            groups.add(Group.of(rawGroup));
                        }

                        final List<Json> rawAttributes = json.getObjectArray("attributes");
                        final List<ItemAttribute> attributes = new ArrayList<>(rawAttributes.size());
                        for (final Json rawAttribute : rawAttributes) {
                            attributes.add(ItemAttribute.of(rawAttribute));
                        }

                        // Enum fields go through their own parse, which returns none for a missing
                        // or unknown string. An unknown type therefore becomes null instead of
                        // failing the item.
                        return new InventoryItem(
                                sku,
                                json.getString("instance_id").orElse(null),
                                ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                                json.getString("name").orElse(null),
                                json.getLong("quantity").orElse(null),
                                json.getString("description").orElse(null),
                                json.getString("image_url").orElse(null),
                                Collections.unmodifiableList(groups),
                                Collections.unmodifiableList(attributes),
                                json.getLong("remaining_uses").orElse(null),
                                VirtualItemType.parse(json.getString("virtual_item_type").orElse(null)).orElse(null)
                        );
                    });
        }

        List<ItemAttribute> getAttributes() {
            return attributes;
        }

        Maybe<String> getDescription() {
            return Maybe.ofNullable(description);
        }

        List<Group> getGroups() {
            return groups;
        }

        Maybe<String> getImageUrl() {
            return Maybe.ofNullable(imageUrl);
        }

        Maybe<String> getInstanceId() {
            return Maybe.ofNullable(instanceId);
        }

        Maybe<String> getName() {
            return Maybe.ofNullable(name);
        }

        Maybe<Long> getQuantity() {
            return Maybe.ofNullable(quantity);
        }

        Maybe<Long> getRemainingUses() {
            return Maybe.ofNullable(remainingUses);
        }

        /**
         * Never null for a parsed item, hence no Maybe.
         */
        String getSku() {
            return sku;
        }

        Maybe<ItemType> getType() {
            return Maybe.ofNullable(type);
        }

        Maybe<VirtualItemType> getVirtualItemType() {
            return Maybe.ofNullable(virtualItemType);
        }

    }

    /**
     * Wire values for an item's type, each paired with the matching PrivonorItemType.
     */
    enum ItemType {

        VIRTUAL_GOOD("virtual_good", PrivonorItemType.VIRTUAL_GOOD),
        VIRTUAL_CURRENCY("virtual_currency", PrivonorItemType.VIRTUAL_CURRENCY);

        /**
         * Matches the wire string case-insensitively, so "Virtual_Good" gives VIRTUAL_GOOD. Null
         * or empty returns none without logging, while an unrecognized non-empty string is logged
         * as a warning and also returns none.
         */
        static Maybe<ItemType> parse(String value) {
            if (value != null && !value.isEmpty()) {
                for (final ItemType type : values()) {
                    if (type.value.equalsIgnoreCase(value)) {
                        return Maybe.of(type);
                    }
                }
                Logger.warn("[Inventory] Couldn't map `type` to a known item type, leaving it unset (type=%s)", value);
            }
            return Maybe.none();
        }

        private final String value;
        private final PrivonorItemType privonorItemType;

        ItemType(String value, PrivonorItemType privonorItemType) {
            this.value = value;
            this.privonorItemType = privonorItemType;
        }

        /**
         * Maps this wire type onto its PrivonorItemType.
         */
        PrivonorItemType getPrivonorItemType() {
            return privonorItemType;
        }

    }

    /**
     * Wire values for virtual_item_type, parsed with the same case-insensitive rules as
     * ItemType.parse.
     */
    enum VirtualItemType {

        CONSUMABLE("consumable"),
        NON_CONSUMABLE("non_consumable"),
        /**
         * The constant name differs from its wire string: only "non_renewing_subscription" maps to
         * TIME_LIMITED_ITEM.
         */
        TIME_LIMITED_ITEM("non_renewing_subscription");

        static Maybe<VirtualItemType> parse(String value) {
            if (value != null && !value.isEmpty()) {
                for (final VirtualItemType type : values()) {
                    if (type.value.equalsIgnoreCase(value)) {
                        return Maybe.of(type);
                    }
                }
                Logger.warn("[Inventory] Couldn't map `virtual_item_type` to a known virtual item type, leaving it unset (virtual_item_type=%s)", value);
            }
            return Maybe.none();
        }

        private final String value;

        VirtualItemType(String value) {
            this.value = value;
        }

    }

    /**
     * Container for time-limited items, parsed with the same skip-and-log rule as Inventory.
     */
    static final class TimeLimitedItems {

        private final List<TimeLimitedItem> items;

        /**
         * Always returns Right. Items lacking sku are logged with their 1-based position and
         * dropped.
         */
        static Either<Error, TimeLimitedItems> parse(Json json) {
            final List<Json> rawItems = json.getObjectArray("items");
            final List<TimeLimitedItem> items = new ArrayList<>(rawItems.size());
            for (int i = 0; i < rawItems.size(); i++) {
                final int index = i;
                TimeLimitedItem.parse(rawItems.get(i)).voidFold(
                        error -> Logger.warnD("[Inventory] Failed to parse a time-limited item (%d/%d), skipping: %s", index + 1, rawItems.size(), error.message),
                        items::add
                );
            }
            return Either.right(new TimeLimitedItems(Collections.unmodifiableList(items)));
        }

        private TimeLimitedItems(List<TimeLimitedItem> items) {
            this.items = items;
        }

        List<TimeLimitedItem> getItems() {
            return items;
        }

    }

    /**
     * Time-limited entry; sku is required and every other field is optional.
     */
    static final class TimeLimitedItem {

        private final String sku;
        private final ItemType type;
        private final String name;
        private final String description;
        private final String imageUrl;
        /**
         * Stored exactly as the reply's expired_at number, with no unit conversion here.
         */
        private final Long expiredAt;
        private final TimeLimitedItemStatus status;

        /**
         * Only a missing sku produces Left. type and status strings that match no known constant
         * become null.
         */
        static Either<Error, TimeLimitedItem> parse(Json json) {
            return json.getString("sku", () -> Error.of("Time-limited item is missing `sku`"))
                    .mapRight(sku -> new TimeLimitedItem(
                            sku,
                            ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                            json.getString("name").orElse(null),
                            json.getString("description").orElse(null),
                            json.getString("image_url").orElse(null),
                            json.getLong("expired_at").orElse(null),
                            TimeLimitedItemStatus.parse(json.getString("status").orElse(null)).orElse(null)
                    ));
        }

        private TimeLimitedItem(String sku, ItemType type, String name, String description, String imageUrl, Long expiredAt, TimeLimitedItemStatus status) {
            this.sku = sku;
            this.type = type;
            this.name = name;
            this.description = description;
            this.imageUrl = imageUrl;
            this.expiredAt = expiredAt;
            this.status = status;
        }

        Maybe<String> getDescription() {
            return Maybe.ofNullable(description);
        }

        Maybe<Long> getExpiredAt() {
            return Maybe.ofNullable(expiredAt);
        }

        Maybe<String> getImageUrl() {
            return Maybe.ofNullable(imageUrl);
        }

        Maybe<String> getName() {
            return Maybe.ofNullable(name);
        }

        String getSku() {
            return sku;
        }

        Maybe<TimeLimitedItemStatus> getStatus() {
            return Maybe.ofNullable(status);
        }

        Maybe<ItemType> getType() {
            return Maybe.ofNullable(type);
        }

    }

    /**
     * Wire values of a time-limited item's status, matched case-insensitively; unknown values
     * leave status unset.
     */
    enum TimeLimitedItemStatus {

        NONE("none"),
        ACTIVE("active"),
        EXPIRED("expired");

        static Maybe<TimeLimitedItemStatus> parse(String value) {
            if (value != null && !value.isEmpty()) {
                for (final TimeLimitedItemStatus status : values()) {
                    if (status.value.equalsIgnoreCase(value)) {
                        return Maybe.of(status);
                    }
                }
                Logger.warn("[Inventory] Couldn't map `status` to a known time-limited item status, leaving it unset (status=%s)", value);
            }
            return Maybe.none();
        }

        private final String value;

        TimeLimitedItemStatus(String value) {
            this.value = value;
        }

    }

    /**
     * Currency balance list, parsed with the same skip-and-log rule as Inventory.
     */
    static final class VirtualBalance {

        private final List<VirtualBalanceItem> items;

        static Either<Error, VirtualBalance> parse(Json json) {
            final List<Json> rawItems = json.getObjectArray("items");
            final List<VirtualBalanceItem> items = new ArrayList<>(rawItems.size());
            for (int i = 0; i < rawItems.size(); i++) {
                final int index = i;
                VirtualBalanceItem.parse(rawItems.get(i)).voidFold(
                        error -> Logger.warnD("[Inventory] Failed to parse a virtual balance item (%d/%d), skipping: %s", index + 1, rawItems.size(), error.message),
                        items::add
                );
            }
            return Either.right(new VirtualBalance(Collections.unmodifiableList(items)));
        }

        private VirtualBalance(List<VirtualBalanceItem> items) {
            this.items = items;
        }

        List<VirtualBalanceItem> getItems() {
            return items;
        }

    }

    /**
     * Balance of one currency; sku and amount are both required.
     */
    static final class VirtualBalanceItem {

        private final String sku;
        private final ItemType type;
        private final String name;
        /**
         * Primitive because parse rejects an item without amount, so there is no absent case to
         * represent.
         */
        private final long amount;
        private final String description;
        private final String imageUrl;

        static Either<Error, VirtualBalanceItem> parse(Json json) {
            // flatMapRight chains the checks: amount is read only once sku is present, and its
            // error names that sku, e.g. "Virtual balance item is missing `amount` (sku=coins)".
            return json.getString("sku", () -> Error.of("Virtual balance item is missing `sku`"))
                    .flatMapRight(sku -> json.getLong("amount", () -> Error.of("Virtual balance item is missing `amount` (sku=%s)", sku))
                            .mapRight(amount -> new VirtualBalanceItem(
                                    sku,
                                    ItemType.parse(json.getString("type").orElse(null)).orElse(null),
                                    json.getString("name").orElse(null),
                                    amount,
                                    json.getString("description").orElse(null),
                                    json.getString("image_url").orElse(null)
                            )));
        }

        private VirtualBalanceItem(String sku, ItemType type, String name, long amount, String description, String imageUrl) {
            this.sku = sku;
            this.type = type;
            this.name = name;
            this.amount = amount;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        long getAmount() {
            return amount;
        }

        Maybe<String> getDescription() {
            return Maybe.ofNullable(description);
        }

        Maybe<String> getImageUrl() {
            return Maybe.ofNullable(imageUrl);
        }

        Maybe<String> getName() {
            return Maybe.ofNullable(name);
        }

        String getSku() {
            return sku;
        }

        Maybe<ItemType> getType() {
            return Maybe.ofNullable(type);
        }

    }

}
