package app.callbacks;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;

import evp.android.books.R;

/**
 * On click, shows a snackbar with a fixed message and no action, attached to a suitable ancestor
 * of the clicked view.
 */
public final class SnackbarClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        // Walk up the view hierarchy to try to find a suitable parent.
        ViewGroup suitableParent = null;
        // A CoordinatorLayout, or the android.R.id.content frame, ends the walk at once. Any other
        // FrameLayout is only a fallback, and a farther one overwrites a nearer one.
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                suitableParent = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've found the android.R.id.content framelayout, use it
                    suitableParent = (ViewGroup) view;
                    break;
                }

                // If we've found a FrameLayout, use it as a fallback
                suitableParent = (ViewGroup) view;
            }

            // Else, we will loop and crawl up the view hierarchy and try to find a parent
            if (view != null) {
                final ViewParent intermediateContainer = view.getParent();
                view = intermediateContainer instanceof View ? (View) intermediateContainer : null;
            }
        } while (view != null);
        // Reached when no ancestor is a CoordinatorLayout or a FrameLayout.
        if (suitableParent == null) {
            // If we reach here then we didn't find a CoordinatorLayout or no framelayout to use
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }

        final Context context = suitableParent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TypedArray styleAttributes = context.obtainStyledAttributes(E0.k_2.A);
        // If either theme attribute is missing (-1), the design layout is used instead of the mtrl
        // layout.
        final int firstStyleId = styleAttributes.getResourceId(0, -1);
        final int secondStyleId = styleAttributes.getResourceId(1, -1);
        // Both ids are read into ints before the array is recycled, since it can't be read
        // afterwards.
        styleAttributes.recycle();
        final SnackbarContentLayout snackbarLayout = (SnackbarContentLayout)
                inflater.inflate((firstStyleId == -1) || (secondStyleId == -1)
                        ? R.layout.design_layout_snackbar_include
                        : R.layout.mtrl_layout_snackbar_include, suitableParent, false);
        final E0.k_2 snackbar = new E0.k_2(context, suitableParent, snackbarLayout, snackbarLayout);
        ((SnackbarContentLayout) snackbar.i.getChildAt(0))
                .getMessageView().setText("Replace with your own action");
        final View actionView = ((SnackbarContentLayout) snackbar.i.getChildAt(0)).getActionView();
        TextUtils.isEmpty("Action");
        // 8 is View.GONE. The action button is hidden and has no listener.
        actionView.setVisibility(8);
        actionView.setOnClickListener(null);
        // With z false, flag 4 drops out of the mask below and the touch-exploration branch cannot
        // be taken.
        snackbar.z = false;

        final E0.n_2 manager = E0.n_2.k();
        final AccessibilityManager accessibilityManager = snackbar.y;
        final int timeout;
        // On API 29+ the timeout comes from the accessibility mask, 3 here. Below 29 it is 0 here.
        if (Build.VERSION.SDK_INT >= 29) {
            timeout = A.b_2.c(accessibilityManager, (snackbar.z ? 4 : 0) | 3);
        } else if (snackbar.z && accessibilityManager.isTouchExplorationEnabled()) {
            timeout = -2;
        } else {
            timeout = 0;
        }

        final E0.g callback = snackbar.s;
        // Every read and write of manager.c and manager.d happens under manager.a.
        synchronized (manager.a) {
            if (manager.l(callback)) {
                final E0.m_2 current = (E0.m_2) manager.c;
                current.b = timeout;
                ((Handler) manager.b).removeCallbacksAndMessages(current);
                manager.s((E0.m_2) manager.c);
            } else {
                final E0.m_2 next = (E0.m_2) manager.d;
                // An entry already holding this callback only gets its timeout updated, so
                // repeated clicks don't queue duplicates.
                if (next != null && next.a.get() == callback) {
                    ((E0.m_2) manager.d).b = timeout;
                } else {
                    manager.d = new E0.m_2(timeout, callback);
                }

                final E0.m_2 current = (E0.m_2) manager.c;
                if (current == null || !manager.b(current, 4)) {
                    manager.c = null;
                    manager.u();
                }
            }
        }
    }

} // class
