/*
 * Renders each home-screen widget by loading a read-only HTML page into an off-screen WebView,
 * drawing that view into a bitmap and pushing the bitmap through RemoteViews. Per-class state
 * lives in a static map and is shared by every instance of the provider: WebView holders by widget
 * id, a handler, a request queue and scheduling flags. Both onUpdate and onAppWidgetOptionsChanged
 * lead into renderWidget. A widget takes more than one call to show: one call loads the page, and
 * a later one draws it, but only after the holder's stage has been moved off 1, 2 and 4.
 * scheduleUpdate posts a delayed SwitchRunnable, and a tap on the widget opens FullscreenActivity
 * through onReceive.
 */
package evp.android.memorial;

import app.callbacks.TaskRunnable;
import app.callbacks.UrlOverrideClient;

import app.webbridge.SwitchRunnable;
import app.webbridge.WidgetConfig;
import app.webbridge.WidgetScheduleState;
import app.webbridge.WidgetSize;
import app.webbridge.WidgetUpdateBridge;
import app.webbridge.WidgetUpdateInfo;
import app.webbridge.WebViewHolder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;

import evp.android.books.FullscreenActivity;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of App Widget functionality.
 */
public class BooksAppWidget extends AppWidgetProvider {

    /**
     * Keyed by the concrete class, so BooksAppWidget and KafizmaAppWidget each keep separate
     * state. Because the map is static, the state survives between provider instances.
     */
    public static final ConcurrentHashMap<Class<?>, WidgetScheduleState> states = new ConcurrentHashMap<>();

    /**
     * Hook for subclasses. getState reads it only while the cached imageViewId is still negative,
     * so a changed value takes effect only for a class that has no state yet.
     */
    public int getImageViewId() {
        return R.id.appwidget_imageView;
    }

    /**
     * Picks the day or night build of the read-only page. renderWidget passes isDay only after
     * applying the app's forced night mode.
     */
    public String getPageHtml(boolean isDay) {
        if (isDay) {
            return FullscreenActivity.buildDayHtml("/?readonly=true");
        } else {
            return FullscreenActivity.buildNightHtml("/?readonly=true");
        }
    }

    public int getLayoutId() {
        return R.layout.books_app_widget;
    }

    /**
     * Creates this class's state on first use. layoutId and imageViewId start at -1 and are then
     * filled from getLayoutId() and getImageViewId(), so subclass overrides take effect. The
     * Handler is bound to the looper of the thread that makes the first call.
     */
    public final WidgetScheduleState getState() {
        WidgetScheduleState state = states.get(getClass());
        if (state == null) {
            state = new WidgetScheduleState();
            state.widgets = null;
            state.countdown = 0;
            state.queue = new ArrayDeque<>();
            state.handler = new Handler();
            state.pending = false;
            state.layoutId = -1;
            state.imageViewId = -1;
            states.put(getClass(), state);
        }
        if (state.layoutId < 0) {
            state.layoutId = getLayoutId();
        }
        if (state.imageViewId < 0) {
            state.imageViewId = getImageViewId();
        }
        return state;
    }

    /**
     * Posts one SwitchRunnable to run 60 seconds later. With repeat false, the call is ignored
     * while pending is set, and pending is not cleared here, so repeated draws do not pile up
     * runnables. With repeat true, another runnable is always posted.
     */
    public final synchronized void scheduleUpdate(boolean repeat) {
        WidgetScheduleState widgetState = getState();
        if (widgetState.pending && !repeat) {
            return;
        }
        widgetState.pending = true;

        SwitchRunnable switchRunnable = new SwitchRunnable(this, 0, widgetState);

        widgetState.handler.postDelayed(switchRunnable, 60000);
    }

