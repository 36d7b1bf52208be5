package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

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

        Snackbar.make(suitableParent, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

} // class
