/*
 * Watches controllable inset changes on MainWebviewActivity. When the soft keyboard looks hidden,
 * it increments pendingColorResets and posts DelayedTask 2 to the activity's handler three seconds
 * later.
 */
package app.callbacks;

import android.graphics.Rect;
import android.view.WindowInsetsController;

import evp.android.books.MainWebviewActivity;

import app.util.DelayedTask;

public final class InsetsChangeListener implements WindowInsetsController.OnControllableInsetsChangedListener {

    public final MainWebviewActivity activity;

    public InsetsChangeListener(final MainWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onControllableInsetsChanged(final WindowInsetsController controller, final int typeMask) {
        Rect frame = new Rect();
        activity.webView.getWindowVisibleDisplayFrame(frame);
        final int screenHeight = activity.webView.getRootView().getHeight();
        final int keypadHeight = screenHeight - frame.bottom;
        // Клавиатура скрыта (или высота неизвестна).
        if (screenHeight == 0 || !(keypadHeight > screenHeight * 0.15)) {
            activity.pendingColorResets++;
            activity.handler.postDelayed(
                    new DelayedTask(2, activity), 3000);
        }
    } // method

} // class
