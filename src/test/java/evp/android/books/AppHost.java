package evp.android.books;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import engine.BooksEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part around the app under Robolectric: grants the permissions a user grants,
 * creates BooksService for the activities' start and bind calls, and runs the main looper while
 * the engine answers on other threads.
 */
public final class AppHost {

    public static ServiceController<BooksService> service;
    static final List<ActivityController<?>> started = new ArrayList<>();

    public static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /**
     * Creates and starts BooksService and hands its binder to each bindService call, as the system
     * does: the start command reaches the service before the activity's connection does.
     */
    public static ServiceController<BooksService> hostService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BooksService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BooksService.class),
                service.get().onBind(null));
        return service;
    }

    /**
     * Starts the activity with its permissions granted.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        grantPermissions();
        hostService();
        return start(activity);
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Ends what a test started: its activities (AppCompat keeps live ones, and their night mode,
     * from one test to the next) and the engine.
     */
    public static void finish() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        BooksEngine.stop();
    }

    /**
     * Runs the main looper until the condition holds, for about 15 s at most.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 750) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The kathisma that the engine's offset gives for today: local days since the epoch, shifted by
     * the offset, in a cycle of 20.
     */
    public static long kathisma(int offset) {
        return (offset + LocalDate.now().toEpochDay() % 20) % 20 + 1;
    }

    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toast), "text")));
        }
        return texts;
    }

    /**
     * GETs or POSTs (when body is not null) the URL; "status body", or "unreachable".
     */
    public static String http(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return "unreachable";
        }
    }
}
