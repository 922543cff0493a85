/*
 * Holds a store virtual item together with a locale, which the constructor accepts as null.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.Optional;

final class FetchedVirtualItem {

    private final StoreApi.VirtualItem virtualItem;

    private final Locale locale;

    public FetchedVirtualItem(StoreApi.VirtualItem virtualItem, Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    /**
     * A null locale from the constructor comes back as Optional.empty() rather than as null.
     */
    public Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }

    public StoreApi.VirtualItem getVirtualItem() {
        return virtualItem;
    }

}
