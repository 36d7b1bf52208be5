/*
 * Bridge exposed to page script in a WebView. Once info is set, onUIReady builds an update
 * broadcast for a single widget. It then posts a DispatchTask carrying that PendingIntent to run
 * two seconds later.
 */
package app.webbridge;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import app.tasks.DispatchTask;

public final class WidgetUpdateBridge {
    public WidgetUpdateInfo info;

    /**
     * Page script calls this through the JavaScript interface; the ready argument is not read.
     */
    @JavascriptInterface
    public void onUIReady(Boolean ready) {
        WidgetUpdateInfo widgetUpdateInfo = this.info;
        // While info is null the call does nothing.
        if (widgetUpdateInfo != null) {
            Class<?> widgetClass = widgetUpdateInfo.widget.getClass();
            Context context = widgetUpdateInfo.context;
            Intent intent = new Intent(context, widgetClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] widgetIds = {widgetUpdateInfo.appWidgetId};
            // Request code is the widget id so each widget gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces its extras.
            int requestCode = widgetIds[0];
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // DispatchTask kind 3 receives the WebView holder and the broadcast, after a 2000 ms
            // delay.
            new Handler().postDelayed(new DispatchTask(widgetUpdateInfo.webHolder, 3, broadcast), 2000L);
        }
    }
}
