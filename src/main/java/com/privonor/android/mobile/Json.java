/*
 * Wraps an org.json JSONObject so fields can be read as Maybe or Either values instead of
 * exceptions and nulls, and written through chainable put calls. Typed getters read raw, catch
 * JSONException and return none, and the Either overloads turn none into a left made by the
 * caller's supplier. getBigDecimal reads the value's text through getString. Writers change raw in
 * place and return this, so a Json from getObject, or one passed to put, shares its JSONObject
 * with the tree it came from. canonicalize renders a value as key-sorted JSON text for
 * getCanonicalText.
 */
package com.privonor.android.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    /**
     * Builds deterministic text by recursion: object keys are sorted, keys holding JSON null are
     * dropped, array elements keep their order, strings are quoted and everything else goes
     * through String.valueOf. For example {"b":1,"a":"x","c":null} gives {"a":"x","b":1}, so two
     * objects with the same content but a different key order give the same text.
     */
    private static String canonicalize(final Object value) {
        final String canonicalText;
        if (value instanceof JSONObject) {
            final JSONObject jsonObject = (JSONObject) value;
            final List<String> orderedKeys = new ArrayList<>(jsonObject.length());
            {
                final Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    // isNull is true for JSONObject.NULL, so null members leave no trace in the
                    // output, unlike nulls inside arrays, which fall through to the last branch.
                    if (jsonObject.isNull(key)) {
                        continue;
                    }
                    orderedKeys.add(key);
                }
            }
            // Sorting by String natural order is what makes the output independent of the object's
            // iteration order.
            Collections.sort(orderedKeys);
            final StringBuilder builder = new StringBuilder("{");
            {
                for (int i = 0; i < orderedKeys.size(); i += 1) {
                    final String key = orderedKeys.get(i);
                    if (i > 0) {
                        builder.append(',');
                    }
                    builder
                        .append(JSONObject.quote(key))
                        .append(':')
                        .append(canonicalize(jsonObject.opt(key)));
                }
            }
            builder.append('}');
            canonicalText = builder.toString();
        } else if (value instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray) value;
            final StringBuilder builder = new StringBuilder("[");
            {
                for (int i = 0; i < jsonArray.length(); i += 1) {
                    if (i > 0) {
                        builder.append(',');
                    }
                    builder.append(canonicalize(jsonArray.opt(i)));
                }
            }
            builder.append(']');
            canonicalText = builder.toString();
        } else if (value instanceof String) {
            // Use JSON string escaping from `org.json` for consistency.
            canonicalText = JSONObject.quote((String) value);
        } else {
            // Covers numbers, booleans and JSONObject.NULL met as an array element, which prints
            // as null.
            canonicalText = String.valueOf(value);
        }
        return canonicalText;
    }

    /**
     * The wrapped object itself: every getter reads it and every put writes to it in place.
     */
    @Nonnull
    private final JSONObject raw;

    @Nonnull
    public static Json empty() {
        return new Json(new JSONObject());
    }

    @Nonnull
    public static Json of(@Nonnull final JSONObject jsonObject) {
        return new Json(jsonObject);
    }

    @Nonnull
    public static Either<Error, Json> parse(@Nonnull final String jsonText) {
        try {
            return Either.right(new Json(new JSONObject(jsonText)));
        } catch (final JSONException exception) {
            return Either.left(Error.of(exception, "Failed to parse JSON"));
        }
    }

    private Json(@Nonnull final JSONObject raw) {
        this.raw = raw;
    }

    @Nonnull
    public Either<Error, BigDecimal> getBigDecimal(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getBigDecimal(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<BigDecimal> getBigDecimal(@Nonnull final String key) {
        // Reads the value as text, so both a JSON number and a numeric string are accepted. Only a
        // right result from BigDecimalUtils becomes a value; a missing, null or empty value gives
        // none.
        return getString(key).flatMap(
            jsonValueText -> BigDecimalUtils
                .fromString(jsonValueText)
                .asMaybeRight()
        );
    }

    @Nonnull
    public Either<Error, Boolean> getBoolean(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getBoolean(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<Boolean> getBoolean(@Nonnull final String key) {
        Maybe<Boolean> value;
        // getBoolean throws JSONException when the key is missing or the value cannot be converted
        // under org.json's rules, and that is mapped to none rather than propagated.
        try {
            value = Maybe.of(raw.getBoolean(key));
        } catch (final JSONException exception) {
            value = Maybe.none();
        }
        return value;
    }

    @Nonnull
    public Maybe<String> getCanonicalText(@Nonnull final String key) {
        // isNull is true both for a missing key and for JSON null, so either case gives none
        // without calling canonicalize. Any other value, including nested objects and arrays, is
        // rendered as canonical text.
        return Maybe.whenFlat(!raw.isNull(key), () -> Maybe
            .ofNullable(raw.opt(key))
            .map(Json::canonicalize)
        );
    }

    @Nonnull
    public Either<Error, Integer> getInt(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getInt(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<Integer> getInt(@Nonnull final String key) {
        Maybe<Integer> value;
        try {
            // Conversion follows org.json's getInt, so a numeric string may also succeed; a
            // missing key or an unconvertible value throws and becomes none.
            value = Maybe.of(raw.getInt(key));
        } catch (final JSONException exception) {
            value = Maybe.none();
        }
        return value;
    }

    @Nonnull
    public List<String> getKeys() {
        // Copies the key names into a new unmodifiable list, so later puts on this object do not
        // change the returned list; keys with JSON null values are included.
        final List<String> keys = new ArrayList<>(raw.length());
        {
            final Iterator<String> it = raw.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
        }
        return Collections.unmodifiableList(keys);
    }

    @Nonnull
    public Either<Error, Long> getLong(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getLong(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<Long> getLong(@Nonnull final String key) {
        Maybe<Long> value;
        try {
            // Same pattern as getInt with long values: any JSONException yields none.
            value = Maybe.of(raw.getLong(key));
        } catch (final JSONException exception) {
            value = Maybe.none();
        }
        return value;
    }

    @Nonnull
    public Either<Error, Json> getObject(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getObject(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<Json> getObject(@Nonnull final String key) {
        // optJSONObject yields null when the key is missing or holds a non-object, which becomes
        // none. The nested JSONObject is wrapped without copying.
        return Maybe
            .ofNullable(raw.optJSONObject(key))
            .map(Json::of);
    }

    @Nonnull
    public List<Json> getObjectArray(@Nonnull final String key) {
        final List<Json> objects;
        // A missing key or a non-array value gives an empty list.
        final JSONArray jsonArray = raw.optJSONArray(key);
        if (jsonArray == null) {
            objects = Collections.emptyList();
        } else {
            final List<Json> collected = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i += 1) {
                final JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Elements that are not objects are skipped, so the result can be shorter than the
                // array; for example [{},1,{}] gives two entries.
                if (jsonObject == null) {
                    continue;
                }
                collected.add(Json.of(jsonObject));
            }
            objects = Collections.unmodifiableList(collected);
        }
        return objects;
    }

    @Nonnull
    public Either<Error, String> getString(
        @Nonnull final String key,
        @Nonnull final Supplier<Error> argErrorSupplyFn
    ) {
        return getString(key).toEither(argErrorSupplyFn);
    }

    @Nonnull
    public Maybe<String> getString(@Nonnull final String key) {
        // optString reads JSON null as the text "null", so null is ruled out first.
        return Maybe
            .fromOptional(NonEmptyString.of(raw.isNull(key) ? null : raw.optString(key)))
            .map(NonEmptyString::getString);
    }

    @Nonnull
    public List<String> getStringList(@Nonnull final String key) {
        final List<String> items;
        final JSONArray jsonArray = raw.optJSONArray(key);
        if (jsonArray == null) {
            items = Collections.emptyList();
        } else {
            final List<String> collected = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i += 1) {
                // Empty strings and nulls are dropped, so the result can be shorter than the array.
                NonEmptyString
                    .of(jsonArray.isNull(i) ? null : jsonArray.optString(i))
                    .ifPresent(p -> collected.add(p.getString()));
            }
            items = Collections.unmodifiableList(collected);
        }
        return items;
    }

    @Nonnull
    public Json put(@Nonnull final String key, final long value) {
        // A JSONException is swallowed and reported only through errorD, and the call still
        // returns this for chaining; the other put overloads follow the same pattern.
        try {
            raw.put(key, value);
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting long key=%s", key);
        }
        return this;
    }

    @Nonnull
    public Json put(@Nonnull final String key, @Nonnull final Json value) {
        try {
            // Stores value's own JSONObject, so later changes made through value show up inside
            // this object.
            raw.put(key, value.raw);
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting Json key=%s", key);
        }
        return this;
    }

    @Nonnull
    public Json put(@Nonnull final String key, @Nonnull final String value) {
        try {
            raw.put(key, value);
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting String key=%s", key);
        }
        return this;
    }

    @Nonnull
    public Json put(@Nonnull final String key, @Nonnull final Collection<String> values) {
        try {
            // The collection's items are copied into a new JSONArray at the time of the call.
            raw.put(key, new JSONArray(values));
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting String collection key=%s", key);
        }
        return this;
    }

    @Nonnull
    public Json put(@Nonnull final String key, final boolean value) {
        try {
            raw.put(key, value);
        } catch (final JSONException exception) {
            Logger.errorD(exception, "Unexpected JSONException putting boolean key=%s", key);
        }
        return this;
    }

    @Nonnull
    public Json putIfNonNull(@Nonnull final String key, @Nullable final Json value) {
        // A null value is skipped, leaving any existing entry for key as it was.
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    @Nonnull
    public Json putIfNonNull(@Nonnull final String key, @Nullable final String value) {
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    @Nonnull
    public JSONObject unwrap() {
        // Returns the backing object itself; changes made to it are seen by this Json.
        return raw;
    }
}
