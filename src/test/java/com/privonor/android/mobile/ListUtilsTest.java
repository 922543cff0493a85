/*
 * Exercises the list helpers under Robolectric. collect maps each item to an Either of a Maybe and
 * gathers the present values, and join gathers a list of Eithers; both give the first left met
 * instead of a list. partition, append and concat build new lists, and reduceToString joins items.
 * Each test checks an ordinary case, then the edge cases around empty, null and invalid input.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListUtilsTest {

    @Test
    public void collectSkipsNonesAndTheFirstLeftWins() {
        // Odd numbers map to a right none and are dropped, so 1, 2, 3, 4 gives [2, 4].
        final Either<String, List<Integer>> evens = ListUtils.collect(List.of(1, 2, 3, 4),
                n -> Either.right(n % 2 == 0 ? Maybe.of(n) : Maybe.none()));
        assertEquals(List.of(2, 4), evens.getRightOr(error -> null));

        // 1 succeeds, then 2 and 3 both fail; the result is the left from 2, the first one met.
        final Either<String, List<Integer>> failed = ListUtils.collect(List.of(1, 2, 3),
                n -> n > 1 ? Either.left("bad " + n) : Either.right(Maybe.of(n)));
        assertEquals("bad 2", failed.fold(error -> error, list -> null));

        assertEquals(List.of(1, 2), ListUtils.join(List.of(Either.<String, Integer>right(1), Either.right(2))).getRightOr(error -> null));
        assertEquals("x", ListUtils.join(List.of(Either.<String, Integer>right(1), Either.left("x"))).fold(error -> error, list -> null));
    }

    @Test
    public void partitionCutsChunksOfTheGivenSize() {
        // Five items cut into chunks of two: two full chunks, then a last chunk holding the single
        // leftover.
        assertEquals(List.of(List.of(1, 2), List.of(3, 4), List.of(5)), ListUtils.partition(List.of(1, 2, 3, 4, 5), 2));
        assertEquals(List.of(), ListUtils.partition(List.of(), 3));
        assertThrows(IllegalArgumentException.class, () -> ListUtils.partition(List.of(1), 0));
    }

    @Test
    public void concatAndAppendKeepOrder() {
        final List<Integer> items = List.of(1, 2);
        assertEquals(List.of(1, 2, 3), ListUtils.append(items, 3));
        assertEquals(List.of(1, 2, 1, 2), ListUtils.concat(items, items));
        // A null or empty side gives back the other list itself, which is why these use assertSame
        // rather than assertEquals.
        assertSame(items, ListUtils.concat(null, items));
        assertSame(items, ListUtils.concat(items, List.of()));
        // With both sides null, the result is still a list, an empty one, never null.
        assertEquals(List.of(), ListUtils.concat(null, null));
    }

    @Test
    public void reduceToStringSkipsNullsAndJoinsWithTheSeparator() {
        assertEquals("a,b", ListUtils.reduceToString(List.of("a", "b")));
        // String.valueOf would turn null into text, so "1;3" shows that nulls are dropped rather
        // than mapped.
        assertEquals("1;3", ListUtils.reduceToString(Arrays.asList(1, null, 3), String::valueOf, ";"));
        assertEquals("", ListUtils.reduceToString(List.of()));
        // The empty string yields no NonEmptyString and flatten drops it, leaving x and y;
        // orElse(null) would only be taken if nothing were left.
        final NonEmptyList<NonEmptyString> names = NonEmptyList.of(ListUtils.flatten(List.of("x", "", "y"), NonEmptyString::maybeOf)).orElse(null);
        assertEquals("x,y", ListUtils.reduceToString(names));
    }
}
