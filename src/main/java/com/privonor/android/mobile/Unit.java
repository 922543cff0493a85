/*
 * Keeps one shared instance, so Either<Error, Unit> marks a success that carries no data.
 */
package com.privonor.android.mobile;

/**
 * The single value of a result that carries no data.
 */
final class Unit {
    private static final Unit INSTANCE = new Unit();

    private Unit() {}

    public static Unit getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
