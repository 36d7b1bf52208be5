package app.callbacks;

import compat.ViewRegistry;
import drag.DragTracker;
import menu.PanelMenu;
import sheet.SettleTracker;

import android.animation.ValueAnimator;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.H_2;
import androidx.appcompat.app.v_2;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.i0_2;
import androidx.recyclerview.widget.G_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.b0_2;

import app.webbridge.WebViewHolder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;
import evp.android.memorial.MemorialBasicService;

import java.util.ArrayList;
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
        // Kinds 0 to 18 select a body and any other value runs the bottom sheet settling step. The
        // type of target must match the cast for the kind.
        switch (kind) {
            case 0: { // applies night mode 1 for "day", 2 otherwise
                // A null or unknown target is not "day", so it gives mode 2.
                boolean day = "day".equals((String) target);
                int nightMode = day ? 1 : 2;
                // o_2.k is called only when o_2.b differs from the wanted mode, so repeating the
                // same value does nothing.
                if (androidx.appcompat.app.o_2.b != nightMode) {
                    androidx.appcompat.app.o_2.k(day ? 1 : 2);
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
                FullscreenActivity a = (FullscreenActivity) ((StreamDownloadTask) target).activity;
                Toast.makeText(a, "Настройки сохранены.", Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                FullscreenActivity a = (FullscreenActivity) ((BooksServiceConnection) target).activity;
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
                BooksInterface r = a.bookBinder;
                if (r == null) {
                    a.startBooksService();
                } else {
                    try {
                        r.sendText(launchScript);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Can't memorialService.request(_request);");
                    }
                    Toast.makeText(a.getApplicationContext(), "Запускаю Сервис Книги.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4: {
                MainWebviewActivity a = (MainWebviewActivity) ((BooksServiceConnection) target).activity;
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
                BooksInterface r = a.booksService;
                if (r == null) {
                    a.bindBooksService();
                } else {
                    try {
                        r.sendText(launchScript);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Can't BooksService.request(_request);");
                    }
                    Toast.makeText(a.getApplicationContext(), "Запускаю Сервис Книги.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 5: {
                MainWebviewActivity a = (MainWebviewActivity) ((StreamDownloadTask) target).activity;
                Toast.makeText(a, "Файл сохранён.", Toast.LENGTH_SHORT).show();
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
                if (holder.state == 2) {
                    holder.state = 3;
                    holder.uiListener.onUIReady(Boolean.TRUE);
                }
                break;
            }
            case 8: {
                int state = MemorialBasicService.runState;
                ((MemorialBasicService) target).setActive(false);
                break;
            }
            case 9:
                ((DragTracker) target).setDragState(0);
                break;
            case 10: {
                ComponentActivity activity = (ComponentActivity) target;
                try {
                    // Only these two exceptions are ignored, and only when the message text
                    // matches exactly. Any other message, including a reworded one, is rethrown.
                    ComponentActivity.j(activity);
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e2) {
                    if (!TextUtils.equals(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                }
                break;
            }
            case 11: { // repopulates the panel menu
                H_2 d = (H_2) target;
                v_2 cb = d.p;
                Menu m = d.m0();
                PanelMenu mb = (m instanceof PanelMenu) ? (PanelMenu) m : null;
                // Updates are held while the menu is cleared and refilled. The finally block
                // resumes them even if a callback throws.
                if (mb != null) {
                    mb.suspendUpdates();
                }
                try {
                    m.clear();
                    // If either callback returns false, the menu is left empty.
                    if (!cb.onCreatePanelMenu(0, m) || !cb.onPreparePanel(0, null, m)) {
                        m.clear();
                    }
                } finally {
                    if (mb != null) {
                        mb.resumeUpdates();
                    }
                }
                break;
            }
            case 12: {
                i0_2 racs = (i0_2) target;
                racs.l = null;
                racs.drawableStateChanged();
                break;
            }
            case 13:
                ((Toolbar) target).v();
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
            case 16: { // runs the pending item animations
                RecyclerView rv = (RecyclerView) target;
                G_2 itemAnim = rv.H;
                if (itemAnim != null) {
                    androidx.recyclerview.widget.i_2 anim = (androidx.recyclerview.widget.i_2) itemAnim;
                    boolean removalsPending = !anim.h.isEmpty();
                    boolean additionsPending = !anim.j.isEmpty();
                    boolean changesPending = !anim.k.isEmpty();
                    boolean movesPending = !anim.i.isEmpty();
                    // Removals start at once. Additions and changes wait removeDuration when
                    // removals are pending, and otherwise start at once.
                    if (removalsPending || additionsPending || movesPending || changesPending) {
                        long removeDuration = anim.d;
                        for (Object item : anim.h) {
                            b0_2 removal = (b0_2) item;
                            View view = removal.a;
                            final ViewPropertyAnimator animation = view.animate();
                            anim.q.add(removal);
                            animation.setDuration(removeDuration)
                                    .alpha(0)
                                    .setListener(new androidx.recyclerview.widget.d_2(anim, removal, animation, view))
                                    .start();
                        }

                        // Each pending list is copied into its own batch and then cleared. Items
                        // queued while a batch runs go into a new batch.
                        anim.h.clear();
                        if (additionsPending) {
                            ArrayList additions = new ArrayList();
                            additions.addAll(anim.j);
                            anim.m.add(additions);
                            anim.j.clear();
                            androidx.recyclerview.widget.c adder = new androidx.recyclerview.widget.c(anim, additions, 0);
                            if (removalsPending) {
                                // The first item's view only serves as the host for the delayed
                                // post.
                                View addView = ((androidx.recyclerview.widget.h_2) additions.get(0)).a.a;
                                WeakHashMap wm = ViewRegistry.viewMap;
                                addView.postOnAnimationDelayed(adder, removeDuration);
                            } else adder.run();
                        }

                        if (changesPending) {
                            ArrayList changes = new ArrayList();
                            changes.addAll(anim.k);
                            anim.n.add(changes);
                            anim.k.clear();
                            androidx.recyclerview.widget.c changer = new androidx.recyclerview.widget.c(anim, changes, 1);
                            if (removalsPending) {
                                View changeView = ((androidx.recyclerview.widget.g) changes.get(0)).a.a;
                                WeakHashMap wm = ViewRegistry.viewMap;
                                changeView.postOnAnimationDelayed(changer, removeDuration);
                            } else changer.run();
                        }

                        if (movesPending) {
                            ArrayList moves = new ArrayList();
                            moves.addAll(anim.i);
                            anim.l.add(moves);
                            anim.i.clear();
                            androidx.recyclerview.widget.c mover = new androidx.recyclerview.widget.c(anim, moves, 2);
                            if (!removalsPending && !additionsPending && !changesPending) mover.run();
                            else {
                                // Moves wait for the removal time plus the longer of the add and
                                // change times. For example, remove 120, add 120 and change 250
                                // give 120 + 250 = 370 ms.
                                long moveDuration = removalsPending ? removeDuration : 0L;
                                long addDuration = additionsPending ? anim.e : 0L;
                                long changeDuration = changesPending ? anim.f : 0L;
                                long totalDelay = moveDuration + Math.max(addDuration, changeDuration);
                                View moverView = ((b0_2) moves.get(0)).a;
                                WeakHashMap wm = ViewRegistry.viewMap;
                                moverView.postOnAnimationDelayed(mover, totalDelay);
                            }
                        }
                    }
                }

                // This is cleared even when there is no item animator or nothing is pending.
                rv.i0 = false;
                break;
            }
            case 17:
                ((StaggeredGridLayoutManager) target).B0();
                break;
            case 18: { // TextInputLayout end icon
                TextInputLayout tl = (TextInputLayout) target;
                View icon = tl.c_2.g_2;
                icon.performClick();
                // The end icon's drawables jump straight to their state after the programmatic
                // click.
                icon.jumpDrawablesToCurrentState();
                break;
            }
            default: { // bottom sheet settling step
                SettleTracker tracker = (SettleTracker) target;
                // posted is cleared before anything else, so settleTo called below sees it unset.
                tracker.posted = false;
                BottomSheetBehavior bsb = (BottomSheetBehavior) tracker.behavior;
                DragTracker helper = bsb.M;
                // The tracker keeps stepping while continueSettling returns true. Otherwise D is
                // applied only when bsb.L is 2.
                if (helper != null && helper.continueSettling()) {
                    tracker.settleTo(tracker.targetState);
                } else if (bsb.L == 2) {
                    bsb.D(tracker.targetState);
                }
                break;
            }
        }
    }
}
