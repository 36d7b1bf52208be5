/*
 * Tests the three home-screen widget providers the way a launcher drives them. place binds a
 * widget id with a fixed size in dp to one provider, and update sends that provider an
 * APPWIDGET_UPDATE for the id and then drains the main looper. Results are read from the views
 * that AppWidgetManager holds, the providers' static state maps, the "Kafizma" preferences and
 * what RecordingCanvas recorded. A test that stores an offset starts the engine stub on port 7171;
 * @Before clears the recording and both state maps, and @After stops the activities and the
 * engine.
 */
package evp.android.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;
import android.widget.ImageView;

import app.webbridge.TimedValue;
import app.webbridge.WebViewHolder;

import engine.BooksEngine;

import evp.android.books.AppHost;
import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tasks.BooksInterface;

/**
 * The three home-screen widgets, updated as the launcher updates them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.RecordingCanvas.class)
public class WidgetsTest {

    /**
     * Keeps what the widgets draw: the texts and the colours of the filled paths.
     */
    @Implements(Canvas.class)
    public static class RecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static because Robolectric makes one shadow per Canvas: a single list collects what
         * every canvas in a test draws, in order.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Records the text first, then lets the legacy shadow do its own handling.
            drawn.add(text);
            super.drawText(text, x, y, paint);
        }

        @Implementation
        @Override
        protected void drawPath(Path path, Paint paint) {
            // Only filled paths are kept, as an #AARRGGBB string; for example, opaque pure red,
            // 0xFFFF0000, becomes "#FFFF0000". Outlines are skipped.
            if (paint.getStyle() != Paint.Style.STROKE) {
                drawn.add(String.format("#%08X", paint.getColor()));
            }
            super.drawPath(path, paint);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void clearState() {
        RecordingCanvas.drawn.clear();
        // Both maps are static and keyed by provider class, so without clearing, an earlier test's
        // widgets would remain.
        BooksAppWidget.states.clear();
        CanvasAppWidget.states.clear();
    }

    @After
    public void finish() {
        AppHost.finish();
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter takes its action; a
     * device hands it to the named one. So that each provider gets only its own updates, the test
     * keeps the named provider's receiver alone.
     */
    void keepOnly(Class<?> provider) {
        boolean kept = false;
        // Iterates over a copy, since unregistering changes the live list.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver.getClass() != provider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            } else {
                kept = true;
            }
        }
        // A receiver of the named class may already be gone from an earlier call: placing a
        // BooksAppWidget and then a KafizmaAppWidget unregisters the Kafizma receiver first, so
        // the second call registers a new one for the update action.
        if (!kept) {
            app.registerReceiver(provider == KafizmaAppWidget.class ? new KafizmaAppWidget() : new BooksAppWidget(),
                    new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        }
    }

    int place(Class<?> provider, int id, int widthDp, int heightDp) {
        keepOnly(provider);
        Bundle options = new Bundle();
        // Equal min and max give the provider one fixed size; zero for both is used below to test
        // a widget with no size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        // Without this the shadow manager refuses bindAppWidgetIdIfAllowed.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider), options);
        return id;
    }

    void update(Class<?> provider, int id) {
        // Names the provider class and carries the ids extra, as a launcher's update does; the
        // idle step then runs what the provider queued.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    ImageView image(int id, int imageId) {
        // getViewFor gives the view built from the last RemoteViews pushed for the id, or null
        // when nothing was pushed.
        return shadowOf(manager).getViewFor(id).findViewById(imageId);
    }

    void storeOffset(String offset) {
        // start returns early when a server already runs, so a second call only overwrites the
        // setting.
        BooksEngine.start("port://7171");
        AppHost.http(BooksInterface.SETTINGS_URL, "{\"_id\":0,\"key\":\"kafizmyOffset\",\"value\":\"" + offset + "\"}");
    }

    String lastDrawn() {
        // Assumes at least one draw was recorded; on an empty list get would throw.
        return RecordingCanvas.drawn.get(RecordingCanvas.drawn.size() - 1);
    }

    @Test
    public void canvasDrawsTheKathismaOfTheEngineOffset() throws Exception {
        storeOffset("3");
        int id = place(CanvasAppWidget.class, 7, 200, 120);
        update(CanvasAppWidget.class, id);
        // The offset comes from the engine on another thread, so the test waits for the first
        // draw.
        AppHost.idleUntil(() -> !RecordingCanvas.drawn.isEmpty());
        assertTrue(RecordingCanvas.drawn.contains("КАФИЗМА"));
        // The kathisma number is the last text drawn, after the "КАФИЗМА" label.
        assertEquals("" + AppHost.kathisma(3), lastDrawn());
        assertNotNull(image(id, R.id.appwidget_imageView0).getDrawable());
        assertEquals(3, app.getSharedPreferences("Kafizma", Context.MODE_PRIVATE).getInt("KafizmaNumber", -1));

        storeOffset("11");
        // A fresh widget id after the new offset has to redraw with kathisma(11); for example,
        // epochDay % 20 == 18 gives (11 + 18) % 20 + 1 = 10.
        update(CanvasAppWidget.class, place(CanvasAppWidget.class, 17, 200, 120));
        AppHost.idleUntil(() -> lastDrawn().equals("" + AppHost.kathisma(11)));
    }

    @Test
    public void canvasDrawsQuestionMarkInRedWhenTheEngineIsStopped() throws Exception {
        // No offset is stored here, and the previous test's @After stopped the engine, so the
        // widget gets no answer.
        int id = place(CanvasAppWidget.class, 8, 200, 120);
        update(CanvasAppWidget.class, id);
        AppHost.idleUntil(() -> !RecordingCanvas.drawn.isEmpty());
        // The first recorded draw is a filled path in this colour, and the last is the "?" text.
        assertEquals("#FF862D31", RecordingCanvas.drawn.get(0));
        assertEquals("?", lastDrawn());
        assertFalse(app.getSharedPreferences("Kafizma", Context.MODE_PRIVATE).contains("KafizmaNumber"));
    }

    @Test
    public void canvasRedrawsOnItsCountdownAndRestoresPortraitScales() throws Exception {
        // 100 × 200 dp is taller than wide, a portrait size.
        int id = place(CanvasAppWidget.class, 9, 100, 200);
        CanvasAppWidget widget = new CanvasAppWidget();
        // Offset 3 is known and a request is still in flight.
        TimedValue known = new TimedValue();
        known.index = 3;
        known.time = Long.MAX_VALUE / 2;
        // The state's map is keyed by widget id, so onUpdate finds the hand-made value for this
        // id.
        widget.getState().widgets = new SparseArray<>();
        widget.getState().widgets.put(id, known);
        // onUpdate is called directly rather than through a broadcast.
        widget.onUpdate(app, manager, new int[] {id});
        assertNotNull(shadowOf(manager).getViewFor(id));
        assertEquals(0.7f, widget.widthScale, 0f);
        assertEquals(0.7f, widget.heightScale, 0f);

        // Cleared so that only draws made after the countdown count.
        RecordingCanvas.drawn.clear();
        // Two minutes of looper time let the countdown's scheduled redraw run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(RecordingCanvas.drawn.contains("" + AppHost.kathisma(3)));
    }

    @Test
    public void nothingIsPushedWithoutSizeOrWithTheScreenOff() {
        int unsized = place(CanvasAppWidget.class, 10, 0, 0);
        update(CanvasAppWidget.class, unsized);
        int books = place(BooksAppWidget.class, 11, 0, 0);
        update(BooksAppWidget.class, books);
        // Neither zero-sized widget had any RemoteViews pushed.
        assertNull(shadowOf(manager).getViewFor(books));
        assertNull(shadowOf(manager).getViewFor(unsized));

        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        // With the display off, the canvas provider sets up no widget map and draws nothing.
        shadowOf(display).setState(Display.STATE_OFF);
        int dark = place(CanvasAppWidget.class, 12, 200, 120);
        update(CanvasAppWidget.class, dark);
        assertNull(CanvasAppWidget.states.get(CanvasAppWidget.class).widgets);
        assertTrue(RecordingCanvas.drawn.isEmpty());
    }

    @Test
    public void booksAndKafizmaDrawTheirPageOnceItIsReady() throws Exception {
        // Each pair holds a widget id and the image view that its provider's layout fills.
        int[][] widgets = {{13, R.id.appwidget_imageView}, {14, R.id.appwidget_imageView1}};
        Class<?>[] providers = {BooksAppWidget.class, KafizmaAppWidget.class};
        String[] pages = {"/?readonly=true", "/?app=kafizma&"};
        for (int i = 0; i < 2; i++) {
            int id = place(providers[i], widgets[i][0], 200, 120);
            update(providers[i], id);
            // Both providers' holders are read through BooksAppWidget.states, keyed by provider
            // class.
            WebViewHolder holder = BooksAppWidget.states.get(providers[i]).widgets.get(id);
            // After the first update the page has been loaded into the holder's WebView as data,
            // at stage 2, and nothing has been pushed yet.
            assertEquals(2, holder.stage);
            assertTrue(shadowOf(holder.webView).getLastLoadDataWithBaseURL().data.contains("http://localhost:7171" + pages[i]));
            assertNull(shadowOf(manager).getViewFor(id));

            // The page's onUIReady (or TaskRunnable 7 after 30 s) moves it on and re-sends the update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
            // Stage 4 is reached and the image now has a drawable, after the update was sent
            // again.
            assertEquals(4, holder.stage);
            assertNotNull(image(id, widgets[i][1]).getDrawable());
        }
    }

    @Test
    public void optionsChangeRebuildsTheWebViewUnlessThePageIsLoading() {
        int id = place(BooksAppWidget.class, 15, 200, 120);
        update(BooksAppWidget.class, id);
        BooksAppWidget widget = new BooksAppWidget();
        WebViewHolder loading = BooksAppWidget.states.get(BooksAppWidget.class).widgets.get(id);
        // The first update left the holder loading its page, so an options change keeps the same
        // holder.
        widget.onAppWidgetOptionsChanged(app, manager, id, new Bundle());
        assertSame(loading, BooksAppWidget.states.get(BooksAppWidget.class).widgets.get(id));

        // Once the holder reaches stage 4, an options change replaces it with a new one.
        loading.stage = 4;
        widget.onAppWidgetOptionsChanged(app, manager, id, new Bundle());
        assertNotSame(loading, BooksAppWidget.states.get(BooksAppWidget.class).widgets.get(id));
    }

    @Test
    public void tapOpensTheApp() {
        Class<?>[] providers = {BooksAppWidget.class, KafizmaAppWidget.class, CanvasAppWidget.class};
        Class<?>[] opened = {FullscreenActivity.class, FullscreenActivity.class, MainWebviewActivity.class};
        for (int i = 0; i < 3; i++) {
            // Sends the tap action to each provider in turn; getNextStartedActivity takes the
            // oldest started intent off the queue, so each loop reads its own.
            app.sendBroadcast(new Intent("automaticWidgetSyncButtonClick").setClass(app, providers[i]));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(opened[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void activitiesRefreshTheWidgetsTenSecondsAfterTheyAreDestroyed() {
        AppHost.grantPermissions();
        // The activities bind to the service, so it is hosted before they start.
        AppHost.hostService();
        for (Class<? extends Activity> activity : List.of(MainWebviewActivity.class, FullscreenActivity.class)) {
            AppHost.start(activity).destroy();
            // Drops broadcasts from the launch, so only those sent after the destroy count.
            shadowOf(app).clearBroadcastIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            List<String> updated = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // Action plus short class name; the list must hold all three updates, in this
                // order and each once.
                updated.add(intent.getAction() + " " + intent.getComponent().getShortClassName());
            }
            assertEquals(List.of("android.appwidget.action.APPWIDGET_UPDATE evp.android.memorial.BooksAppWidget",
                    "android.appwidget.action.APPWIDGET_UPDATE evp.android.memorial.KafizmaAppWidget",
                    "android.appwidget.action.APPWIDGET_UPDATE evp.android.memorial.CanvasAppWidget"), updated);
        }
    }
}
