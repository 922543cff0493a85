/*
 * Tests currency formatting and locale parsing. The static CurrencyFormatter.format formats in the
 * currency's own locale unless the given reference locale already uses that currency, and gives
 * empty for an unknown code. A formatter instance is created only from a LocaleInfo whose country
 * has a currency. LocaleInfo.parse accepts known language and country codes only.
 * CustomTabsTest.right unwraps a right result.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceAndLocaleTest {

    @Test
    public void formatsByTheCurrencysOwnLocaleUnlessTheReferenceLocaleUsesIt() {
        assertEquals(Optional.of("$1.99"), CurrencyFormatter.format(new BigDecimal("1.99"), "USD"));
        // Germany uses the euro, so German digits apply: a decimal comma and a no-break space
        // before the sign.
        assertEquals(Optional.of("1,99\u00a0€"), CurrencyFormatter.format(new BigDecimal("1.99"), "EUR", Locale.GERMANY));
        // USD is not Germany's currency, so US formatting wins despite the German reference
        // locale.
        assertEquals(Optional.of("$1.99"), CurrencyFormatter.format(new BigDecimal("1.99"), "USD", Locale.GERMANY));
        assertEquals(Optional.empty(), CurrencyFormatter.format(BigDecimal.ONE, "XYZ"));

        final String yen = CurrencyFormatter.format(new BigDecimal("1200.4"), "JPY").get();
        // The yen has no minor unit, so 1200.4 shows no decimal part; the string is also passed as
        // the failure message.
        assertTrue(yen, yen.contains("1,200") && !yen.contains("."));
    }

    @Test
    public void formatterNeedsALocaleWithACurrency() {
        final CurrencyFormatter formatter = CustomTabsTest.right(CurrencyFormatter.create(CustomTabsTest.right(LocaleInfo.parse("en", "GB"))));
        assertEquals("GBP", formatter.getCurrencyCode().toString());
        assertEquals("£2.50", formatter.format(new BigDecimal("2.5")));

        // A language-only locale has no country, hence no currency, and creation fails.
        assertTrue(CurrencyFormatter.create(new LocaleInfo(new Locale("en"))).asRight().isEmpty());
        // This relies on the test JVM's default locale having a country with a currency.
        assertTrue(CurrencyFormatter.create(LocaleInfo.getDefault()).asRight().isPresent());
    }

    @Test
    public void localeParseFindsKnownCodesOnly() {
        assertEquals(Locale.JAPAN, CustomTabsTest.right(LocaleInfo.parse("ja_JP")).getLocale());
        assertEquals("JPY", CustomTabsTest.right(LocaleInfo.parse(Locale.JAPAN)).getCurrencyCode().get().toString());
        assertEquals(Locale.getDefault(), LocaleInfo.getDefault().getLocale());

        assertTrue(LocaleInfo.parse("").asRight().isEmpty());
        assertTrue(LocaleInfo.parse("xx_YY").asRight().isEmpty());
        assertTrue(LocaleInfo.parse("en", "").asRight().isEmpty());
    }
}
