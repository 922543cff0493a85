/*
 * Small helpers for Optional: a two-branch fold, construction gated by a condition, and a lazy
 * fallback.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {

    private OptionalUtils() {}

    public static <T, U> U fold(Optional<T> optional, Function<? super T, ? extends U> onPresent, Supplier<? extends U> onEmpty) {
        return optional.isPresent() ? onPresent.apply(optional.get()) : onEmpty.get();
    }

    public static <T> Optional<T> of(boolean condition, Supplier<T> supplier) {
        // The supplier runs only when the condition holds, and a null from it still gives empty.
        return condition ? Optional.ofNullable(supplier.get()) : Optional.empty();
    }

    public static <T> Optional<T> or(Optional<T> optional, Supplier<Optional<T>> alternative) {
        // The alternative is evaluated only when the first Optional is empty.
        return optional.isPresent() ? optional : alternative.get();
    }
}
