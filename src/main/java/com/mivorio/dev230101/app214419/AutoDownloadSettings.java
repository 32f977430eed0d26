/*
 * Holds one process-wide switch that isEnabled reads back; it is written only through the
 * package-visible field and nothing here stores it.
 */
package com.mivorio.dev230101.app214419;

/**
 * Whether tracks may be downloaded into the audio cache. On by default.
 */
public final class AutoDownloadSettings {

    static boolean enabled = true;

    private AutoDownloadSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
