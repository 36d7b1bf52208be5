/*
 * Robolectric tests that launch FullscreenActivity and MainWebviewActivity and drive them through
 * their WebView hooks. Outcomes are read from shadows: started intents, toasts, window colours and
 * recorded print jobs. Two custom shadows replace platform parts the JVM host lacks: a
 * PrintManager that only records job names, and FileChooserParams.parseResult. The main looper is
 * advanced only by explicit idle calls, so timed behaviour is checked by stepping looper time, and
 * AppHost cleans up after each test.
 */
package evp.android.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import app.callbacks.InsetsChangeListener;
import app.callbacks.UrlOverrideClient;
import app.webbridge.AudioBridge;

import engine.BooksEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activities' jobs: fullscreen controls, downloads, file chooser, page bridge, keyboard,
 * print and mailto links, each started in the activity as Robolectric starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityJobsTest.RecordingPrintManager.class, ActivityJobsTest.ChooserResult.class})
public class ActivityJobsTest {

    /**
     * Keeps the names of the print jobs; the host has no print service.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static and never cleared in this class, so it keeps every job name printed in the JVM,
         * in order; the bridge test reads it as a whole list after its first print.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            // Without a print service there is no PrintJob to hand back, so the caller gets null.
            return null;
        }
    }

    /**
     * What the WebView provider, which the host lacks, makes of a chooser's result.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    // Today's date as yyyy.MM.dd; the activities put it before the last extension of a suggested
    // download name.
    static final String TODAY = DateFormat.format("yyyy.MM.dd", new Date()).toString();

    @After
    public void finish() {
        // JUnit runs this after every test, including a failing one, and leaves the cleanup to
        // AppHost.
        AppHost.finish();
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs everything that comes due, so
        // postDelayed work fires without real waiting; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebView webView(Activity activity) {
        // The two activity classes hold their WebView in separate fields, so the field is picked
        // by runtime type; any other Activity fails the cast to MainWebviewActivity.
        return activity instanceof FullscreenActivity ? ((FullscreenActivity) activity).webView
                : ((MainWebviewActivity) activity).webView;
    }

    @Test
    public void fullscreenHidesTheBarAfterStartAndThreeSecondsAfterEachTouch() {
        FullscreenActivity activity = AppHost.launch(FullscreenActivity.class).get();
        // 100 ms of looper time is enough for the hide that follows start: afterwards the action
        // bar is hidden and the loading view is gone.
        idle(100);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.loadingView.getVisibility());

        // Showing the loading view again makes the touch's delayed hide visible on it.
        activity.loadingView.setVisibility(View.VISIBLE);
        // A single ACTION_DOWN at (1, 1) on the main frame serves as the user's touch and restarts
        // the hide delay.
        activity.findViewById(R.id.mainFrame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Still visible at 2900 ms and gone at 3000 ms, which pins the delay to 3 seconds at 100
        // ms resolution.
        idle(2900);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        idle(100);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    @Test
    public void downloadIsSavedIntoTheChosenDocument() throws Exception {
        // A real temporary file gives FullscreenActivity a file: URL to copy from, and deleting it
        // later makes that copy fail.
        File book = File.createTempFile("book", ".csv");
        Files.writeString(book.toPath(), "a;b\n1;2\n");
        // Each row holds the activity class, download URL, expected suggested title, expected MIME
        // type and completion toast. The percent-encoded name must come out decoded in the title,
        // and the date goes before the last extension, so bookNNN.csv is offered as
        // bookNNN.TODAY.csv.
        Object[][] cases = {
            {FullscreenActivity.class, book.toURI().toString(), book.getName().replace(".csv", "." + TODAY + ".csv"),
                "text/csv", "Настройки сохранены."},
            {MainWebviewActivity.class, "http://localhost:7171/files/%D0%9A%D0%BD%D0%B8%D0%B3%D0%B0.epub",
                "Книга." + TODAY + ".epub", "application/epub+zip", "Файл сохранён."},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity activity = AppHost.launch((Class<? extends Activity>) c[0]).get();
            // Waits until the service's notification number is no longer -1; processRequest sets
            // it from the engine's reply, so the engine is up before anything is fetched from it.
            AppHost.idleUntil(() -> AppHost.service.get().notificationState.number != -1);
            // Null content disposition and an empty MIME type, so both the name and the type must
            // come from the URL.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart((String) c[1], "agent", null, "", 0);

            // The activity must ask where to save, under request code 12, suggesting the title and
            // type from the row.
            ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(12, save.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
            assertEquals(c[2], save.intent.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(c[3], save.intent.getType());

            Uri document = Uri.parse("content://documents/" + c[2]);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // The shadow ContentResolver hands this stream out when the document Uri is opened for
            // writing, which captures exactly what the activity saves.
            shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
            // Picking the document starts the copy; the test idles until the completion toast
            // appears instead of asserting at once.
            shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
            AppHost.idleUntil(() -> ShadowToast.showedToast((String) c[4]));
            // In the web case the expected bytes come from the engine itself, through AppHost.http
            // minus its first four characters.
            String expected = c[0] == FullscreenActivity.class ? Files.readString(book.toPath())
                    : AppHost.http((String) c[1], null).substring(4);
            assertEquals(expected, saved.toString(StandardCharsets.UTF_8));

            // A cancelled save shows this toast instead of copying.
            shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
            assertEquals("Не могу ничего поделать.", ShadowToast.getTextOfLatestToast());
            // Stopping the engine makes the web case's source unreachable, the counterpart of
            // deleting the file in the fullscreen case.
            BooksEngine.stop();

            // The source is gone: the failed copy shows the error, not the completion.
            book.delete();
            // Reset so that showedToast below sees only toasts from this retry, not the completion
            // toast from the earlier copy.
            ShadowToast.reset();
            shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
            AppHost.idleUntil(() -> ShadowToast.showedToast("Ошибка скачивания"));
            assertFalse(ShadowToast.showedToast((String) c[4]));
        }
    }

    @Test
    public void downloadNamesFollowTheUrl() {
        MainWebviewActivity main = AppHost.launch(MainWebviewActivity.class).get();
        DownloadListener listener = shadowOf(main.webView).getDownloadListener();
        // Every row passes this Content-Disposition; the rows show it is used only when the URL's
        // own last segment is unusable.
        String given = "attachment; filename=\"Chasoslov.txt\"";
        // Rows give the URL, expected title and expected type. a.tar.png gets the date before .png
        // only, and README and .zip keep their names undated. Names that decode to x/.. or x\, and
        // the mailto URL, fall back to the header's Chasoslov.txt, dated, as text/plain.
        String[][] cases = {
            {"http://h/d/a.tar.png", "a.tar." + TODAY + ".png", "image/png", given},
            {"http://h/d/README", "README", "application/xml", given},
            {"http://h/d/.zip", ".zip", "application/zip", given},
            {"http://h/d/x%2F..", "Chasoslov." + TODAY + ".txt", "text/plain", given},
            {"http://h/d/x%5C.", "Chasoslov." + TODAY + ".txt", "text/plain", given},
            {"mailto:x", "Chasoslov." + TODAY + ".txt", "text/plain", given},
        };
        for (String[] c : cases) {
            listener.onDownloadStart(c[0], "agent", c[3], "text/plain", 0);
            Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
            // The URL serves as the assertion message, so a failure names its row.
            assertEquals(c[0], c[1], save.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(c[0], c[2], save.getType());
        }

        FullscreenActivity fullscreen = AppHost.launch(FullscreenActivity.class).get();
        // A relative URL in the fullscreen activity is refused: the error toast shows and no save
        // dialog starts.
        shadowOf(fullscreen.webView).getDownloadListener().onDownloadStart("files/a.txt", "agent", null, "text/plain", 0);
        assertEquals("Ошибка скачивания", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fullscreen).getNextStartedActivityForResult());
    }

    // Minimal FileChooserParams that returns the given accept types. createIntent gives a bare
    // ACTION_GET_CONTENT, so any MIME extras must come from the activity.
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Test
    public void chooserResultReachesThePageOnce() {
        // Registers the extensions the accept string names, so .pdf can map to a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        for (Class<? extends Activity> type : List.of(MainWebviewActivity.class, FullscreenActivity.class)) {
            Activity activity = AppHost.start(type).get();
            WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
            List<Uri[]> first = new ArrayList<>();
            List<Uri[]> second = new ArrayList<>();
            // The accept string mixes a leading space, a dot-extension, a full type and a
            // wildcard; the main activity must turn them into trimmed MIME types.
            assertTrue(client.onShowFileChooser(webView(activity), first::add, accepting(" .pdf,image/png,audio/*")));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Opening a second chooser while the first is pending must answer the first callback
            // once, with null, before the second one takes over.
            assertTrue(client.onShowFileChooser(webView(activity), second::add, accepting("")));
            assertEquals(1, first.size());
            assertNull(first.get(0));
            Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
            if (type == MainWebviewActivity.class) {
                assertArrayEquals(new String[] {"application/pdf", "image/png", "audio/*"},
                        chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            }
            assertEquals("*/*", again.getType());

