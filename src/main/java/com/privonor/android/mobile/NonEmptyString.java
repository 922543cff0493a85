/*
 * A string that is known to be non-empty, built only through factories that check it. The
 * factories return Optional, Either or Maybe for the empty case.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A string that is neither null nor empty.
 */
final class NonEmptyString {
    private final String value;

    private NonEmptyString(String value) {
        this.value = value;
    }

    public static Optional<NonEmptyString> of(String value) {
        return (value != null && !value.isEmpty()) ? Optional.of(new NonEmptyString(value)) : Optional.empty();
    }

    public static Either<Error, NonEmptyString> of(String value, Supplier<Error> errorSupplier) {
        // errorSupplier is called only when the value is null or empty.
        return Either.ofOptional(of(value), errorSupplier);
    }

    public static Maybe<NonEmptyString> maybeOf(String value) {
        return Maybe.fromOptional(of(value));
    }

    public String getString() {
        return value;
    }

    public NonEmptyString join(NonEmptyString other, String separator) {
        // No check is needed here, because this value is already non-empty; for example, a joined
        // to b with "/" gives "a/b".
        return new NonEmptyString(value + separator + other.value);
    }

    @Override
    public String toString() {
        // Returns the raw string, so the value reads the same in string concatenation.
        return value;
    }
}
