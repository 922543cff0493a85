/*
 * Guarantees at least one element, because the only factory returns a Maybe.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * An unmodifiable list with at least one element.
 */
final class NonEmptyList<T> {
    private final List<T> items;

    private NonEmptyList(List<T> items) {
        this.items = items;
    }

    public static <T> Maybe<NonEmptyList<T>> of(List<T> items) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
        // here; it also throws on a null element.
        return (items == null || items.isEmpty()) ? Maybe.none() : Maybe.of(new NonEmptyList<>(List.copyOf(items)));
    }

    public T getFirst() {
        return items.get(0);
    }

    /**
     * None when this list holds a single element.
     */
    public Maybe<NonEmptyList<T>> getRemaining() {
        // For [a, b, c] this gives [b, c]. Each call copies the tail again, and calling
        // getRemaining until none visits every element once.
        return of(items.subList(1, items.size()));
    }

    public List<T> toList() {
        return items;
    }
}
