/*
 * Abstract subclass of CompatBase that declares no members of its own.
 */
package app.accessibility;

import app.support.CompatBase;

public abstract class AccessibilityDelegateBase extends CompatBase {
}
