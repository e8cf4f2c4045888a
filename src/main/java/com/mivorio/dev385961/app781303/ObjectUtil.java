/*
 * An equality helper that accepts null.
 */
package com.mivorio.dev385961.app781303;

/** Comparisons that accept null. */
public final class ObjectUtil
{
    private ObjectUtil() {}

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b)
    {
        // Uses a's equals, so the result can depend on argument order when equals is not
        // symmetric.
        return a == null ? b == null : a.equals(b);
    }
}
