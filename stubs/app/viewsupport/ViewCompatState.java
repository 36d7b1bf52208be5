/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TouchExplorationListener).
 */
package app.viewsupport;

import java.util.WeakHashMap;

public final class ViewCompatState {
    public static WeakHashMap viewMap;
}
