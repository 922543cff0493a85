/*
 * Formats BigDecimal amounts as currency text with a NumberFormat built for a locale and that
 * locale's currency. The static format methods get a formatter from a shared Cache. A reference
 * locale is used only when its own currency equals the requested code. Otherwise the default
 * locale, or the first available locale with that currency, is used. Formatters are cached by
 * locale and by currency code and shared between threads, so each call locks its NumberFormat.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class CurrencyFormatter {

    /**
     * Currency codes whose amounts are shown with no fraction digits, whatever the locale's format
     * would otherwise use.
     */
    private final static Set<String> ZERO_FRACTION_CURRENCIES = new HashSet<>(Arrays.asList(
            "BIF", "CLP", "DJF", "JPY", "KMF", "KRW", "MGA", "PYG", "RWF", "UGX", "VND", "VUV", "XAF", "XOF", "XPF"));

    private final LocaleInfo localeInfo;
    private final NumberFormat numberFormat;
    private final NonEmptyString currencyCodeNE;

    CurrencyFormatter(LocaleInfo localeInfo, NonEmptyString currencyCodeNE, NumberFormat numberFormat) {
        this.localeInfo = localeInfo;
        this.currencyCodeNE = currencyCodeNE;
        this.numberFormat = numberFormat;
    }

    /**
     * Changes the given format in place and returns the same instance. With a listed code, 1234.56
     * is rounded to a whole number, which is 1235 under NumberFormat's default HALF_EVEN rounding.
     */
    private static NumberFormat adjustFractionDigits(NumberFormat format, String code) {
        if (ZERO_FRACTION_CURRENCIES.contains(code)) {
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
        }
        return format;
    }

    /**
     * Gives Left when the locale has no currency code. Any exception while building the format is
     * also returned as Left instead of being thrown, and each call gets its own NumberFormat from
     * getCurrencyInstance.
     */
    static Either<Error, CurrencyFormatter> create(LocaleInfo localeInfo) {
        try {
            return Either.ofOptional(localeInfo.getCurrencyCode(),
                    () -> Error.of("Locale doesn't have a valid currency associated with it (locale=%s)", localeInfo))
                    .mapRight(currencyCode -> new CurrencyFormatter(localeInfo, currencyCode,
                            adjustFractionDigits(NumberFormat.getCurrencyInstance(localeInfo.getLocale()), currencyCode.toString())));
        } catch (Exception ex) {
            return Either.left(Error.of(ex, "Failed to create a currency formatter (locale=%s)", localeInfo));
        }
    }

    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public NonEmptyString getCurrencyCode() {
        return currencyCodeNE;
    }

    public String format(BigDecimal value) {
        try {
            // The Cache shares this formatter between threads, and NumberFormat is not thread-safe.
            synchronized (numberFormat) {
                return numberFormat.format(value);
            }
        } catch (Exception ex) {
            // On failure, logs the format's currency, or n/a if even that lookup throws. It then
            // formats with the default locale's currency instance, so the text can show another
            // currency than this formatter's. If that also fails, the result is an empty string.
            Currency currencyCodeLog;
            try {
                currencyCodeLog = numberFormat.getCurrency();
            } catch (Exception ex2) {
                currencyCodeLog = null;
            }
            Logger.error(String.format(Locale.getDefault(), "Failed to format a price (currency=%s)",
                    currencyCodeLog != null ? currencyCodeLog : "n/a"));
            try {
                return NumberFormat.getCurrencyInstance().format(value);
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "locale=%s currency_code=%s",
                localeInfo, currencyCodeNE);
    }

    public static Optional<String> format(BigDecimal value, String currencyCode) {
        return format(value, currencyCode, null);
    }

    /**
     * With referenceLocale Locale.JAPAN and code "USD", the locale's own currency is JPY, so its
     * formatter is skipped and the nearest formatter for "USD" is used. A null referenceLocale
     * skips the reference step, and the result is empty only when neither path gives a formatter.
     */
    public static Optional<String> format(BigDecimal value, String currencyCode, Locale referenceLocale) {
        final Cache cache = Cache.getInstance();

        Optional<CurrencyFormatter> formatter = Optional.ofNullable(referenceLocale)
                .flatMap(locale -> cache.get(locale)
                        .filter(it -> Cache.isMatchingCurrency(locale, currencyCode))
                        /* Don't log unless we have both present */);

        formatter.ifPresent(it ->
                Logger.debug(String.format(Locale.getDefault(), "Using reference currency formatter (%s)", it)));

        return OptionalUtils.or(formatter, () -> cache.getNearestFormatterForCurrencyCode(currencyCode))
                .map(it -> it.format(value));
    }

    private static final class Cache {
        private static final Cache instance = new Cache();

        public static Cache getInstance() {
            return instance;
        }

        /**
         * Currency.getInstance throws for a locale without a supported country, such as a
         * language-only locale, and can return null for a country without a currency; both count
         * as no match.
         */
        private static boolean isMatchingCurrency(Locale locale, String currencyCode) {
            try {
                return Optional.ofNullable(Currency.getInstance(locale))
                        .filter(it -> TextUtils.equals(it.getCurrencyCode(), currencyCode))
                        .isPresent();
            } catch (Exception ignored) {

            }

            return false;
        }

        private final ConcurrentMap<String, CurrencyFormatter> currencyCodeToFormatterMap = new ConcurrentHashMap<>(4);
        private final ConcurrentMap<Locale, CurrencyFormatter> localeToCurrencyFormatterMap = new ConcurrentHashMap<>(4);

        /**
         * computeIfAbsent stores nothing when the function returns null, so a locale whose
         * formatter could not be built is retried on every call; a null locale throws inside
         * computeIfAbsent and ends up as empty.
         */
        public Optional<CurrencyFormatter> get(Locale locale) {
            try {
                return Optional.ofNullable(localeToCurrencyFormatterMap.computeIfAbsent(locale, key ->
                        CurrencyFormatter.create(new LocaleInfo(key))
                                .fold(error -> {
                                    Logger.errorD(error.toString());
                                    return null;
                                }, it -> it)));
            } catch (Exception ex) {
                return Optional.empty();
            }
        }

        /**
         * Prefers the default locale, then the first matching entry of
         * Locale.getAvailableLocales(), and keeps that locale's symbols and separators. A code
         * with no matching locale is never cached, so each call repeats the full scan.
         */
        public Optional<CurrencyFormatter> getNearestFormatterForCurrencyCode(String currencyCode) {
            return Optional.ofNullable(currencyCodeToFormatterMap.computeIfAbsent(currencyCode, key ->
                    OptionalUtils.or(
                            Optional.of(Locale.getDefault())
                                    .filter(it -> isMatchingCurrency(it, currencyCode)),
                            () -> Arrays.stream(Locale.getAvailableLocales())
                                    .filter(locale -> isMatchingCurrency(locale, currencyCode)).findFirst()
                    ).flatMap(this::get).orElse(null)));
        }
    }
}
