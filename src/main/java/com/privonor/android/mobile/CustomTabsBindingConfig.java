/*
 * Immutable settings for a CustomTabsBinding, holding the URLs to warm up once a session exists;
 * changes are made by copying.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

final class CustomTabsBindingConfig {
    private static final CustomTabsBindingConfig DEFAULT = new CustomTabsBindingConfig(Collections.emptyList());

    private final List<Uri> warmupUrls;

    private CustomTabsBindingConfig(List<Uri> warmupUrls) {
        this.warmupUrls = warmupUrls;
    }

    public static CustomTabsBindingConfig getDefault() {
        return DEFAULT;
    }

    public List<Uri> getWarmupUrls() {
        return warmupUrls;
    }

    public CustomTabsBindingConfig withWarmupUrls(List<Uri> warmupUrls) {
        // Returns a new config with a copy of the list and leaves this one unchanged; List.copyOf
        // throws on a null list or element.
        return new CustomTabsBindingConfig(List.copyOf(warmupUrls));
    }
}
