/*
 * Immutable settings for CustomTabsLauncher: optional toolbar and navigation bar colors, a share
 * flag, and the bind params handed to the binding. Each with* method returns a new instance that
 * copies the other three fields, so configs are built by chaining from getDefault(), which has no
 * colors, sharing off and default-built bind params.
 */
package com.privonor.android.mobile;

import java.util.Optional;

final class CustomTabsLauncherConfig {
    /**
     * Shared by every getDefault() call; no method here changes a field, so sharing it leaks no
     * changes.
     */
    private static final CustomTabsLauncherConfig DEFAULT = new CustomTabsLauncherConfig(
        null,
        null,
        false,
        CustomTabsBinding.BindParams.newBuilder().build()
    );

    /**
     * Null means unset; the getters turn null into an empty Optional, which makes
     * buildCustomTabsIntent skip that color.
     */
    private final Integer toolbarColor;
    private final Integer navigationBarColor;
    private final boolean shareEnabled;
    private final CustomTabsBinding.BindParams bindParams;

    private CustomTabsLauncherConfig(
        Integer toolbarColor,
        Integer navigationBarColor,
        boolean shareEnabled,
        CustomTabsBinding.BindParams bindParams
    ) {
        this.toolbarColor = toolbarColor;
        this.navigationBarColor = navigationBarColor;
        this.shareEnabled = shareEnabled;
        this.bindParams = bindParams;
    }

    public static CustomTabsLauncherConfig getDefault() {
        return DEFAULT;
    }

    public CustomTabsBinding.BindParams getBindParams() {
        return bindParams;
    }

    public Optional<Integer> getNavigationBarColor() {
        return Optional.ofNullable(navigationBarColor);
    }

    public Optional<Integer> getToolbarColor() {
        return Optional.ofNullable(toolbarColor);
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public CustomTabsLauncherConfig withBindParams(CustomTabsBinding.BindParams bindParams) {
        return new CustomTabsLauncherConfig(toolbarColor, navigationBarColor, shareEnabled, bindParams);
    }

    /**
     * Takes a primitive int, so through these methods a color, once set, cannot be returned to
     * unset.
     */
    public CustomTabsLauncherConfig withNavigationBarColor(int navigationBarColor) {
        return new CustomTabsLauncherConfig(toolbarColor, navigationBarColor, shareEnabled, bindParams);
    }

    public CustomTabsLauncherConfig withShareEnabled(boolean shareEnabled) {
        return new CustomTabsLauncherConfig(toolbarColor, navigationBarColor, shareEnabled, bindParams);
    }

    public CustomTabsLauncherConfig withToolbarColor(int toolbarColor) {
        return new CustomTabsLauncherConfig(toolbarColor, navigationBarColor, shareEnabled, bindParams);
    }
}
