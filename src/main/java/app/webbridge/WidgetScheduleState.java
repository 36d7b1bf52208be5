/*
 * Mutable widget scheduling state: WebView holders by id, a countdown, a queue of pending configs,
 * a handler and layout ids.
 */
package app.webbridge;

import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayDeque;

public final class WidgetScheduleState {
    public SparseArray<WebViewHolder> widgets;
    public int countdown;
    public ArrayDeque<WidgetConfig> queue;
    public Handler handler;
    public boolean pending;
    public int layoutId;
    public int imageViewId;
}
