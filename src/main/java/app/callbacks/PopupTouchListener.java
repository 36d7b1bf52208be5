package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import evp.android.books.FullscreenActivity;

/**
 * Kind 0 treats target as FullscreenActivity, and any other kind as ListPopupWindow.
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
        ListPopupWindow listPopupWindow;
        int action;
        FullscreenActivity fullscreenActivity;
        switch (kind) {
            case 0:
                fullscreenActivity = (FullscreenActivity) target;
                // Removing before posting restarts the 3-second hide timer on each touch instead
                // of stacking several timers.
                fullscreenActivity.hideHandler.removeCallbacks(fullscreenActivity.hideRunnable);
                fullscreenActivity.hideHandler.postDelayed(fullscreenActivity.hideRunnable, 3000);
            break;
            default:
                action = event.getAction();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                listPopupWindow = (ListPopupWindow) target;
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP. A down inside the bounds of z
                // schedules r after 250 ms, and an up cancels it.
                if (action == 0 && listPopupWindow.z != null && listPopupWindow.z.isShowing() && x >= 0 && x < listPopupWindow.z.getWidth() && y >= 0 && y < listPopupWindow.z.getHeight()) {
                    listPopupWindow.v.postDelayed(listPopupWindow.r, 250L);
                } else if (action == 1) {
                    listPopupWindow.v.removeCallbacks(listPopupWindow.r);
                }
            break;
        }
        // Returns false so the touch still reaches the view's normal handling.
        return false;
    }

} // class