            Uri picked = Uri.parse("content://documents/1");
            // Delivering the same result twice must reach the second callback only once, carrying
            // the picked Uri through the ChooserResult shadow.
            shadowOf(activity).receiveResult(again, Activity.RESULT_OK, new Intent().setData(picked));
            shadowOf(activity).receiveResult(again, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(1, second.size());
            assertArrayEquals(new Uri[] {picked}, second.get(0));

            // With activity checking on, starting an intent that nothing resolves throws, so the
            // chooser cannot open: the call must return false, show a toast and never answer the
            // callback.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ValueCallback<Uri[]> none = value -> { throw new AssertionError("no chooser, no answer"); };
            assertFalse(client.onShowFileChooser(webView(activity), none, accepting(".pdf")));
            assertEquals("Не могу открыть File Chooser", ShadowToast.getTextOfLatestToast());
            // Switched off again so the next loop round can open choosers.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void pageBridgeSwitchesThemePrintsAndRestartsTheService() throws Exception {
        FullscreenActivity fullscreen = AppHost.launch(FullscreenActivity.class).get();
        // The bridge is registered as ThemeHandler. As the assertions show, showMessage switches
        // the theme, showError prints, setRunning(true) starts the service and refresh restarts
        // it.
        AudioBridge bridge = (AudioBridge) shadowOf(fullscreen.webView).getJavascriptInterface("ThemeHandler");
        bridge.showMessage("night");
        // The night mode is checked only after idle(0) has let posted main-looper work run.
        idle(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        bridge.showMessage("day");
        bridge.showError("Псалтирь 1.2");
        bridge.setRunning(true);
        idle(0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The job name is "Книги " plus the argument with dots turned into underscores: "Псалтирь
        // 1.2" gives "Книги Псалтирь 1_2".
        assertEquals(List.of("Книги Псалтирь 1_2"), RecordingPrintManager.jobs);
        assertTrue(fullscreen.serviceStarted);

        ActivityController<MainWebviewActivity> controller = AppHost.launch(MainWebviewActivity.class);
        MainWebviewActivity main = controller.get();
        bridge = (AudioBridge) shadowOf(main.webView).getJavascriptInterface("ThemeHandler");
        bridge.showMessage("day");
        idle(0);
        // In the main activity, day and night set fixed status-bar colours, 0xFF00364D and
        // 0xFF0D233A.
        assertEquals(0xFF00364D, main.getWindow().getStatusBarColor());
        bridge.showMessage("night");
        bridge.showError("a.b");
        idle(0);
        assertEquals(0xFF0D233A, main.getWindow().getStatusBarColor());
        // This is the second job overall, after the fullscreen one: "a.b" becomes "Книги a_b".
        assertEquals("Книги a_b", RecordingPrintManager.jobs.get(1));

        // Waits until booksService is set before refresh is tried.
        AppHost.idleUntil(() -> main.booksService != null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the started list means the later getNextStartedService sees only the restart.
        app.clearStartedServices();
        bridge.refresh();
        idle(0);
        // refresh stops the service at once, but the start comes only after 3 seconds of looper
        // time.
        assertNotNull(app.getNextStoppedService());
        assertNull(app.getNextStartedService());
        idle(3000);
        assertNotNull(app.getNextStartedService());
        // The controller now holds a different instance, so the restart also recreated the
        // activity.
        assertNotSame(main, controller.get());
    }

    @Test
    public void missingPermissionShowsToastAndRetriesEveryFiveSeconds() {
        AppHost.hostService();
        // The number of bound service connections shows whether each activity managed to bind.
        List<?> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        for (Class<? extends Activity> type : List.of(MainWebviewActivity.class, FullscreenActivity.class)) {
            int before = bound.size();
            // Without permissions the activity shows a toast and does not bind.
            AppHost.start(type);
            assertEquals("Не могу ничего поделать.", ShadowToast.getTextOfLatestToast());
            assertEquals(before, bound.size());

            // Once permissions are granted, 5 seconds of looper time is enough for the retry to
            // bind exactly once.
            AppHost.grantPermissions();
            idle(5000);
            assertEquals(before + 1, bound.size());
            // Denies both permissions again so that the next activity type starts without them.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.INTERNET,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Test
    public void fullscreenSplashFollowsTheNightMode() {
        // The default night mode picks which built-in page the fullscreen WebView loads first,
        // NIGHT_HTML or DAY_HTML.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        FullscreenActivity night = AppHost.start(FullscreenActivity.class).get();
        assertEquals(FullscreenActivity.NIGHT_HTML, shadowOf(night.webView).getLastLoadDataWithBaseURL().data);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        FullscreenActivity day = AppHost.start(FullscreenActivity.class).get();
        assertEquals(FullscreenActivity.DAY_HTML, shadowOf(day.webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void versionMarkerClearsTheCacheOncePerVersion() {
        MainWebviewActivity first = AppHost.start(MainWebviewActivity.class).get();
        assertTrue(shadowOf(first.webView).wasClearCacheCalled());
        // The first start clears the WebView cache and stores "version.2.1.106" under "version";
        // the second start finds that value and leaves the cache alone.
        assertEquals("version.2.1.106", first.getSharedPreferences("settings", 0).getString("version", null));
        MainWebviewActivity second = AppHost.start(MainWebviewActivity.class).get();
        assertFalse(shadowOf(second.webView).wasClearCacheCalled());
    }

    @Test
    public void barColoursComeBackWhenTheLastDelayedTaskRuns() {
        MainWebviewActivity main = AppHost.start(MainWebviewActivity.class).get();
        // The colour expected back is picked by the same daytime test the activity uses.
        int colour = MainWebviewActivity.isDaytime() ? 0xFF00364D : 0xFF0D233A;
        // Zero marks the bars as not yet restored.
        main.getWindow().setStatusBarColor(0);
        idle(1000);
        // The keyboard hides (no inset above 15 % of the screen): another DelayedTask 2.
        new InsetsChangeListener(main).onControllableInsetsChanged(null, 0);
        // At 3 s after the reset, the first pending DelayedTask of kind 2 only lowers the counter
        // from 2 to 1, so the colour stays 0.
        idle(2000);
        assertEquals(0, main.getWindow().getStatusBarColor());
        // At 4 s, the task posted with the insets change at 1 s brings the counter to 0 and
        // reapplies the bar colours.
        idle(1000);
        assertEquals(colour, main.getWindow().getStatusBarColor());
    }

    @Test
    public void mailtoLinksGoToAnotherApp() {
        MainWebviewActivity main = AppHost.start(MainWebviewActivity.class).get();
        UrlOverrideClient client = (UrlOverrideClient) shadowOf(main.webView).getWebViewClient();
        // True means the WebView does not load the link itself; the activity starts an ACTION_VIEW
        // intent carrying the mailto URI instead.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "mailto:books@example.org"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:books@example.org", mail.getDataString());
        // Local engine pages return false, so the WebView loads them normally.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "http://localhost:7171/"));
    }
}
