package com.dradevan.music;

/*
 * Stand-in for the ad network's configuration, which is not rebuilt here: the banner sizes the
 * screens ask for.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdSize {
        CONTENT_BANNER
    }

}
