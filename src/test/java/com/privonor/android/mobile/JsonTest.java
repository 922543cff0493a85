/*
 * Tests the Json wrapper. Typed getters give an empty result for missing, null or wrongly typed
 * keys; array getters keep only suitable elements; canonical text sorts keys and drops null
 * members; puts chain and putIfNonNull skips nulls. One shared fixture holds one value of each
 * kind.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    /**
     * The fixture holds a string, a number, a numeric string, a boolean, a null, an empty string,
     * an object, a mixed array and a string array with "" and null in it.
     */
    private static final Json JSON = CustomTabsTest.right(Json.parse(
            "{\"s\":\"text\",\"n\":12,\"price\":\"4.50\",\"flag\":true,\"nil\":null,\"empty\":\"\","
                    + "\"o\":{\"k\":1},\"arr\":[{\"k\":1},2,\"x\"],\"strs\":[\"a\",\"\",null,\"b\"]}"));

    @Test
    public void typedGettersGiveNoneForMissingNullAndWrongTypedKeys() {
        assertEquals("text", JSON.getString("s").orElse(null));
        assertEquals(12L, (long) JSON.getLong("n").orElse(0L));
        assertEquals(12, (int) JSON.getInt("n").orElse(0));
        // The string "4.50" reads as a BigDecimal with scale 2; BigDecimal.equals compares scale,
        // so 4.5 would not match.
        assertEquals(new BigDecimal("4.50"), JSON.getBigDecimal("price").orElse(null));
        assertTrue(JSON.getBoolean("flag").orElse(false));
        assertEquals(1, (int) JSON.getObject("o").orElse(null).getInt("k").orElse(0));

        for (final String key : List.of("missing", "nil")) {
            assertNull(key, JSON.getString(key).orElse(null));
            assertNull(key, JSON.getLong(key).orElse(null));
            assertNull(key, JSON.getBoolean(key).orElse(null));
            assertNull(key, JSON.getObject(key).orElse(null));
            assertNull(key, JSON.getCanonicalText(key).orElse(null));
        }
        // An empty string reads as missing.
        assertNull(JSON.getString("empty").orElse(null));
        // Getters don't convert between types: the text under "s" is no long and no BigDecimal.
        assertNull(JSON.getLong("s").orElse(null));
        assertNull(JSON.getBigDecimal("s").orElse(null));
        assertNull(JSON.getObject("arr").orElse(null));
        // The overload with a supplier gives a Left of the supplied Error when the key is missing.
        assertEquals("Missing `x`", JSON.getInt("x", () -> Error.of("Missing `x`")).fold(error -> error.message, value -> null));
    }

    @Test
    public void arraysKeepOnlyObjectsOrNonEmptyStrings() {
        // Only the {"k":1} element is an object, so only it is kept.
        assertEquals(1, JSON.getObjectArray("arr").size());
        // The "" and null elements are dropped.
        assertEquals(List.of("a", "b"), JSON.getStringList("strs"));
        assertEquals(List.of(), JSON.getObjectArray("missing"));
        // A key that isn't an array gives an empty list.
        assertEquals(List.of(), JSON.getStringList("s"));
    }

    @Test
    public void canonicalTextSortsKeysAndDropsNulls() {
        final Json json = CustomTabsTest.right(Json.parse("{\"v\":{\"b\":1,\"a\":[2,null,\"q\"],\"c\":null}}"));
        // Keys come out sorted and the null member "c" is dropped, while the null inside the array
        // stays.
        assertEquals("{\"a\":[2,null,\"q\"],\"b\":1}", json.getCanonicalText("v").orElse(null));
        // A string value's canonical text is its quoted JSON form.
        assertEquals("\"text\"", JSON.getCanonicalText("s").orElse(null));
        assertTrue(Json.parse("{not json").asRight().isEmpty());
    }

    @Test
    public void putsChainAndPutIfNonNullSkipsNulls() {
        final Json json = Json.empty()
                .put("n", 3L)
                .put("b", true)
                .put("s", "x")
                .put("list", List.of("p", "q"))
                .put("o", Json.empty().put("k", "v"))
                .putIfNonNull("skipped", (String) null)
                .putIfNonNull("skippedToo", (Json) null)
                .putIfNonNull("kept", "y");

        // The nested object comes out with keys sorted and without the two skipped keys.
        assertEquals("{\"b\":true,\"kept\":\"y\",\"list\":[\"p\",\"q\"],\"n\":3,\"o\":{\"k\":\"v\"},\"s\":\"x\"}",
                Json.empty().put("all", json).getCanonicalText("all").orElse(null));
        // Json.of wraps the very object given, so unwrap returns the same instance.
        assertSame(json.unwrap(), Json.of(json.unwrap()).unwrap());
        // Six keys: n, b, s, list, o and kept.
        assertEquals(6, json.getKeys().size());
    }
}
