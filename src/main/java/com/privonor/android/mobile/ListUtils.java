/*
 * Static helpers for building, folding and splitting lists, mostly in terms of Maybe, Either and
 * Optional. Several results are not fresh copies: concat and append can return one of their inputs
 * or an immutable empty or singleton list, while partition builds new ArrayLists. The appendHash
 * helpers feed a caller's list of hash codes and skip nulls and absent results. collect is the
 * fold that join builds on.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ListUtils {
    @Nonnull
    public static <T> List<T> append(@Nonnull final List<T> items, @Nonnull final T item) {
        // Goes through concat, so appending to an empty list returns an immutable single-element
        // list, and a non-empty input is copied into a new ArrayList.
        return concat(items, Collections.singletonList(item));
    }

    public static <T> void appendHashIfNotNull(@Nonnull final List<Integer> hashes, @Nullable final T value) {
        // Adds value.hashCode() for a non-null value; nothing is added for null.
        ListUtils.appendIfNotNull(hashes, value, v -> v.hashCode());
    }

    public static <T> void appendHashIfNotNull(
        @Nonnull final List<Integer> hashes,
        @Nullable final T value,
        @Nonnull final Function<T, Optional<Integer>> getHashFn
    ) {
        // getHashFn runs only for a non-null value, and an empty Optional from it adds nothing.
        Optional
            .ofNullable(value)
            .flatMap(getHashFn)
            .ifPresent(hashes::add);
    }

    public static <T> void appendHashIfNotNullAsList(
        @Nonnull final List<Integer> hashes,
        @Nullable final T value,
        @Nonnull final Function<T, List<Integer>> getHashesFn
    ) {
        ListUtils.appendHashIfNotNull(
            hashes,
            value,
            getHashesFn.andThen(hashes0 -> hashes0.isEmpty() ? Optional.empty() : Optional.of(hashes0.hashCode()))
        );
    }

    public static <T> void appendHashIfNotNullList(
        @Nonnull final List<Integer> hashes,
        @Nullable final List<T> objList,
        @Nonnull final Function<T, Optional<Integer>> getHashFn
    ) {
        // Nothing is added when HashUtils yields an empty Optional.
        HashUtils.computeHashIfNotNullList(objList, getHashFn).ifPresent(hashes::add);
    }

    public static <T> void appendIfNotNull(
        @Nonnull final List<T> items,
        @Nullable final T item
    ) {
        if (item != null) {
            items.add(item);
        }
    }

    public static <T, U> void appendIfNotNull(
        @Nonnull final List<T> items,
        @Nullable final U item,
        @Nonnull final Function<U, ? extends T> mapFn
    ) {
        if (item != null) {
            items.add(mapFn.apply(item));
        }
    }

    @Nonnull
    public static <T, A, B> Either<A, List<B>> collect(
        @Nonnull final List<T> sourceList,
        @Nonnull final Function<T, Either<A, Maybe<B>>> flattenElemFn
    ) {
        // Folds left to right, starting from right(emptyList): a right(some) for an element is
        // appended, a right(none) is skipped, and a left replaces the accumulator, which
        // flatMapRight then keeps as the result for the rest of the fold. The third argument only
        // merges partial results when the stream runs in parallel.
        return sourceList
            .stream()
            .reduce(
                Either.right(Collections.emptyList()),
                (accEither, elem) -> accEither.flatMapRight(acc ->
                    flattenElemFn
                        .apply(elem)
                        .mapRight(maybe -> maybe.fold(
                            p -> ListUtils.append(acc, p),
                            () -> acc
                        ))
                ),
                (accEither, elemEither) -> accEither.flatMapRight(acc0 ->
                    elemEither.mapRight(acc1 -> ListUtils.concat(acc0, acc1))
                )
            );
    }

    @Nonnull
    public static <T> List<T> concat(@Nullable final List<T> items0, @Nullable final List<T> items1) {
        final List<T> items;
        // When either side is null or empty, the other is returned as is rather than copied; for
        // example concat([], xs) returns xs itself, and concat(null, null) returns an immutable
        // empty list.
        if (items0 == null || items0.isEmpty()) {
            items = items1 == null ? Collections.emptyList() : items1;
        } else if (items1 == null || items1.isEmpty()) {
            items = items0;
        } else {
            items = new ArrayList<>(items0.size() + items1.size());
            items.addAll(items0);
            items.addAll(items1);
        }
        return items;
    }

    @Nonnull
    public static <T> Optional<Pair<T, List<T>>> ejectFirst(@Nonnull final List<T> sourceList) {
        // An empty list gives an empty Optional; otherwise the pair holds the first item and an
        // immutable copy of the rest, so [a,b,c] gives (a,[b,c]). List.copyOf rejects null
        // elements, so a null after the first item throws NullPointerException.
        return OptionalUtils
            .of(!sourceList.isEmpty(), () -> sourceList)
            .map(sourceList0 -> Pair.create(sourceList0.get(0), List.copyOf(sourceList0.subList(1, sourceList0.size()))));
    }

    @Nonnull
    public static <T, U> List<U> flatten(
        @Nonnull final List<T> sourceList,
        @Nonnull final Function<T, Maybe<U>> flattenFn
    ) {
        return flatten(sourceList.stream(), flattenFn).collect(Collectors.toList());
    }

    @Nonnull
    public static <T, U> Stream<U> flatten(
        @Nonnull final Stream<T> sourceStream,
        @Nonnull final Function<T, Maybe<U>> flattenFn
    ) {
        // Each none becomes an empty stream, so absent results vanish and the rest keep their
        // order.
        return sourceStream.flatMap(elem -> flattenFn
            .apply(elem)
            .fold(p -> Stream.of(p), () -> Stream.empty())
        );
    }

    @Nonnull
    public static <A, B> Either<A, List<B>> join(@Nonnull final List<Either<A, B>> sourceList) {
        // Wraps each right in Maybe.of so no right is dropped: [right(1), right(2)] gives
        // right([1,2]), and a left element makes the whole result a left.
        return ListUtils.collect(
            sourceList,
            elemEither -> elemEither.mapRight(Maybe::of)
        );
    }

    @Nonnull
    public static <T> List<List<T>> partition(
        @Nonnull final List<T> sourceList,
        final int partitionSize
    ) {
        // Example: 5 items with size 2 give [[a,b],[c,d],[e]], and the capacity is (5+2-1)/2 = 3.
        if (partitionSize <= 0) {
            throw new IllegalArgumentException(
                "Partition size must be positive (size=" + partitionSize + ")"
            );
        }
        // Ceiling division sizes the outer list exactly. Each chunk is copied out of subList, so
        // the partitions do not depend on sourceList after the call.
        final List<List<T>> partitions = new ArrayList<>((sourceList.size() + partitionSize - 1) / partitionSize);
        {
            for (int i = 0; i < sourceList.size(); i += partitionSize) {
                partitions.add(new ArrayList<>(sourceList.subList(i, Math.min(i + partitionSize, sourceList.size()))));
            }
        }
        return partitions;
    }

    @Nonnull
    public static <T> String reduceToString(@Nonnull final NonEmptyList<NonEmptyString> sourceList) {
        return reduceToString(sourceList.toList(), NonEmptyString::toString, ",");
    }

    @Nonnull
    public static <T> String reduceToString(
        @Nonnull final NonEmptyList<? extends T> sourceList,
        @Nonnull final Function<T, String> strFn
    ) {
        return reduceToString(sourceList.toList(), strFn, ",");
    }

    @Nonnull
    public static String reduceToString(@Nonnull final List<String> sourceList) {
        return reduceToString(sourceList, ",");
    }

    @Nonnull
    public static String reduceToString(
        @Nonnull final List<String> sourceList,
        @Nonnull final String separator
    ) {
        // Uses acc.isEmpty() to decide on a separator, so an empty leading element adds none:
        // ["","a"] gives "a", while ["a","","b"] gives "a,,b". An empty list gives "".
        return sourceList
            .stream()
            .reduce(
                "",
                (acc, elem) -> acc.isEmpty() ? elem : (acc + separator + elem)
            );
    }

    @Nonnull
    public static <T> String reduceToString(
        @Nonnull final List<? extends T> sourceList,
        @Nonnull final Function<T, String> strFn
    ) {
        return reduceToString(sourceList, strFn, ",");
    }

    @Nonnull
    public static <T> String reduceToString(
        @Nonnull final List<? extends T> sourceList,
        @Nonnull final Function<T, String> strFn,
        @Nonnull final String separator
    ) {
        return sourceList
            .stream()
            .reduce(
                "",
                (acc, elem) -> {
                    // Null elements are skipped entirely, so [a,null,b] yields a,b with no doubled
                    // separator.
                    if (elem != null) {
                        if (acc.isEmpty()) {
                            acc = strFn.apply(elem);
                        } else {
                            acc = acc + separator + strFn.apply(elem);
                        }
                    }
                    return acc;
                },
                (acc1, acc2) -> acc1.isEmpty() ? acc2 : (acc1 + separator + acc2)
            );
    }
}
