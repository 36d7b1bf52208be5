/*
 * Is a runnable entry rather than a check: it launches one activity through AppHost and prints
 * what the app put on screen. For MainActivity it reports the front fragment and a button label,
 * then stops. For the other activities it first waits for the service's first engine reply. It
 * then prints the toasts, the splash page that was loaded into the WebView, the engine's HTTP
 * answer and the offset with any foreground notification.
 */
package evp.android.books;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric (README): runs the activity named by -Dactivity
 * (MainWebviewActivity by default), lets its looper run until the service has taken the engine's
 * first reply and prints what the app showed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // For example, -Dactivity=FullscreenActivity; the name is looked up in this package, and a
        // name not found makes Class.forName throw.
        String name = System.getProperty("activity", "MainWebviewActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("evp.android.books." + name);
        Activity activity = AppHost.launch(cls).get();
        System.out.println("== " + name + " started: " + activity.getTitle());
        // For MainActivity the run reports the navigation fragment in front and the first button's
        // label, and returns without waiting on the service.
        if (activity instanceof MainActivity) {
            Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
            System.out.println("fragment: " + shown.getClass().getSimpleName() + ", button: "
                    + ((TextView) activity.findViewById(R.id.button_first)).getText());
            return;
        }
        // The other activities wait until the service has the engine's first reply, so the printed
        // state is settled.
        AppHost.idleUntil(() -> AppHost.service.get().notificationState.number != -1);
        System.out.println("toasts: " + AppHost.toasts());
        // FullscreenActivity keeps its WebView under fullscreen_content; the others keep it under
        // webview.
        WebView webView = activity.findViewById(activity instanceof FullscreenActivity ? R.id.fullscreen_content : R.id.webview);
        // The splash page is loaded as data with a base URL, and the shadow keeps the last such
        // call.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        String data = page.data;
        // The printout takes the text from "var targetUrl" to the end of its line; if the page
        // lacked that marker, substring would throw.
        int target = data.indexOf("var targetUrl");
        System.out.println("page: " + page.baseUrl + " " + page.mimeType + ", "
                + (data.contains("logoNight.png") ? "night" : "day") + " splash, "
                + data.substring(target, data.indexOf('\n', target)).trim());
        System.out.println("http://localhost:7171/ answers: " + AppHost.http("http://localhost:7171/", null));
        Notification notification = shadowOf(AppHost.service.get()).getLastForegroundNotification();
        // With no offset in the engine the service posts no foreground notification, so the null
        // branch is taken.
        System.out.println("kathisma offset: " + AppHost.service.get().notificationState.number
                + (notification == null ? ", no notification (the engine holds no offset yet)"
                        : ", notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
