/*
 * A null-free option type. A null value field means none, and one shared NONE instance serves
 * every type parameter. Each operation branches on that null check, map turns a null result into
 * none, and conversions lead to and from Optional and Either.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An optional value: some non-null value, or none.
 */
final class Maybe<T> {
    /**
     * The unchecked cast in none() works for any T because NONE holds no value.
     */
    private static final Maybe<?> NONE = new Maybe<>(null);

    private final T value;

    private Maybe(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Maybe<T> none() {
        return (Maybe<T>) NONE;
    }

    /**
     * The value must not be null; use ofNullable when it may be.
     */
    public static <T> Maybe<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("Maybe.of(null)");
        }
        return new Maybe<>(value);
    }

    public static <T> Maybe<T> ofNullable(T value) {
        // Null gives the shared NONE, so no second empty instance is ever made.
        return (value != null) ? new Maybe<>(value) : none();
    }

    public static <T> Maybe<T> fromOptional(Optional<T> optional) {
        return ofNullable(optional.orElse(null));
    }

    /**
     * The supplier runs only when the condition holds.
     */
    public static <T> Maybe<T> whenFlat(boolean condition, Supplier<Maybe<T>> supplier) {
        return condition ? supplier.get() : none();
    }

    public <U> Maybe<U> flatMap(Function<? super T, Maybe<U>> f) {
        return (value != null) ? f.apply(value) : none();
    }

    public <U> U fold(Function<? super T, ? extends U> onSome, Supplier<? extends U> onNone) {
        return (value != null) ? onSome.apply(value) : onNone.get();
    }

    public void ifSome(Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public <U> Maybe<U> map(Function<? super T, ? extends U> f) {
        // If f returns null, the result is none, not a Maybe that holds null.
        return (value != null) ? ofNullable(f.apply(value)) : none();
    }

    public T orElse(T other) {
        return (value != null) ? value : other;
    }

    public <A> Either<A, T> toEither(Supplier<? extends A> leftSupplier) {
        // leftSupplier is called only when this is none.
        return (value != null) ? Either.right(value) : Either.left(leftSupplier.get());
    }

    public void voidFold(Consumer<? super T> onSome, Runnable onNone) {
        if (value != null) {
            onSome.accept(value);
        } else {
            onNone.run();
        }
    }
}
