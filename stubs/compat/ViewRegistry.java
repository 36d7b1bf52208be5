/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 14).
 */
package compat;

import java.util.WeakHashMap;

public final class ViewRegistry {
    public static WeakHashMap viewMap;
}
