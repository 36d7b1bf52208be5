/*
 * Mutable holder pairing a context and widget manager with one widget id.
 */
package app.webbridge;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public final class AppWidgetHolder {
    public Context context;
    public AppWidgetManager manager;
    public int widgetId;
}
