package app.callbacks;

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
import androidx.appcompat.app.ToolbarMenuHost;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ClampedScroller;
import androidx.core.widget.ListAutoScroller;
import androidx.recyclerview.widget.FastScrollFader;

import app.webbridge.WebViewHolder;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;
import evp.android.memorial.MemorialBasicService;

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
                ((MemorialBasicService) target).setActive(false);
                break;
            }
            case 11: { // repopulates the panel menu
                ToolbarMenuHost actionBar = (ToolbarMenuHost) target;
                Window.Callback callback = actionBar.windowCallback;
                Menu menu = actionBar.getMenu();
                MenuBuilder menuBuilder = (menu instanceof MenuBuilder) ? (MenuBuilder) menu : null;
                // Updates are held while the menu is cleared and refilled. The finally block
                // resumes them even if a callback throws.
                if (menuBuilder != null) {
                    menuBuilder.stopDispatchingItemsChanged();
                }
                try {
                    menu.clear();
                    // If either callback returns false, the menu is left empty.
                    if (!callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu) || !callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                        menu.clear();
                    }
                } finally {
                    if (menuBuilder != null) {
                        menuBuilder.startDispatchingItemsChanged();
                    }
                }
                break;
            }
            case 13:
                ((Toolbar) target).showOverflowMenu();
                break;
            case 14: { // per-frame auto-scroll step
                ListAutoScroller helper = (ListAutoScroller) target;
                if (helper.animating) {
                    // On the first frame the start and delta times are set to now, the stop time
                    // to -1 (none) and the stop value to 0.5.
                    if (helper.needsReset) {
                        helper.needsReset = false;
                        ClampedScroller scroller = helper.scroller;
                        scroller.deltaTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.stopTime = -1L;
                        scroller.stopValue = 0.5F;
                    }

                    ClampedScroller scroller = helper.scroller;
                    // Scrolling ends without a repost once a stop time is set and now is past it
                    // plus the ramp-down, or once shouldAnimate() returns false.
                    if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.effectiveRampDown || !helper.shouldAnimate()) {
                        helper.animating = false;
                        break;
                    }

                    View view = helper.target;
                    // A single ACTION_CANCEL is sent to the view once. The event is then recycled.
                    if (helper.needsCancel) {
                        helper.needsCancel = false;
                        long now = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    // The delta time is set on the first frame, so a zero value here means the
                    // start step never ran.
                    if (scroller.deltaTime == 0L) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    float value = scroller.getValueAt(now);
                    // 4v - 4v² peaks at v = 0.5 with a value of 1.0 and is 0 at v = 0 and v = 1.
                    float scale = (value * 4.0F + -4.0F * value * value);
                    long elapsed = now - scroller.deltaTime;
                    scroller.deltaTime = now;
                    // The delta is elapsed ms × scale × target velocity, truncated toward zero. For
                    // example, 16 ms × 1.0 × 0.5 gives 8 px.
                    int deltaY = (int) (elapsed * scale * scroller.targetVelocityY);
                    helper.listTarget.scrollListBy(deltaY);
                    // The runnable reposts itself every frame while animating stays true.
                    view.postOnAnimation(this);
                }
                break;
            }
            case 15: { // fades out from the current value
                FastScrollFader fader = (FastScrollFader) target;
                int prevState = fader.animationState;
                // Only states 1 and 2 fade. State 1 cancels the running animation first, and any
                // other state returns unchanged.
                if (prevState == 1) {
                    fader.showHideAnimator.cancel();
                } else if (prevState != 2) {
                    return;
                }
                fader.animationState = 3;
                ValueAnimator animator = fader.showHideAnimator;
                // The fade starts from the current animated value, so an interrupted animation has
                // no jump. It goes to 0 over 500 ms.
                animator.setFloatValues(((Float) animator.getAnimatedValue()), 0.0F);
                animator.setDuration(500);
                animator.start();
                break;
            }
        }
    }
}
