package app.callbacks;

import compat.ViewRegistry;

import android.animation.ValueAnimator;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.H_2;
import androidx.appcompat.app.v_2;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import app.webbridge.WebViewHolder;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;
import evp.android.memorial.MemorialBasicService;

import java.util.WeakHashMap;

/**
 * Runnable shared by several call sites; {@code kind} selects the run()
 * body and {@code target} is the object the body works on.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kinds 0 to 8, 11, 13, 14 and 15 select a body and any other value does nothing. The
        // type of target must match the cast for the kind.
        switch (kind) {
            case 0: { // applies MODE_NIGHT_NO for "day", MODE_NIGHT_YES otherwise
                // A null or unknown target is not "day", so it gives MODE_NIGHT_YES.
                boolean day = "day".equals((String) target);
                int nightMode = day ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
                // setDefaultNightMode is called only when the current mode differs from the wanted
                // mode, so repeating the same value does nothing.
                if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
                    AppCompatDelegate.setDefaultNightMode(nightMode);
                }
                break;
            }
            case 1: { // restarts the books service and recreates the activity
                // The FullscreenTask of kind 0 posts this runnable 3000 ms after it stops the
                // service.
                FullscreenTask task = (FullscreenTask) target;
                task.activity.startBooksService();
                task.activity.recreate();
                break;
            }
            case 2: {
                FullscreenActivity activity = (FullscreenActivity) ((StreamDownloadTask) target).activity;
                Toast.makeText(activity, "Настройки сохранены.", Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                FullscreenActivity activity = (FullscreenActivity) ((BooksServiceConnection) target).activity;
                // Start script for the service; the 64-bit workspace is used on aarch64.
                String launchScript = "run://.MyApp.AppStarter\n" +
                        "runres://autorun/memorial/" +
                        (("aarch64".equals(System.getProperty("os.arch"))) ? "workspace64.data" : "workspace.data") + "\n" +
                        "runClass://.MyApp.Example\n" +
                        "port://7171\n" +
                        "vmmain://30M\n" +
                        "compilation://off\n" +
                        "save://off";
                // If the binder is not set yet, nothing is sent on this run. The service is only
                // started.
                BooksInterface booksService = activity.booksService;
                if (booksService == null) {
                    activity.startBooksService();
                } else {
                    try {
                        booksService.sendText(launchScript);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Can't memorialService.request(_request);");
                    }
                    Toast.makeText(activity.getApplicationContext(), "Запускаю Сервис Книги.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4: {
                MainWebviewActivity activity = (MainWebviewActivity) ((BooksServiceConnection) target).activity;
                // Same start script as above.
                String launchScript = "run://.MyApp.AppStarter\n" +
                        "runres://autorun/memorial/" + (("aarch64".equals(System.getProperty("os.arch"))) ? "workspace64.data" : "workspace.data") + "\n" +
                        "runClass://.MyApp.Example\n" +
                        "port://7171\n" +
                        "vmmain://30M\n" +
                        "compilation://off\n" +
                        "save://off";
                // This is the same as kind 3, but it binds instead of starting when no binder is
                // set.
                BooksInterface booksService = activity.booksService;
                if (booksService == null) {
                    activity.bindBooksService();
                } else {
                    try {
                        booksService.sendText(launchScript);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Can't BooksService.request(_request);");
                    }
                    Toast.makeText(activity.getApplicationContext(), "Запускаю Сервис Книги.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 5: {
                MainWebviewActivity activity = (MainWebviewActivity) ((StreamDownloadTask) target).activity;
                Toast.makeText(activity, "Файл сохранён.", Toast.LENGTH_SHORT).show();
                break;
            }
            case 6: { // rebinds the books service and recreates the activity
                WidgetUpdater updater = (WidgetUpdater) target;
                updater.activity.bindBooksService();
                updater.activity.recreate();
                break;
            }
            case 7: { // reports the UI as ready once
                WebViewHolder holder = (WebViewHolder) target;
                // The move from state 2 to 3 makes onUIReady fire once. Later runs see 3 and skip
                // the call.
                if (holder.stage == 2) {
                    holder.stage = 3;
                    holder.bridge.onUIReady(Boolean.TRUE);
                }
                break;
            }
            case 8: {
                int state = MemorialBasicService.runState;
                ((MemorialBasicService) target).setActive(false);
                break;
            }
            case 11: { // repopulates the panel menu
                H_2 d = (H_2) target;
                v_2 cb = d.p;
                Menu m = d.m0();
                MenuBuilder mb = (m instanceof MenuBuilder) ? (MenuBuilder) m : null;
                // Updates are held while the menu is cleared and refilled. The finally block
                // resumes them even if a callback throws.
                if (mb != null) {
                    mb.stopDispatchingItemsChanged();
                }
                try {
                    m.clear();
                    // If either callback returns false, the menu is left empty.
                    if (!cb.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !cb.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) {
                        m.clear();
                    }
                } finally {
                    if (mb != null) {
                        mb.startDispatchingItemsChanged();
                    }
                }
                break;
            }
            case 13:
                ((Toolbar) target).showOverflowMenu();
                break;
            case 14: { // per-frame auto-scroll step
                androidx.core.widget.g g = (androidx.core.widget.g) target;
                if (g.o) {
                    // On the first frame the start times f and e are set to now, g_2 is set to -1
                    // (no stop time) and h to 0.5.
                    if (g.m) {
                        g.m = false;
                        androidx.core.widget.a_2 sg = g.a;
                        sg.f = sg.e = AnimationUtils.currentAnimationTimeMillis();
                        sg.g_2 = -1L;
                        sg.h = 0.5F;
                    }

                    androidx.core.widget.a_2 va = g.a;
                    // Scrolling ends without a repost once a stop time is set and now is past g_2
                    // + i, or once g.e() returns false.
                    if (va.g_2 > 0L && AnimationUtils.currentAnimationTimeMillis() > va.g_2 + va.i || !g.e()) {
                        g.o = false;
                        break;
                    }

                    View rv = g.c;
                    // A single ACTION_CANCEL is sent to the view once. The event is then recycled.
                    if (g.n) {
                        g.n = false;
                        long now = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                        rv.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    androidx.core.widget.a_2 va2 = g.a;
                    // f is set on the first frame, so a zero value here means the start step never
                    // ran.
                    if (va2.f == 0L) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long rn = AnimationUtils.currentAnimationTimeMillis();
                    float su = va2.a(rn);
                    // 4su - 4su² peaks at su = 0.5 with a value of 1.0 and is 0 at su = 0 and su =
                    // 1.
                    float dt = (su * 4.0F + -4.0F * su * su);
                    long dtMs = rn - va2.f;
                    va2.f = rn;
                    // The delta is elapsed ms × factor × d, truncated toward zero. For example, 16
                    // ms × 1.0 × 0.5 gives 8 px.
                    int intv = (int) (dtMs * dt * va2.d);
                    g.q.scrollListBy(intv);
                    WeakHashMap wm = ViewRegistry.viewMap;
                    // The runnable reposts itself every frame while g.o stays true.
                    rv.postOnAnimation(this);
                }
                break;
            }
            case 15: { // fades out from the current value
                androidx.recyclerview.widget.l_2 ah = (androidx.recyclerview.widget.l_2) target;
                int prevState = ah.A;
                // Only states 1 and 2 fade. State 1 cancels the running animation first, and any
                // other state returns unchanged.
                if (prevState == 1) {
                    ah.z.cancel();
                } else if (prevState != 2) {
                    return;
                }
                ah.A = 3;
                ValueAnimator anim = ah.z;
                // The fade starts from the current animated value, so an interrupted animation has
                // no jump. It goes to 0 over 500 ms.
                anim.setFloatValues(((Float) anim.getAnimatedValue()), 0.0F);
                anim.setDuration(500);
                anim.start();
                break;
            }
        }
    }
}