    /**
     * Draws one widget from an off-screen WebView. holder.stage is 1 when new, 2 while its page is
     * loading and 4 once drawn. Stage 1 or 4 loads the page and returns, and this method never
     * moves the stage off 2 itself. So after each draw, the next call reloads instead of drawing.
     */
    public final void renderWidget(Context context, AppWidgetManager appWidgetManager,
                                      int appWidgetId) {
        WidgetScheduleState state = getState();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), state.layoutId);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        WidgetSize size = new WidgetSize(options);

        // Bitmap.createBitmap throws for a zero or negative side, so a widget with no reported
        // size is skipped before any bitmap is made.
        if (size.minWidth <= 0 || size.maxHeight <= 0) {
            return;
        }

        Bitmap bm = Bitmap.createBitmap(size.minWidth, size.maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (state.widgets == null) {
            state.widgets = new SparseArray<>();
        }
        WebViewHolder holder = state.widgets.get(appWidgetId);

        WebView webView = (holder == null) ? null : holder.webView;

        // A holder is created once per widget id and reused by later calls, so the loaded page
        // persists between updates until onAppWidgetOptionsChanged removes it.
        if (webView == null) {
            webView = new WebView(context);

            holder = new WebViewHolder();
            holder.webView = webView;
            holder.stage = 1;

            state.widgets.put(appWidgetId, holder);

            webView.setBackgroundColor(Color.BLACK);
            webView.setWebViewClient(
                    new UrlOverrideClient(2)
            );
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);

            WidgetUpdateBridge bridge = new WidgetUpdateBridge();
            bridge.info = new WidgetUpdateInfo(this, context, appWidgetId, holder);
            holder.bridge = bridge;
            // The bridge carries this provider, the context, the widget id and the holder, so page
            // script calling UIHandler is tied to this one widget.
            webView.addJavascriptInterface(bridge, "UIHandler");
        }
        if (holder.stage == 1 || holder.stage == 4) {
            holder.stage = 2;
            Date now = new Date();
            // Hours 6 to 17 count as day. A forced app night mode overrides the clock in either
            // direction, and any other mode keeps the clock's answer. For example, at 18:30 with
            // MODE_NIGHT_NO, isDay ends up true.
            boolean isDay = now.getHours() >= 6 && now.getHours() < 18;
            int theme = AppCompatDelegate.getDefaultNightMode();
            if (theme == AppCompatDelegate.MODE_NIGHT_YES) {
                isDay = false;
            } else if (theme == AppCompatDelegate.MODE_NIGHT_NO) {
                isDay = true;
            }
            String pageHtml = getPageHtml(isDay);
            // Relative paths inside the page resolve against the app's data/ asset folder.
            final String baseURL = "file:///android_asset/data/";
            webView.loadDataWithBaseURL(baseURL, pageHtml, "text/html", "UTF-8", null);

            // The TaskRunnable for this holder runs 30 seconds after the load, on a Handler bound
            // to the calling thread's looper.
            TaskRunnable delayDataRunnable = new TaskRunnable(7, holder);
            new Handler().postDelayed(delayDataRunnable, 30000);

            state.countdown = 7;
            scheduleUpdate(false);
        }

        int width = size.minWidth;
        int height = size.maxHeight;
        // A WebView that is not attached to a window has no size until it is laid out by hand, so
        // without this call it would draw nothing into the bitmap.
        webView.layout(0, 0, width, height);

        // The page is still loading; it is drawn on a later update
        if (holder.stage == 2) {
            return;
        }

        webView.draw(canvas);

        // Instruct the widget manager to update the widget
        remoteViews.setImageViewBitmap(state.imageViewId, bm);
        int buttonId = state.imageViewId;

        String action = "automaticWidgetSyncButtonClick";
        Class<?> cls = getClass();
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and the fixed action mean every widget of this class shares one immutable
        // PendingIntent, which onReceive handles.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        remoteViews.setOnClickPendingIntent(buttonId, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        state = getState();
        state.countdown = 7;
        scheduleUpdate(false);
        holder.stage = 4;
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id is handled on its own. An id whose page is still loading returns without
            // touching its widget.
            renderWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context,
                                                  AppWidgetManager appWidgetManager, int appWidgetId,
                                                  Bundle newOptions) {
        WidgetScheduleState state = getState();
        WebViewHolder holder = state.widgets != null ? state.widgets.get(appWidgetId) : null;
        // A resize while the page is loading is ignored, and the existing holder and its page stay
        // in place.
        if (holder != null && holder.stage == 2) {
            return;
        }

        WidgetConfig request = new WidgetConfig();
        request.context = context;
        request.manager = appWidgetManager;
        request.widgetId = appWidgetId;
        state.queue.push(request);

        state = getState();
        // push adds at the head and pollFirst takes from the head, so the request just pushed is
        // the one taken. Any entries queued earlier stay behind it.
        WidgetConfig config = state.queue.pollFirst();
        if (config != null) {
            SparseArray<WebViewHolder> widgets = state.widgets;
            int widgetId = config.widgetId;
            if (widgets != null) {
                // The dropped WebView is destroyed, so no off-screen page stays alive.
                if (widgets.get(widgetId) != null) {
                    widgets.get(widgetId).webView.destroy();
                }
                widgets.remove(widgetId);
            }
            // With the holder removed, renderWidget builds a fresh WebView and starts loading the
            // page. It does not draw on this call.
            renderWidget(config.context, config.manager, widgetId);
        }
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged. Only the tap action is handled below.
        super.onReceive(context, intent);
        WidgetScheduleState state = getState();
        String action = "automaticWidgetSyncButtonClick";
        if (action.equals(intent.getAction())) {
            final Intent activitySelector = new Intent(context, FullscreenActivity.class);
            // NEW_TASK is required because a receiver's context is not an Activity.
            activitySelector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activitySelector);
        }
    }
}
