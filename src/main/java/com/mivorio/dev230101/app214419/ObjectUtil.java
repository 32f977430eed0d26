/*
 * Static helper that compares two references that may be null without throwing: equal(null, null)
 * is true and equal(null, x) is false.
 */
package com.mivorio.dev230101.app214419;

/**
 * Small object helpers.
 */
final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Null-safe equality: both null, or a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
