/*
 * Draws the widget straight onto a Canvas: a framed panel with a header, the current date and
 * time, and a number from 1 to 20 derived from local days since the epoch plus the widget's stored
 * index. Each widget id has a TimedValue in the per-class state. renderWidget submits a
 * BooksInterface query on an executor at most once every 3 seconds per widget. It draws only when
 * the index is 0 or more, or is the error value -2. Drawing shrinks the widthScale and heightScale
 * fields for tall widgets and restores them afterwards. A tap opens MainWebviewActivity through
 * onReceive.
 */
package evp.android.memorial;

import common.RequestExecutor;
import common.UninitializedMarker;

import handlers.OffsetCallback;

import tasks.BooksInterface;
import app.tasks.DispatchTask;

import app.webbridge.AppWidgetHolder;
import app.webbridge.NotificationConfig;
import app.webbridge.NotificationSettings;
import app.webbridge.TimedValue;
import app.webbridge.WidgetPaint;
import app.webbridge.WidgetSize;
import app.webbridge.WidgetState;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;
import android.widget.RemoteViews;

import evp.android.books.MainWebviewActivity;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class CanvasAppWidget extends AppWidgetProvider {

    /**
     * innerRatio, lineRatio and gapRatio are fractions of border that only the frame path uses,
     * through innerWidth, lineY and gap.
     */
    public final float innerRatio = 0.6f;
    /**
     * Multipliers for border-based offsets. renderWidget scales them down for tall widgets and
     * puts them back after drawing, so they are mutable per-instance state.
     */
    public float widthScale = 0.7f;
    public final float lineRatio = 0.2f;
    public float heightScale = 0.7f;
    public final float gapRatio = 0.3f;

    /**
     * Keyed by the concrete class and static, so the timers, handler and ids persist between
     * provider instances.
     */
    public static final ConcurrentHashMap<Class<?>, WidgetState> states = new ConcurrentHashMap<>();

    /**
     * Its ongoing flag is the default that saveSettings compares MessagesShow against.
     */
    public final NotificationConfig settings = NotificationSettings.instance.config;

    /**
     * Supplies the ExecutorService that runs the offset query, and is also passed to each
     * BooksInterface task.
     */
    public final RequestExecutor requestExecutor = new RequestExecutor(7);

    /**
     * Left-pads with zeros until the text reaches length. Longer text is returned unchanged. If
     * the appended text is "7" and length is 2, the loop yields "07".
     */
    public static String padNumber(int number, int length) {
        String result = UninitializedMarker.append("", number);

        while (result.length() < length) {

            result = "0" + result;

        }

        return result;

    }

    /**
     * layoutId and imageViewId start at -1, which marks them unset until the first call fills
     * them.
     */
    public final WidgetState getState() {
        WidgetState state = states.get(getClass());
        if (state == null) {
            state = new WidgetState();
            state.countdown = 0;
            state.redrawCountdown = 2;
            // A no-argument Handler binds to the looper of the thread that first creates the
            // state, so every DispatchTask runs on that thread.
            state.handler = new Handler();
            state.queue = new ArrayDeque<>();
            state.pending = false;
            state.layoutId = -1;
            state.imageViewId = -1;
            state.widgets = null;
            state.context = null;
            state.widgetIds = null;
            states.put(getClass(), state);
        }
        if (state.layoutId < 0) {
            state.layoutId = R.layout.canvas_app_widget;
        }
        if (state.imageViewId < 0) {
            state.imageViewId = R.id.appwidget_imageView0;
        }
        return state;
    }

    /**
     * At most one DispatchTask is queued unless increment is true. pending is never cleared here.
     */
    public final synchronized void scheduleUpdate(boolean increment) {
        WidgetState widgetState = getState();
        if (widgetState.pending && !increment) {
            return;
        }
        widgetState.pending = true;

        DispatchTask task = new DispatchTask(this, widgetState, 4, false);

        widgetState.handler.postDelayed(task, 60000);
    }

    /**
     * Writes only values that differ from the stored ones, using commit so the write completes
     * before returning. A negative number is never stored. When MessagesShow has never been
     * stored, a value equal to settings.ongoing counts as unchanged and is skipped.
     */
    public final void saveSettings(Context context, int number, boolean messages) {
        SharedPreferences settings = context.getSharedPreferences("Kafizma", Context.MODE_PRIVATE);
        if (settings.getInt("KafizmaNumber", -1) != number && number >= 0) {
            settings.edit().putInt("KafizmaNumber", number).commit();
        }
        if (settings.getBoolean("MessagesShow", this.settings.ongoing) != messages) {
            settings.edit().putBoolean("MessagesShow", messages).commit();
        }
    }

    public final void renderWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {

        // Check if any display is ON
        boolean isScreenOn = false;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            int displayState = display.getState();
            // A display in the doze state also counts, so the widget can update in low-power
            // display modes.
            if (displayState == Display.STATE_ON || displayState == Display.STATE_DOZE) {
                isScreenOn = true;
                break;
            }
        }

        if (!isScreenOn) {
            // Nothing is drawn while every display is off
            return;
        }

        WidgetState state = getState();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), state.layoutId);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        WidgetSize size = new WidgetSize(options);

        // Bitmap.createBitmap throws for a zero or negative side, so a widget with no reported
        // size is skipped.
        if (size.minWidth <= 0 || size.maxHeight <= 0) {
            return;
        }

        WidgetState widgetState = getState();
        if (widgetState.widgets == null) {
            widgetState.widgets = new SparseArray<>();
        }
        // One TimedValue per widget id. An index of -1 means no result yet, 0 or more is added to
        // the day count, and -2 selects the error colour.
        TimedValue timer = widgetState.widgets.get(appWidgetId);

        if (timer == null) {
            timer = new TimedValue();
            timer.index = -1;
            timer.time = 0;
            widgetState.widgets.put(appWidgetId, timer);
        }

        // time starts at 0, so the first call always sends a query. After that, each widget sends
        // at most one query every 3 seconds.
        boolean aboutToReload = (System.currentTimeMillis() - timer.time) > 3000;

        if (aboutToReload) {
            timer.time = System.currentTimeMillis();
            // Every negative index, including -2, becomes -1 here. So a widget in the error state
            // is not redrawn on a call that sends a new query.
            if (timer.index < 0) {
                timer.index = -1;
            }
            // This broadcast asks this provider to update just this one widget.
            Intent queuedIntent = new Intent(context, getClass());
            queuedIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            queuedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[]{appWidgetId});

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 the flags are FLAG_MUTABLE alone, in place of FLAG_UPDATE_CURRENT. Using
            // appWidgetId as the request code gives each widget its own PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    queuedIntent, pendingFlags);

            JSONObject request = new JSONObject();
            // JSONObject.put throws only for a null key or a non-finite number, and neither can
            // occur with these literals.
            try {
                request.put("_id", 0);
                request.put("key", "kafizmyOffset");
                request.put("value", "");
            } catch (JSONException ignore) {
            }

            String query = request.toString();

            // OffsetCallback receives this provider, the context, this widget's timer and the
            // update broadcast. The query is only submitted here, so this call does not wait for
            // the answer.
            OffsetCallback offsetResponse = new OffsetCallback(this, context, timer, pendingIntent);

            ExecutorService executor = requestExecutor.executor;
            BooksInterface task = new BooksInterface(requestExecutor, query, offsetResponse);
            executor.submit(task);
        }

        int index = timer.index;

        // An index of -1 leaves the widget as it was until a later call finds a usable index.
        if (index == -2 || index >= 0) {

            Bitmap bm = Bitmap.createBitmap(size.minWidth, size.maxHeight, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Today's kathisma: local days since the epoch, shifted by the stored offset, in a cycle of 20
            Date now = new Date();
            // getTimezoneOffset is in minutes and is positive west of UTC. At UTC+2 it is -120,
            // which adds 7,200,000 ms, so the days are local days.
            long offset = now.getTimezoneOffset();

            long seconds = (now.getTime() - offset * 60000) / 1000;
            long minutes = (long)Math.floor(seconds / 60.0);
            long hours = (long)Math.floor(minutes / 60.0);
            long days = (long)Math.floor(hours / 24.0);

            long cycle = 20;
            // With index 3 and 19,725 days: 19,725 % 20 = 5, 3 + 5 = 8, 8 % 20 = 8, plus 1 gives
            // 9. For any index of 0 or more, the result falls between 1 and 20.
            long number = index + (days % cycle);
            number = (number % cycle) + 1;

            // An index of -2 shows "?" on the error colour.
            String value = index < 0 ? "?" : ("" + number);
            int margin = 5;
            // border is a tenth of the shorter side, for example 30 for a 300 by 400 widget, and
            // it sets almost every offset below.
            int minSide = Math.min(size.minWidth, size.maxHeight);
            int border = minSide / 10;
            float scalex = 1;
            float scaley = 1;
            // For a widget taller than it is wide, both scales shrink by width over height. A 200
            // by 400 widget gives 0.5, turning widthScale 0.7 into 0.35.
            if (size.minWidth < size.maxHeight) {
                scalex = (float)size.minWidth / (float)size.maxHeight;
                scaley = (float)size.minWidth / (float)size.maxHeight;
            }
            // Saved so the fields can be put back after drawing. Without this, the shrink would
            // compound on each later call on this instance.
            float savedWidthScale = widthScale;
            float savedHeightScale = heightScale;
            widthScale *= scalex;
            heightScale *= scaley;
            boolean processed = index >= 0;

            // Filled background: header band on top, a column between the side rails
            Path background = new Path();
            background.reset();
            background.setFillType(Path.FillType.EVEN_ODD);
            float cornerX = border * widthScale;
            float right = size.minWidth - margin;
            float headerMidY = margin + border;
            int doubleBorder = border * 2;
            float headerBottom = margin + doubleBorder;
            float columnX = widthScale * doubleBorder;
            float bodyBottom = size.maxHeight - margin - border;
            float bottom = size.maxHeight - margin;
            float bottomCorner = heightScale * border + columnX;
            float columnLeft = columnX + margin;
            // The outline runs clockwise from the top left. It forms a header band with rounded
            // ends between margin and headerBottom, then a column inset by columnX on each side
            // with rounded bottom corners. It is then filled as one shape.
            background.moveTo(margin + cornerX, margin);
            background.lineTo(right - cornerX, margin);
            background.quadTo(right, margin, right, headerMidY);
            background.quadTo(right, headerBottom, right - cornerX, headerBottom);
            background.lineTo(right - columnX, headerBottom);
            background.lineTo(right - columnX, bodyBottom);
            background.quadTo(right - columnX, bottom, right - bottomCorner, bottom);
            background.lineTo(bottomCorner + margin, bottom);
            background.quadTo(columnLeft, bottom, columnLeft, bodyBottom);
            background.lineTo(columnLeft, headerBottom);
            background.lineTo(margin + cornerX, headerBottom);
            background.quadTo(margin, headerBottom, margin, headerMidY);
            background.quadTo(margin, margin, margin + cornerX, margin);
            background.close();

            Paint fillPaint = new Paint();
            fillPaint.setStrokeWidth(2);
            fillPaint.setAntiAlias(true);

            Date clock = new Date();
            // Only the clock decides the colour here: hours 6 to 17 use lightColor and all other
            // hours use darkColor.
            boolean isDay = clock.getHours() >= 6 && clock.getHours() < 18;

            final int darkColor = 0xFF182A32;
            final int lightColor = 0xFF00364D;
            final int errorColor = 0xFF862D31;
            // errorColor is used when index is -2. Otherwise the colour follows the hour.
            fillPaint.setColor(!processed ? errorColor : isDay ? lightColor : darkColor);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(background, fillPaint);

            final Paint thinPaint = new WidgetPaint();
            thinPaint.setStyle(Paint.Style.STROKE);
            thinPaint.setAntiAlias(true);
            thinPaint.setStrokeWidth(1.5f);
            thinPaint.setColor(Color.WHITE);

            final Paint widePaint = new WidgetPaint();
            widePaint.setStyle(Paint.Style.STROKE);
            widePaint.setAntiAlias(true);
            widePaint.setStrokeWidth(3);
            widePaint.setStrokeCap(Paint.Cap.ROUND);
            widePaint.setColor(Color.WHITE);

            // Scroll-like frame lines drawn over the background
            Path frame = new Path();
            frame.reset();
            // These values place the curled ends of the header. Most horizontal offsets go through
            // widthScale, but those near the foot, such as stemX and footWidth, go through
            // heightScale.
            float innerWidth = innerRatio * border;
            float ellipseWidth = border - innerWidth + border;
            float ellipseHalf = ellipseWidth / 2.0f * widthScale;
            float ellipseStart = margin + ellipseHalf;
            frame.moveTo(ellipseStart, headerBottom);
            float doubleBorderX = doubleBorder * widthScale;
            float innerLeft = margin + doubleBorderX;
            frame.lineTo(innerLeft, headerBottom);
            float lineY = lineRatio * border + headerMidY;
            frame.moveTo(innerLeft, lineY);
            float lineEnd = (doubleBorder - innerWidth) * widthScale;
            frame.lineTo(margin + lineEnd, lineY);
            float ellipseX = ellipseWidth * widthScale;
            float ellipseY = margin + border + border;
            float ellipseBottom = border * 2.0f + margin;
            frame.quadTo(margin + ellipseX, ellipseY, ellipseStart, ellipseBottom);
            frame.quadTo(margin, ellipseY, margin, headerMidY);
            float cornerInner = widthScale * border;
            float topLeft = margin + cornerInner;
            frame.quadTo(margin, margin, topLeft, margin);
            frame.quadTo(innerLeft, margin, innerLeft, headerMidY);
            int innerBottom = size.maxHeight - margin;
            float columnBottom = innerBottom - border;
            frame.lineTo(innerLeft, columnBottom);
            float baseY = innerBottom;
            float cornerY = border * heightScale;
            frame.quadTo(innerLeft, baseY, cornerY + innerLeft, baseY);
            float doubleBorderY = doubleBorder * heightScale;
            float stemX = innerLeft + doubleBorderY;
            frame.quadTo(stemX, baseY, stemX, columnBottom);
            float footY = innerBottom - doubleBorder;
            float gap = gapRatio * border;
            float footWidth = (border + gap + border) / 2.0f * heightScale;
            float footStart = innerLeft + footWidth;
            frame.quadTo(stemX, footY, footStart, footY);
            float gapY = heightScale * gap;
            float gapX = innerLeft + gapY;
            float gapTop = columnBottom - gap;
            frame.quadTo(gapX, footY, gapX, gapTop);
            frame.lineTo(stemX, gapTop);
            frame.moveTo(footStart, footY);
            float innerRight = size.minWidth - margin;
            float footEnd = innerRight - (doubleBorderX + footWidth);
            frame.lineTo(footEnd, footY);
            float stemRight = innerRight - (doubleBorderX + doubleBorderY);
            frame.moveTo(stemRight, gapTop);
            float gapRight = innerRight - (doubleBorderX + gapY);
            frame.lineTo(gapRight, gapTop);
            frame.quadTo(gapRight, footY, footEnd, footY);
            frame.quadTo(stemRight, footY, stemRight, columnBottom);
            float baseCorner = cornerY + doubleBorderX;
            float baseRight = innerRight - baseCorner;
            frame.quadTo(stemRight, baseY, baseRight, baseY);
            float innerRightX = innerRight - doubleBorderX;
            frame.quadTo(innerRightX, baseY, innerRightX, columnBottom);
            frame.lineTo(innerRightX, headerMidY);
            frame.moveTo(innerRightX, lineY);
            frame.lineTo(innerRight - lineEnd, lineY);
            float ellipseEnd = innerRight - ellipseHalf;
            frame.quadTo(innerRight - ellipseX, ellipseY, ellipseEnd, ellipseBottom);
            frame.quadTo(innerRight, ellipseY, innerRight, headerMidY);
            float topRight = innerRight - cornerInner;
            frame.quadTo(innerRight, margin, topRight, margin);
            frame.quadTo(innerRightX, margin, innerRightX, headerMidY);
            frame.moveTo(ellipseEnd, headerBottom);
            frame.lineTo(innerRightX, headerBottom);
            frame.moveTo(topLeft, margin);
            frame.lineTo(topRight, margin);
            frame.moveTo(margin + baseCorner, baseY);
            frame.lineTo(baseRight, baseY);
            frame.close();

            // The wide round-capped stroke is drawn first and the thinner one on top of it.
            canvas.drawPath(frame, widePaint);
            canvas.drawPath(frame, thinPaint);

            // Header text is 1.4 times border, for example 42 for a border of 30.
            float textSize = border * 0.7f * 2.0f;
            paint.setTextSize(textSize);
            String header = "КАФИЗМА";
            float textWidth = paint.measureText(header);
            // Integer division, so a 301-pixel width centres at 150.
            float centerX = size.minWidth / 2;
            canvas.drawText(header, centerX - textWidth / 2.0f, headerMidY + 0.1f * textSize, paint);

            // getYear counts from 1900 and getMonth from 0, hence the +1900 and +1.
            String fullDate = padNumber(now.getDate(), 2) + "." + padNumber(now.getMonth() + 1, 2) + "." + padNumber(now.getYear() + 1900, 4);
            String dayMonth = padNumber(now.getDate(), 2) + "." + padNumber(now.getMonth() + 1, 2);
            String time = padNumber(now.getHours(), 2) + ":" + padNumber(now.getMinutes(), 2);
            String[] times = new String[4];
            times[0] = fullDate + " " + time;
            times[1] = dayMonth + " " + time;
            times[2] = fullDate;
            times[3] = dayMonth;

            // Use the longest date text that fits between the side rails
            float maxTextWidth = size.minWidth - 10 - widthScale * 4.0f * border - heightScale * 4.0f * border;
            int count = 4;
            String result = "";
            for (int i = 0; i < count; i++) {
                result = times[i];
                textWidth = paint.measureText(result);
                if (textWidth < maxTextWidth) {
                    break;
                }
            }

            // The baseline sits textSize above the bottom, shifted by border minus margin. For the
            // 300 by 300 case that is 30 - 5 + 300 - 42 = 283.
            canvas.drawText(result, centerX - textWidth / 2.0f, border - margin + size.maxHeight - textSize, paint);
            // The number's size is 0.7 of the shorter side less 10, multiplied by 0.7 again when
            // maxWidth exceeds minWidth. Otherwise, for 300 by 300, it is (300 - 10) * 0.7 = 203.
            paint.setTextSize((minSide - 10) * 0.7f * (size.maxWidth > size.minWidth ? 0.7f : 1.0f));

            final String text = "" + value;
            canvas.drawText(text, centerX - paint.measureText(text) / 2.0f, size.maxHeight / 2 + doubleBorder, paint);

            // Opaque black pixels become transparent
            for (int x = 0; x < bm.getWidth(); x++) {
                for (int y = 0; y < bm.getHeight(); y++) {
                    if (bm.getPixel(x, y) == Color.BLACK) {
                        bm.setPixel(x, y, 0);
                    }
                }
            }

            // Instruct the widget manager to update the widget
            remoteViews.setImageViewBitmap(state.imageViewId, bm);
            int buttonId = state.imageViewId;

            String action = "automaticWidgetSyncButtonClick";
            Class<?> cls = getClass();
            Intent intent = new Intent(context, cls);
            intent.setAction(action);
            // Request code 0 with the fixed action gives all widgets of this class one shared tap
            // PendingIntent. onReceive opens MainWebviewActivity when it fires.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            state = getState();
            state.countdown = 7;
            // Re-arms the delayed DispatchTask unless one is already pending.
            scheduleUpdate(false);
            // These fields are restored only on this drawing path. When the index is -1 they were
            // never changed.
            this.widthScale = savedWidthScale;
            this.heightScale = savedHeightScale;
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState state = getState();
        // The latest id array and context replace any stored earlier.
        state.widgetIds = appWidgetIds;
        state.context = context;

        float scaleX = widthScale;
        float scaleY = heightScale;
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // A failure on one widget does not stop the others. The scale fields are then put back
            // as they were before that call.
            try {
                renderWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception error) {
                widthScale = scaleX;
                heightScale = scaleY;
            }
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context,
                                                AppWidgetManager appWidgetManager, int appWidgetId,
                                                Bundle newOptions) {
        WidgetState state = getState();
        AppWidgetHolder request = new AppWidgetHolder();
        request.context = context;
        request.manager = appWidgetManager;
        request.widgetId = appWidgetId;
        // push and pollFirst both work at the head, so the request just added is the one taken at
        // once.
        state.queue.push(request);

        state = getState();
        AppWidgetHolder widget = state.queue.pollFirst();
        if (widget != null) {
            // Nothing is reset before redrawing. The widget keeps its timer and goes through the
            // same display and 3-second checks at its new size.
            renderWidget(widget.context, widget.manager, widget.widgetId);
        }
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        // super routes the standard widget broadcasts to onUpdate and onAppWidgetOptionsChanged.
        // Only the tap action is handled below.
        super.onReceive(context, intent);
        WidgetState currentState = getState();
        String action = "automaticWidgetSyncButtonClick";
        if (action.equals(intent.getAction())) {
            final Intent launchIntent = new Intent(context, MainWebviewActivity.class);
            // NEW_TASK is required because a receiver's context is not an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
