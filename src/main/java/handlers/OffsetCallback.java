/*
 * Handles one settings reply. It parses the offset into the shared TimedValue and saves it through
 * the widget, then fires the widget's PendingIntent.
 */
package handlers;

import android.app.PendingIntent;
import android.content.Context;

import app.webbridge.MessageCallback;
import app.webbridge.TimedValue;

import evp.android.memorial.CanvasAppWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the engine's kafizmyOffset reply for one Canvas widget: stores the offset (-2 when the
 * reply holds no number) and re-sends the widget's update.
 */
public final class OffsetCallback implements MessageCallback {

    public final CanvasAppWidget widget;
    public final Context context;
    public final TimedValue timer;
    public final PendingIntent pendingIntent;

    public OffsetCallback(CanvasAppWidget widget, Context context, TimedValue timer, PendingIntent pendingIntent) {
        this.widget = widget;
        this.context = context;
        this.timer = timer;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void onResult(String msg) {
        try {
            // An empty reply, a reply that is not JSON, or one without an int "value" throws here
            // and takes the -2 path.
            timer.index = new JSONObject(msg).getInt("value");
        } catch (JSONException e) {
            timer.index = -2;
        }
        // The second flag is true only for offsets of zero or more: a value of 3 saves (3, true),
        // while -2 from a failed parse saves (-2, false).
        widget.saveSettings(context, timer.index, timer.index >= 0);
        try {
            // If the PendingIntent was cancelled, only the stack trace is printed; the saved
            // settings stay.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
