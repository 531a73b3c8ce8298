package com.dradevan.music;

/*
 * Features that the build can switch off.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return false;
    }

}
