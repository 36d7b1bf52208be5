package app.util;

import app.callbacks.WidgetUpdater;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

/**
 * Kind 1 refreshes the home-screen widgets once the FullscreenActivity is no longer active; kind 2
 * re-applies the MainWebviewActivity bar colours when the last pending run comes due.
 */
public final class DelayedTask implements Runnable {

    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                FullscreenActivity activity = (FullscreenActivity) target;
                if (!activity.active) {
                    WidgetUpdater.updateWidgets(activity);
                }
                break;
            }
            case 2: {
                MainWebviewActivity activity = (MainWebviewActivity) target;
                if (--activity.pendingColorResets == 0) {
                    activity.applyBarColors(MainWebviewActivity.isDaytime());
                }
                break;
            }
        }
    }
}
