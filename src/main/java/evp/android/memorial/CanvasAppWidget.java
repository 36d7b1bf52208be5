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

    public final float innerRatio = 0.6f;
    /**
     * Not final: renderWidget multiplies widthScale and heightScale for portrait widgets and
     * restores them only at the end of its drawing branch.
     */
    public float widthScale = 0.7f;
    public final float lineRatio = 0.2f;
    public float heightScale = 0.7f;
    public final float gapRatio = 0.3f;

    /**
     * One state per provider class, shared across the instances created for each broadcast.
     */
    public static final ConcurrentHashMap<Class<?>, WidgetState> states = new ConcurrentHashMap<>();

    public final NotificationConfig settings = NotificationSettings.instance.config;

    public final RequestExecutor requestExecutor = new RequestExecutor(7);

    /**
     * Left-pads with '0' up to length. A result already at or above length is returned unchanged,
     * and a one-character result with length 2 gets one '0'.
     */
    public static String padNumber(int number, int length) {
        String result = UninitializedMarker.append("", number);

        while (result.length() < length) {

            result = "0" + result;

        }

        return result;

    }

    /**
     * retries and maxRetries hold the layout id and the image view id. -1 marks them unset until
     * the first call fills them.
     */
    public final WidgetState getState() {
        WidgetState state = states.get(getClass());
        if (state == null) {
            state = new WidgetState();
            state.startId = 0;
            state.endId = 2;
            state.handler = new Handler();
            state.queue = new ArrayDeque<>();
            state.running = false;
            state.retries = -1;
            state.maxRetries = -1;
            state.widgets = null;
            state.context = null;
            state.widgetIds = null;
            states.put(getClass(), state);
        }
        if (state.retries < 0) {
            state.retries = R.layout.canvas_app_widget;
        }
        if (state.maxRetries < 0) {
            state.maxRetries = R.id.appwidget_imageView0;
        }
        return state;
    }

    /**
     * At most one DispatchTask is queued unless increment is true. running is never cleared here.
     */
    public final synchronized void scheduleUpdate(boolean increment) {
        WidgetState widgetState = getState();
        if (widgetState.running && !increment) {
            return;
        }
        widgetState.running = true;

        DispatchTask task = new DispatchTask(this, widgetState, 4, false);

        widgetState.handler.postDelayed(task, 60000);
    }

    /**
     * Writes only on change. A negative number is never stored. When the key is absent,
     * MessagesShow is compared against settings.ongoing, so a value equal to that default is not
     * written.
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

        String.format("updateAppWidget(): appWidgetId: %d", appWidgetId);

        // Check if any display is ON
        boolean isScreenOn = false;
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : dm.getDisplays()) {
            int displayState = display.getState();
            // A dozing (always-on) display counts as on.
            if (displayState == Display.STATE_ON || displayState == Display.STATE_DOZE) {
                isScreenOn = true;
                break;
            }
        }

        if (!isScreenOn) {
            // Nothing is drawn while every display is off
            String.format("updateAppWidget(): screen OFF. Skipping update %d.", appWidgetId);
            return;
        }
        String.format("updateAppWidget(): screen ON. Run update %d.", appWidgetId);

        WidgetState state = getState();
        // state.retries is used as the layout id.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), state.retries);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        WidgetSize size = new WidgetSize(options);

        if (size.minWidth <= 0 || size.maxHeight <= 0) {
            String.format("updateAppWidget(): minWidth: %d; maxHeight: %d", appWidgetId, size.minWidth, size.maxHeight);
            return;
        }

        WidgetState widgetState = getState();
        if (widgetState.widgets == null) {
            widgetState.widgets = new SparseArray<>();
        }
        TimedValue timer = widgetState.widgets.get(appWidgetId);

        if (timer == null) {
            timer = new TimedValue();
            timer.index = -1;
            timer.time = 0;
            widgetState.widgets.put(appWidgetId, timer);
        }

        // Requests the offset at most once per 3000 ms per widget. time starts at 0, so the first
        // render always requests. The timestamp is set before the request, so calls inside the
        // window issue no duplicates.
        boolean aboutToReload = (System.currentTimeMillis() - timer.time) > 3000;

        if (aboutToReload) {
            timer.time = System.currentTimeMillis();
            // Turns -2 back into -1, so nothing is drawn until a response arrives.
            if (timer.index < 0) {
                timer.index = -1;
            }
            Intent queuedIntent = new Intent(context, getClass());
            queuedIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            queuedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    new int[]{appWidgetId});

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 a PendingIntent must state its mutability. On those versions only
            // FLAG_MUTABLE is passed. Request code appWidgetId gives each widget its own
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    queuedIntent, pendingFlags);

            // JSONObject.put throws only for a null key or a non-finite number, so these puts do
            // not throw.
            JSONObject jo3 = new JSONObject();
            try {
                jo3.put("_id", 0);
                jo3.put("key", "kafizmyOffset");
                jo3.put("value", "");
            } catch (JSONException ignore) {
            }

            jo3.toString();
            String query = jo3.toString();

            OffsetCallback offsetResponse = new OffsetCallback(this, context, timer, pendingIntent);

            ExecutorService executor = (ExecutorService) requestExecutor.executor;
            BooksInterface task = new BooksInterface(requestExecutor, query, offsetResponse);
            // Runs on requestExecutor, off this thread. The result reaches OffsetCallback together
            // with timer and pendingIntent.
            executor.submit(task);
        }

        int index = timer.index;

        // -1 means waiting, so nothing is drawn and no update is scheduled in this call. -2 draws
        // with "?".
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
            // which adds 7,200,000 ms, so now5 counts local days.
            long offset = now.getTimezoneOffset();

            long now2 = (now.getTime() - offset * 60000) / 1000;
            long now3 = (long)Math.floor(now2 / 60.0);
            long now4 = (long)Math.floor(now3 / 60.0);
            long now5 = (long)Math.floor(now4 / 24.0);

            long daysize = 20;
            // Gives 1..20 when index >= 0. For example, index 3 with days % 20 = 18 gives 21 % 20
            // + 1 = 2.
            long number = index + (now5 % daysize);
            number = (number % daysize) + 1;

            String value = index < 0 ? "?" : ("" + number);
            // A 5 px margin on every side. border is a tenth of the shorter side, so a 200×100
            // widget gives border 10.
            int size1 = 5;
            int minSide = Math.min(size.minWidth, size.maxHeight);
            int border = minSide / 10;
            float scalex = 1;
            float scaley = 1;
            // Portrait widgets shrink both scales by width/height. For 100×200 that is 0.5, which
            // makes widthScale 0.35. The originals are saved just below.
            if (size.minWidth < size.maxHeight) {
                scalex = (float)size.minWidth / (float)size.maxHeight;
                scaley = (float)size.minWidth / (float)size.maxHeight;
            }
            float innerScaleX = widthScale;
            float innerScaleY = heightScale;
            widthScale *= scalex;
            heightScale *= scaley;
            boolean processed = index >= 0;

            // Filled background: header band on top, a column between the side rails
            Path outlines = new Path();
            outlines.reset();
            outlines.setFillType(Path.FillType.EVEN_ODD);
            float cornerX = border * widthScale;
            float right = size.minWidth - size1;
            float headerMidY = size1 + border;
            int doubleBorder = border * 2;
            float headerBottom = size1 + doubleBorder;
            float columnX = widthScale * doubleBorder;
            float bodyBottom = size.maxHeight - size1 - border;
            float bottom = size.maxHeight - size1;
            float bottomCorner = heightScale * border + columnX;
            float columnLeft = columnX + size1;
            outlines.moveTo(size1 + cornerX, size1);
            outlines.lineTo(right - cornerX, size1);
            outlines.quadTo(right, size1, right, headerMidY);
            outlines.quadTo(right, headerBottom, right - cornerX, headerBottom);
            outlines.lineTo(right - columnX, headerBottom);
            outlines.lineTo(right - columnX, bodyBottom);
            outlines.quadTo(right - columnX, bottom, right - bottomCorner, bottom);
            outlines.lineTo(bottomCorner + size1, bottom);
            outlines.quadTo(columnLeft, bottom, columnLeft, bodyBottom);
            outlines.lineTo(columnLeft, headerBottom);
            outlines.lineTo(size1 + cornerX, headerBottom);
            outlines.quadTo(size1, headerBottom, size1, headerMidY);
            outlines.quadTo(size1, size1, size1 + cornerX, size1);
            outlines.close();

            Paint stroke1 = new Paint();
            stroke1.setStrokeWidth(2);
            stroke1.setAntiAlias(true);

            Date now10 = new Date();
            // Unlike BooksAppWidget, this uses the hour only and ignores the app night mode.
            boolean isDay = now10.getHours() >= 6 && now10.getHours() < 18;

            // All three colours are opaque and none is pure black, so the black-to-transparent
            // pass leaves the background alone.
            final int darkColor = 0xFF182A32;
            final int lightColor = 0xFF00364D;
            final int darkColor1 = 0xFF862D31;
            // darkColor1 is used when index is -2. Otherwise the colour follows the hour.
            stroke1.setColor(!processed ? darkColor1 : isDay ? lightColor : darkColor);
            stroke1.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(outlines, stroke1);

            final Paint stroke2c = new WidgetPaint();
            stroke2c.setStyle(Paint.Style.STROKE);
            stroke2c.setAntiAlias(true);
            stroke2c.setStrokeWidth(1.5f);
            stroke2c.setColor(Color.WHITE);

            final Paint stroke2 = new WidgetPaint();
            stroke2.setStyle(Paint.Style.STROKE);
            stroke2.setAntiAlias(true);
            stroke2.setStrokeWidth(3);
            stroke2.setStrokeCap(Paint.Cap.ROUND);
            stroke2.setColor(Color.WHITE);

            // Scroll-like frame lines drawn over the background
            Path outlines1 = new Path();
            outlines1.reset();
            float innerWidth = innerRatio * border;
            float ellipseWidth = border - innerWidth + border;
            float ellipseHalf = ellipseWidth / 2.0f * widthScale;
            float ellipseStart = size1 + ellipseHalf;
            outlines1.moveTo(ellipseStart, headerBottom);
            float doubleBorderX = doubleBorder * widthScale;
            float innerLeft = size1 + doubleBorderX;
            outlines1.lineTo(innerLeft, headerBottom);
            float lineY = lineRatio * border + headerMidY;
            outlines1.moveTo(innerLeft, lineY);
            float lineEnd = (doubleBorder - innerWidth) * widthScale;
            outlines1.lineTo(size1 + lineEnd, lineY);
            float ellipseX = ellipseWidth * widthScale;
            float ellipseY = size1 + border + border;
            float ellipseBottom = border * 2.0f + size1;
            outlines1.quadTo(size1 + ellipseX, ellipseY, ellipseStart, ellipseBottom);
            outlines1.quadTo(size1, ellipseY, size1, headerMidY);
            float cornerInner = widthScale * border;
            float topLeft = size1 + cornerInner;
            outlines1.quadTo(size1, size1, topLeft, size1);
            outlines1.quadTo(innerLeft, size1, innerLeft, headerMidY);
            int innerBottom = size.maxHeight - size1;
            float columnBottom = innerBottom - border;
            outlines1.lineTo(innerLeft, columnBottom);
            float baseY = innerBottom;
            float cornerY = border * heightScale;
            outlines1.quadTo(innerLeft, baseY, cornerY + innerLeft, baseY);
            float doubleBorderY = doubleBorder * heightScale;
            float stemX = innerLeft + doubleBorderY;
            outlines1.quadTo(stemX, baseY, stemX, columnBottom);
            float footY = innerBottom - doubleBorder;
            float gap = gapRatio * border;
            float footWidth = (border + gap + border) / 2.0f * heightScale;
            float footStart = innerLeft + footWidth;
            outlines1.quadTo(stemX, footY, footStart, footY);
            float gapY = heightScale * gap;
            float gapX = innerLeft + gapY;
            float gapTop = columnBottom - gap;
            outlines1.quadTo(gapX, footY, gapX, gapTop);
            outlines1.lineTo(stemX, gapTop);
            outlines1.moveTo(footStart, footY);
            float innerRight = size.minWidth - size1;
            float footEnd = innerRight - (doubleBorderX + footWidth);
            outlines1.lineTo(footEnd, footY);
            float stemRight = innerRight - (doubleBorderX + doubleBorderY);
            outlines1.moveTo(stemRight, gapTop);
            float gapRight = innerRight - (doubleBorderX + gapY);
            outlines1.lineTo(gapRight, gapTop);
            outlines1.quadTo(gapRight, footY, footEnd, footY);
            outlines1.quadTo(stemRight, footY, stemRight, columnBottom);
            float baseCorner = cornerY + doubleBorderX;
            float baseRight = innerRight - baseCorner;
            outlines1.quadTo(stemRight, baseY, baseRight, baseY);
            float innerRightX = innerRight - doubleBorderX;
            outlines1.quadTo(innerRightX, baseY, innerRightX, columnBottom);
            outlines1.lineTo(innerRightX, headerMidY);
            outlines1.moveTo(innerRightX, lineY);
            outlines1.lineTo(innerRight - lineEnd, lineY);
            float ellipseEnd = innerRight - ellipseHalf;
            outlines1.quadTo(innerRight - ellipseX, ellipseY, ellipseEnd, ellipseBottom);
            outlines1.quadTo(innerRight, ellipseY, innerRight, headerMidY);
            float topRight = innerRight - cornerInner;
            outlines1.quadTo(innerRight, size1, topRight, size1);
            outlines1.quadTo(innerRightX, size1, innerRightX, headerMidY);
            outlines1.moveTo(ellipseEnd, headerBottom);
            outlines1.lineTo(innerRightX, headerBottom);
            outlines1.moveTo(topLeft, size1);
            outlines1.lineTo(topRight, size1);
            outlines1.moveTo(size1 + baseCorner, baseY);
            outlines1.lineTo(baseRight, baseY);
            outlines1.close();

            // Same path stroked twice, first 3 px with round caps, then 1.5 px on top.
            canvas.drawPath(outlines1, stroke2);
            canvas.drawPath(outlines1, stroke2c);

            // 1.4 × border, so border 10 gives 14 px.
            float textSize = border * 0.7f * 2.0f;
            paint.setTextSize(textSize);
            String headerText2 = "КАФИЗМА";
            float textWidth = paint.measureText(headerText2);
            float centerX = size.minWidth / 2;
            canvas.drawText(headerText2, centerX - textWidth / 2.0f, headerMidY + 0.1f * textSize, paint);

            String datePart1 = padNumber(now.getDate(), 2) + "." + padNumber(now.getMonth() + 1, 2) + "." + padNumber(now.getYear() + 1900, 4);
            String datePart2 = padNumber(now.getDate(), 2) + "." + padNumber(now.getMonth() + 1, 2);
            String timePart1 = padNumber(now.getHours(), 2) + ":" + padNumber(now.getMinutes(), 2);
            String[] times = new String[4];
            times[0] = datePart1 + " " + timePart1;
            times[1] = datePart2 + " " + timePart1;
            times[2] = datePart1;
            times[3] = datePart2;

            // Use the longest date text that fits between the side rails
            float maxTextWidth = size.minWidth - 10 - widthScale * 4.0f * border - heightScale * 4.0f * border;
            int count = 4;
            String result = "";
            // Tries the longest text first. If none fits, the loop ends on times[3], which is
            // drawn anyway. textWidth is left holding the width of the chosen text, and the
            // drawText below relies on that.
            for (int i = 0; i < count; i++) {
                result = times[i];
                textWidth = paint.measureText(result);
                if (textWidth < maxTextWidth) {
                    break;
                }
            }

            canvas.drawText(result, centerX - textWidth / 2.0f, border - size1 + size.maxHeight - textSize, paint);
            // 0.7 × (minSide − 10), and a further × 0.7 when the widget can grow wider. minSide
            // 100 gives 63 or 44.1.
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
            Bitmap bitmap = bm;

            // Instruct the widget manager to update the widget
            remoteViews.setImageViewBitmap(state.maxRetries, bitmap);
            int buttonId = state.maxRetries;

            String action = "automaticWidgetSyncButtonClick";
            Class<?> cls = getClass();
            Intent intent = new Intent(context, cls);
            intent.setAction(action);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            // Request code 0 with an identical intent, shared by all widgets of this class.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            state = getState();

            state = getState();
            state.startId = 7;
            scheduleUpdate(false);
            // Restores the scales changed above so the next render starts from the unscaled
            // values.
            this.widthScale = innerScaleX;
            this.heightScale = innerScaleY;
        }
        else {
            String.format("Widget is reloading: %d ...", appWidgetId);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetState state = getState();
        // Keeps the last ids and context in shared state.
        state.widgetIds = appWidgetIds;
        state.context = context;

        Handler handler = new Handler();

        float scaleX = widthScale;
        float scaleY = heightScale;
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // A failure on one widget does not stop the others. The scale fields are then put back
            // as they were before that call.
            try {
                renderWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception error) {
                error.toString();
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
        // The same push-then-pollFirst pattern as BooksAppWidget renders just this request. Unlike
        // there, nothing is skipped or cleared, so the 3 s request window still applies.
        state.queue.push(request);

        state = getState();
        AppWidgetHolder widget = state.queue.pollFirst();
        if (widget != null) {
            renderWidget(widget.context, widget.manager, widget.widgetId);
        }
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        WidgetState currentState = getState();
        String action = "automaticWidgetSyncButtonClick";
        if (action.equals(intent.getAction())) {
            final Intent launchIntent = new Intent(context, MainWebviewActivity.class);
            // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
