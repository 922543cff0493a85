/*
 * Wraps a java.util.Locale and resolves locale codes such as en_US into LocaleInfo instances. An
 * empty code, or one that matches no installed locale, gives an Either with an Error. Every parse
 * overload ends in a lookup through a process-wide cache keyed by the code text and filled from
 * Locale.getAvailableLocales().
 */
package com.privonor.android.mobile;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class LocaleInfo {
    @Nonnull
    public static LocaleInfo getDefault() {
        // Built directly, without going through the cache and without any check.
        return new LocaleInfo(Locale.getDefault());
    }

    private static final class Cache {
        @Nonnull private static final Cache instance = new Cache();

        @Nonnull
        public static Cache getInstance() {
            return instance;
        }

        @Nonnull private final ConcurrentMap<String, LocaleInfo> codeToLocaleDescMap = new ConcurrentHashMap<>(4);

        @Nonnull
        public Optional<LocaleInfo> getLocaleByISOCode(@Nonnull final NonEmptyString code) {
            // Matches the code against Locale.toString of each available locale, for example
            // en_US. ConcurrentHashMap records no mapping when the function returns null, so an
            // unknown code is searched again on every call.
            return Optional.ofNullable(
                codeToLocaleDescMap
                    .computeIfAbsent(
                        code.getString(),
                        code0 -> Arrays
                            .stream(Locale.getAvailableLocales())
                            .filter(item -> TextUtils.equals(item.toString(), code0))
                            .findFirst()
                            .map(LocaleInfo::new)
                            .orElse(null)
                    )
            );
        }
    }

    @Nonnull
    static Either<Error, LocaleInfo> parse(@Nonnull final NonEmptyString code) {
        return Either.ofOptional(
            Cache.getInstance().getLocaleByISOCode(code),
            () -> Error.of("Failed to locate a descriptor for locale (code=%s)", code.getString())
        );
    }

    @Nonnull
    static Either<Error, LocaleInfo> parse(
        @Nonnull final NonEmptyString languageCode,
        @Nonnull final NonEmptyString countryCode
    ) {
        // Joined as language_country, so en and US give en_US, which is the form Locale.toString
        // produces.
        return parse(languageCode.join(countryCode, "_"));
    }

    @Nonnull
    public static Either<Error, LocaleInfo> parse(@Nonnull final String code) {
        return OptionalUtils.fold(
            NonEmptyString.of(code),
            LocaleInfo::parse,
            () -> Either.left(Error.of("Locale ISO code string cannot be empty!"))
        );
    }

    @Nonnull
    public static Either<Error, LocaleInfo> parse(
        @Nonnull final String languageCode,
        @Nonnull final String countryCode
    ) {
        // Both codes must be non-empty; if either one is empty the result is a left before any
        // lookup.
        return Either
            .ofOptional(
                NonEmptyString.of(languageCode).flatMap(languageCode0 ->
                    NonEmptyString.of(countryCode).map(countryCode0 ->
                        Pair.create(languageCode0, countryCode0)
                    )
                ),
                () -> Error.of("Locale country or language code is empty!")
            )
            .flatMapRight(p ->
                parse(p.first, p.second)
            );
    }

    @Nonnull
    public static Either<Error, LocaleInfo> parse(@Nonnull final Locale locale) {
        // Only language and country are used, so a locale without a country gives a left, and
        // script or variant parts are ignored.
        return parse(locale.getLanguage(), locale.getCountry());
    }

    @Nonnull private final Locale locale;

    LocaleInfo(@Nonnull final Locale locale) {
        this.locale = locale;
    }

    @Nonnull
    Optional<NonEmptyString> getCurrencyCode() {
        // Currency.getInstance throws for locales it cannot map, for instance ones without a
        // country; any exception or a missing code yields empty.
        try {
            return Optional
                .ofNullable(Currency.getInstance(locale))
                .flatMap(cur -> NonEmptyString.of(cur.getCurrencyCode()));
        } catch (final Exception ignored) {
            return Optional.empty();
        }
    }

    @Nonnull
    public Locale getLocale() {
        return locale;
    }

    @Nonnull
    @Override
    public String toString() {
        return locale.toString();
    }
}
