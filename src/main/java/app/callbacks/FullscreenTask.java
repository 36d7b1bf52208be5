package app.callbacks;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import evp.android.books.FullscreenActivity;

public final class FullscreenTask implements Runnable  {

    public final FullscreenActivity activity;
    public final int kind;

    public FullscreenTask(FullscreenActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Kinds 0 to 2 select a body. Any other kind calls checkPermissionsAndStart(false).
        switch (kind) {
            case 0: { // stops the books service and restarts it three seconds later
                // This is set before the check below, so stopService always runs whenever
                // booksService is non-null.
                activity.serviceStarted = true;
                if (activity.booksService != null) {
                    activity.unbindService(activity.serviceConnection);
                    if (activity.serviceStarted) {
                        activity.stopService(activity.serviceIntent);
                    }
                }
                // The restart is posted even when nothing was bound. TaskRunnable kind 1 starts
                // the service and recreates the activity.
                activity.mainHandler.postDelayed(new TaskRunnable(1, this), 3000L);
                break;
            }
            case 1: { // shows the app bar and the controls
                ActionBar appBar = activity.getSupportActionBar();
                if (appBar != null) {
                    appBar.show();
                }

                activity.loadingView.setVisibility(View.VISIBLE);
                break;
            }
            case 2: { // hides the app bar and the controls

                ActionBar appBar = activity.getSupportActionBar();
                if (appBar != null) {
                    appBar.hide();
                }

                activity.loadingView.setVisibility(View.GONE);
                Handler handler = activity.handler;
                // A pending reload is dropped and emojiTask runs 300 ms later.
                handler.removeCallbacks(activity.reloadRunnable);
                handler.postDelayed(activity.emojiTask, 300L);
                break;
            }
            default: {
                activity.checkPermissionsAndStart(false);
            }
        }

    }
}
