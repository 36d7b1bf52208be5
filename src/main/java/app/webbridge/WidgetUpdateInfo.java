/*
 * Immutable record of the widget provider, context, widget id and WebView holder;
 * WidgetUpdateBridge.onUIReady reads it to target its update broadcast.
 */
package app.webbridge;

import android.content.Context;

import evp.android.memorial.BooksAppWidget;

public final class WidgetUpdateInfo {
    public final BooksAppWidget widget;
    public final Context context;
    public final int appWidgetId;
    public final WebViewHolder webHolder;

    public WidgetUpdateInfo(BooksAppWidget booksAppWidget, Context context, int appWidgetId, WebViewHolder webViewHolder) {
        this.widget = booksAppWidget;
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.webHolder = webViewHolder;
    }
}
