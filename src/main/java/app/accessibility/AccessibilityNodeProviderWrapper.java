/*
 * Bridges a compat accessibility node provider to the platform AccessibilityNodeProvider that the
 * framework queries. Node creation and focus lookups go to the delegate, and each compat node it
 * returns is unwrapped to its platform AccessibilityNodeInfo. Actions pass straight through, along
 * with their result.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.List;

/**
 * Adapts AccessibilityNodeProviderCompat to the platform provider; a null node from the host is
 * passed on as null.
 */
public class AccessibilityNodeProviderWrapper extends AccessibilityNodeProvider {
    /**
     * Set once in the constructor; the subclass reaches it directly.
     */
    public final AccessibilityNodeProviderCompat delegate;

    public AccessibilityNodeProviderWrapper(AccessibilityNodeProviderCompat provider) {
        this.delegate = provider;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        AccessibilityNodeInfoCompat node = this.delegate.createAccessibilityNodeInfo(virtualViewId);
        if (node == null) {
            return null;
        }
        return node.unwrap();
    }

    @Override
    public final List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        // getClass() only makes a null delegate fail here with NullPointerException; the delegate
        // is not asked for matches.
        this.delegate.getClass();
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(int focus) {
        AccessibilityNodeInfoCompat node = this.delegate.findFocus(focus);
        if (node == null) {
            return null;
        }
        return node.unwrap();
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // The returned boolean tells the framework whether the delegate handled the action.
        return this.delegate.performAction(virtualViewId, action, arguments);
    }
}
