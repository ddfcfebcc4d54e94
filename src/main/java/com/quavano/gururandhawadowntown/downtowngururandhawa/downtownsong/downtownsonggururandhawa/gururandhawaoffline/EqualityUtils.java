/*
 * A stateless static helper with a private constructor, so it is never instantiated.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Null-safe equality for fields that may be null.
 */
public final class EqualityUtils {
    private EqualityUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        // Example: (null, "x") gives false without calling equals, while ("x", null) calls
        // "x".equals(null), which is false.
        return a == b || (a != null && a.equals(b));
    }
}
