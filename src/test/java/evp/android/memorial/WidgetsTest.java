package evp.android.memorial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import engine.BooksEngine;
import evp.android.books.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.RecordingCanvas.class)
public class WidgetsTest {

    /**
     * Keeps what the widgets draw: the texts and the colours of the filled paths.
     */
    @Implements(Canvas.class)
    public static class RecordingCanvas extends ShadowLegacyCanvas {
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
            super.drawText(text, x, y, paint);
        }

        @Implementation
        @Override
        protected void drawPath(Path path, Paint paint) {
            if (paint.getStyle() != Paint.Style.STROKE) {
                drawn.add(String.format("#%08X", paint.getColor()));
            }
            super.drawPath(path, paint);
        }
    }

    @After
    public void stopEngine() {
        BooksEngine.stop();
    }

    static int place(Class<?> provider, int id, int widthDp, int heightDp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider), options);
        return id;
    }

    static void update(Class<?> provider, int... ids) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @Test
    public void canvasDrawsKathisma() throws Exception {
        BooksEngine.start("port://7171");
        AppHost.http("http://localhost:7171/settings", "{\"_id\":0,\"key\":\"kafizmyOffset\",\"value\":\"3\"}");
        int id = place(CanvasAppWidget.class, 7, 200, 120);
        update(CanvasAppWidget.class, id);
        AppHost.idleUntil(() -> shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id) != null
             && ((ImageView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.appwidget_imageView0)).getDrawable() != null);
        ImageView view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.appwidget_imageView0);
        Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
        System.out.println("DRAWN: " + RecordingCanvas.drawn);
    }
}
