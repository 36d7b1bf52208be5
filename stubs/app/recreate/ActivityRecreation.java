/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (DispatchTask's default branch).
 */
package app.recreate;

import java.lang.reflect.Method;

public final class ActivityRecreation {
    public static Method stopWithReasonMethod;
    public static Method stopMethod;
}
