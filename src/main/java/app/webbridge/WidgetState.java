/*
 * Mutable widget state: countdowns, a queue of pending widget holders, a handler, layout ids,
 * timed values by widget id, the widget ids and a context.
 */
package app.webbridge;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayDeque;

public final class WidgetState {
    public int countdown;
    public int redrawCountdown;
    public ArrayDeque<AppWidgetHolder> queue;
    public Handler handler;
    public boolean pending;
    public int layoutId;
    public int imageViewId;
    public SparseArray<TimedValue> widgets;
    public int[] widgetIds;
    public Context context;
}
