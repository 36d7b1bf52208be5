/*
 * Touch listener that, for kind 0, pushes back FullscreenActivity's startupRunnable on every
 * touch; any other kind only returns false.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import evp.android.books.FullscreenActivity;

/**
 * Kind 0 treats target as FullscreenActivity; any other kind does nothing.
 */
public final class PopupTouchListener implements View.OnTouchListener {

    public final int kind;
    public final Object target;

    public PopupTouchListener(int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        FullscreenActivity fullscreenActivity;
        switch (kind) {
            case 0:
                fullscreenActivity = (FullscreenActivity) target;
                // Removing before re-posting restarts the 3000 ms delay, so the runnable fires
                // once touches stop for three seconds rather than once per touch.
                fullscreenActivity.handler.removeCallbacks(fullscreenActivity.startupRunnable);
                fullscreenActivity.handler.postDelayed(fullscreenActivity.startupRunnable, 3000);
            break;
        }
        // Returning false leaves the event unconsumed, so the view still handles it normally.
        return false;
    }

} // class
