/*
 * A two-sided result type, used throughout for failure or success. A flag decides which side is
 * live. Every method branches on that flag, applies a function only to the live side, and passes
 * the other side through unchanged. Conversions lead to Optional and Maybe.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds either a Left (by convention a failure) or a Right (a success) value, never both.
 */
final class Either<A, B> {
    private final A left;
    private final B right;
    /**
     * The side is decided by this flag and not by null checks, because either side may hold null,
     * as left(null) does.
     */
    private final boolean isRight;

    private Either(A left, B right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <A, B> Either<A, B> left(A value) {
        return new Either<>(value, null, false);
    }

    public static <A, B> Either<A, B> right(B value) {
        return new Either<>(null, value, true);
    }

    public static <B> Either<Unit, B> leftUnit() {
        return left(Unit.getInstance());
    }

    public static <A> Either<A, Unit> rightUnit() {
        return right(Unit.getInstance());
    }

    /**
     * A present value becomes the Right; an empty one takes its Left from leftSupplier.
     */
    public static <A, B> Either<A, B> ofOptional(Optional<B> optional, Supplier<? extends A> leftSupplier) {
        return optional.isPresent() ? right(optional.get()) : left(leftSupplier.get());
    }

    public Optional<B> asRight() {
        // A Right holding null becomes an empty Optional, the same as a Left does.
        return isRight ? Optional.ofNullable(right) : Optional.empty();
    }

    public Maybe<B> asMaybeRight() {
        return isRight ? Maybe.ofNullable(right) : Maybe.none();
    }

    public <A1> Either<A1, B> flatMapLeft(Function<? super A, Either<A1, B>> f) {
        // Only a Left is handed to f, which can recover it into a Right; a Right is rebuilt
        // unchanged.
        return isRight ? right(right) : f.apply(left);
    }

    public <B1> Either<A, B1> flatMapRight(Function<? super B, Either<A, B1>> f) {
        // Chains a step that may fail: f runs only on a Right, and a Left skips it.
        return isRight ? f.apply(right) : left(left);
    }

    public <U> U fold(Function<? super A, ? extends U> onLeft, Function<? super B, ? extends U> onRight) {
        return isRight ? onRight.apply(right) : onLeft.apply(left);
    }

    public B getRightOr(Function<? super A, ? extends B> onLeft) {
        // onLeft may throw instead of returning, which turns a Left into an exception, as Example
        // does.
        return isRight ? right : onLeft.apply(left);
    }

    public void ifLeft(Consumer<? super A> action) {
        if (!isRight) {
            action.accept(left);
        }
    }

    public void ifRight(Consumer<? super B> action) {
        if (isRight) {
            action.accept(right);
        }
    }

    public <A1, B1> Either<A1, B1> mapBoth(Function<? super A, ? extends A1> onLeft, Function<? super B, ? extends B1> onRight) {
        return isRight ? right(onRight.apply(right)) : left(onLeft.apply(left));
    }

    public <A1> Either<A1, B> mapLeft(Function<? super A, ? extends A1> f) {
        return isRight ? right(right) : left(f.apply(left));
    }

    public <B1> Either<A, B1> mapRight(Function<? super B, ? extends B1> f) {
        return isRight ? right(f.apply(right)) : left(left);
    }

    public void voidFold(Consumer<? super A> onLeft, Consumer<? super B> onRight) {
        if (isRight) {
            onRight.accept(right);
        } else {
            onLeft.accept(left);
        }
    }

    @Override
    public String toString() {
        // For example, this gives "Right(5)" or "Left(" followed by the left value and ")".
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }
}
