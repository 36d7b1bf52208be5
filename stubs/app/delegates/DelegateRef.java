/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TouchExplorationListener).
 */
package app.delegates;

public class DelegateRef {
    public Object target;
}
