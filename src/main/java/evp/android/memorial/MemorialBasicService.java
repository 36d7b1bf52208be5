package evp.android.memorial;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.callbacks.TaskRunnable;
import app.common.Holder;
import app.tasks.DispatchTask;
import app.webbridge.NotificationConfig;
import app.webbridge.NotificationState;
import app.webbridge.NotificationUpdater;

import common.RequestExecutor;

import engine.BooksEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import tasks.BooksInterface;

/**
 * Base of the books service: hands the launch script to the Books engine, learns the kafizma
 * offset from it and keeps the kafizma notification posted, refreshed every minute.
 */
public abstract class MemorialBasicService extends Service {

    /**
     * 1 while a service is active, 0 otherwise.
     */
    public static int runState;

    public boolean running;
    public long startTime;
    public Handler handler;
    public int retryCount;
    public int errorCount;
    public boolean bound;
    public boolean stopping;
    public NotificationState notificationState;
    public RequestExecutor queue;
    public NotificationConfig config;
    /**
     * A NotificationUpdater runs only while its generation is the current one.
     */
    public volatile int generation;
    public int shownKafizma;
    public boolean shownMessages;
    public NotificationManager notificationManager;
    public boolean inForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTime = System.currentTimeMillis();
        setActive(true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.post(new TaskRunnable(8, this));
        super.onDestroy();
    }

    /**
     * Starts the engine with the launch script, then asks it for the kafizma offset; the reply is
     * handled on the service's handler.
     */
    public final void request(String script) {
        queue.executor.execute(() -> {
            BooksEngine.start(script);
            String query;
            try {
                query = new JSONObject().put("_id", 0).put("key", "kafizmyOffset").put("value", "").toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            new BooksInterface(queue, query,
                    reply -> handler.post(new DispatchTask(new Holder(this), reply, 5, false))).run();
        });
    }

    /**
     * Takes the engine's offset reply and shows it at once; throws when the reply holds no number.
     */
    public final void processRequest(String reply) throws JSONException {
        notificationState.number = new JSONObject(reply).getInt("value");
        notificationState.messagesShown = notificationState.number >= 0;
        notificationState.timestamp = System.currentTimeMillis();
        new NotificationUpdater(this, generation, true, new AtomicInteger()).run();
    }

    /**
     * Starts a new generation, which drops any pending pass, and runs its pass a minute later.
     */
    public final void reschedule(boolean foreground) {
        handler.postDelayed(new NotificationUpdater(this, ++generation, foreground, new AtomicInteger()), 60000L);
    }

    public final void setActive(boolean active) {
        running = active;
        runState = active ? 1 : 0;
        if (!active) {
            generation++;
        }
    }
}
