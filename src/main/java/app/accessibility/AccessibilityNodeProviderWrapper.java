package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import app.support.NodeProviderHost;

import java.util.List;

/**
 * Adapts NodeProviderHost to the platform provider; a null node from the host is passed on as
 * null.
 */
public class AccessibilityNodeProviderWrapper extends AccessibilityNodeProvider {
    public final NodeProviderHost delegate;

    public AccessibilityNodeProviderWrapper(NodeProviderHost provider) {
        this.delegate = provider;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        NodeInfoHolder node = this.delegate.createNodeInfo(virtualViewId);
        if (node == null) {
            return null;
        }
        return node.info;
    }

    @Override
    public final List findAccessibilityNodeInfosByText(String str, int virtualViewId) {
        // getClass() only throws NullPointerException when the delegate is null; text search
        // always reports no matches.
        this.delegate.getClass();
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(int focus) {
        // A null result means no node holds this focus type.
        NodeInfoHolder node = this.delegate.findFocusedNode(focus);
        if (node == null) {
            return null;
        }
        return node.info;
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.delegate.performNodeAction(virtualViewId, action, arguments);
    }
}
