/*
 * Provider wrapper that adds the extra-data hook on top of the node forwarding inherited from
 * AccessibilityNodeProviderWrapper.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

public final class ExtraDataNodeProvider extends AccessibilityNodeProviderWrapper {
    @Override
    public final void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        // Only dereferences the delegate, so a null delegate throws; nothing is written into info.
        this.delegate.getClass();
    }

    public ExtraDataNodeProvider(AccessibilityNodeProviderCompat provider) {
        super(provider);
    }
}
