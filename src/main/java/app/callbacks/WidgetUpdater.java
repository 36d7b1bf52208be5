/*
 * Runnable for MainWebviewActivity that acts by kind. Kind 0 refreshes the widgets of three
 * providers when the activity is not active, and kind 1 calls checkPermissions(false). Any other
 * value tears down the books service connection and schedules a follow-up TaskRunnable three
 * seconds later. updateWidgets can also be called on its own with any Activity.
 */
package app.callbacks;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import evp.android.books.MainWebviewActivity;
import evp.android.memorial.BooksAppWidget;
import evp.android.memorial.CanvasAppWidget;
import evp.android.memorial.KafizmaAppWidget;

public final class WidgetUpdater implements Runnable {

    public final int kind;
    public final MainWebviewActivity activity;

    public WidgetUpdater(final MainWebviewActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (!activity.active) {
                    updateWidgets(activity);
                }
            break;
            case 1:
                activity.checkPermissions(false);
            break;
            default:
                // serviceBound is set to true before the checks below, and unbinding happens only
                // while booksService is non-null; the 3000 ms follow-up is posted in either case.
                activity.serviceBound = true;
                if (activity.booksService != null) {
                    activity.unbindService(activity.serviceConnection);

                    if (activity.serviceBound) {
                        activity.stopService(activity.serviceIntent);
                    }
                }
                activity.handler.postDelayed(
                        new TaskRunnable(6, this), 3000);
        } // switch

    } // run() method

    /**
     * Sends each widget provider an update for all of its placed widgets.
     */
    public static void updateWidgets(Activity activity) {
        Class[] widgets = {BooksAppWidget.class, KafizmaAppWidget.class, CanvasAppWidget.class};
        // Each provider gets its own explicit update broadcast carrying the IDs of its placed
        // widgets; a provider with none placed still receives one with an empty ID array.
        for (Class widget : widgets) {
            Intent intent = new Intent(activity, widget);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] allWidgetIds = AppWidgetManager.getInstance(
                    activity.getApplication()).getAppWidgetIds(
                    new ComponentName(activity.getApplication(), widget));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            activity.sendBroadcast(intent);
        }
    }

} // runnable class
