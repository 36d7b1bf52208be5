/*
 * Tests how the activities start BooksService and how the service turns the engine's kathisma
 * offset into the foreground notification. The launch tests go through AppHost.launch and wait
 * until notificationState.number leaves -1, which is the first reply; -2 means that the reply held
 * no usable offset. The later tests build the service directly and run NotificationUpdater,
 * BooksInterface or DispatchTask by hand on state they set. In this way they check the foreground
 * state, the generation that marks a pass as current, the minute refresh and the "Kafizma"
 * preferences fallback.
 */
package evp.android.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import app.common.Holder;
import app.tasks.DispatchTask;
import app.webbridge.NotificationUpdater;

import engine.BooksEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tasks.BooksInterface;

/**
 * The launch and the kathisma notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * A settings record as posted to the engine: the stub keeps a non-empty value under its key
     * and echoes the record back with the stored value.
     */
    static final String OFFSET_3 = "{\"_id\":0,\"key\":\"kafizmyOffset\",\"value\":\"3\"}";

    @After
    public void finish() {
        AppHost.finish();
    }

    @Test
    public void mainWebviewLaunchStartsTheEngine() throws Exception {
        AppHost.launch(MainWebviewActivity.class);
        BooksService service = AppHost.service.get();
        // idleUntil runs the main looper between checks, since the engine's answer arrives on
        // another thread.
        AppHost.idleUntil(() -> service.notificationState.number != -1);

        // Asserting the whole list also proves that the start toast is the only toast shown.
        assertEquals(List.of("Запускаю Сервис Книги."), AppHost.toasts());
        // After the launch an engine answers on port 7171.
        assertTrue(AppHost.http("http://localhost:7171/", null).startsWith("200 "));
        // The engine holds no offset yet: nothing to show.
        assertEquals(-2, service.notificationState.number);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void fullscreenLaunchStartsTheEngine() throws Exception {
        AppHost.launch(FullscreenActivity.class);
        AppHost.idleUntil(() -> AppHost.service.get().notificationState.number != -1);

        assertEquals(List.of("Запускаю Сервис Книги."), AppHost.toasts());
        assertTrue(AppHost.http("http://localhost:7171/", null).startsWith("200 "));
    }

    @Test
    public void offsetInTheEngineShowsTheKathismaEveryMinute() throws Exception {
        // The engine is started and given offset 3 before the launch, so the service's first query
        // already finds it.
        BooksEngine.start("port://7171");
        AppHost.http(BooksInterface.SETTINGS_URL, OFFSET_3);
        AppHost.launch(MainWebviewActivity.class);
        BooksService service = AppHost.service.get();
        AppHost.idleUntil(() -> service.notificationState.number == 3);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // kathisma(3) is (3 + epochDay % 20) % 20 + 1; for example, epochDay % 20 == 18 gives 21 %
        // 20 + 1 = 2.
        assertEquals("Кафизма " + AppHost.kathisma(3), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(" => Кафизма " + AppHost.kathisma(3)));
        // The service also stores the offset under KafizmaNumber in the "Kafizma" preferences.
        assertEquals(3, service.getSharedPreferences("Kafizma", Context.MODE_PRIVATE).getInt("KafizmaNumber", -1));

        int generation = service.generation;
        // Sixty seconds of looper time run the minute refresh once, which raises generation by
        // exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(generation + 1, service.generation);
    }

    @Test
    public void messagesSwitchedOffAndOnAgainReenterTheForeground() {
        // The service is built without a launch or an engine, so the offset is set by hand.
        BooksService service = Robolectric.buildService(BooksService.class).create().startCommand(0, 1).get();
        service.notificationState.number = 3;
        for (boolean shown : new boolean[] {true, false, true}) {
            service.notificationState.messagesShown = shown;
            // Passing the current generation keeps the pass from being dropped as superseded;
            // across the loop the foreground state has to follow messagesShown, including
            // re-entering the foreground after it was stopped.
            new NotificationUpdater(service, service.generation, true, new AtomicInteger()).run();
            assertEquals(shown, !shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void replyWithoutNumberMarksTheOffsetFailed() {
        BooksService service = Robolectric.buildService(BooksService.class).create().get();
        String[] reply = new String[1];
        // The callback captures the reply so that it can be fed to DispatchTask below.
        new BooksInterface(service.queue, "{}", text -> reply[0] = text).run();
        assertEquals("", reply[0]);

        // An empty reply and a value that is not a number both count as failed: number goes from
        // -1 to -2 and a timestamp is recorded.
        for (String failed : new String[] {reply[0], "{\"value\":\"abc\"}"}) {
            service.notificationState.number = -1;
            new DispatchTask(new Holder(service), failed, 5, false).run();
            assertEquals(-2, service.notificationState.number);
            assertTrue(service.notificationState.timestamp > 0);
        }
    }

    @Test
    public void supersededPassDropsAndMemoryFallsBackToPreferences() {
        BooksService service = Robolectric.buildService(BooksService.class).create().startCommand(0, 1).get();
        // commit writes at once, so the value is in place before the updater reads it.
        service.getSharedPreferences("Kafizma", Context.MODE_PRIVATE).edit().putInt("KafizmaNumber", 5).commit();

        // A pass one generation behind is dropped, so shownKafizma keeps its initial 0.
        new NotificationUpdater(service, service.generation - 1, true, new AtomicInteger()).run();
        assertEquals(0, service.shownKafizma);

        // With no offset in memory, the current pass takes the stored 5 and shows kathisma(5).
        new NotificationUpdater(service, service.generation, true, new AtomicInteger()).run();
        assertEquals(AppHost.kathisma(5), service.shownKafizma);
    }
}
