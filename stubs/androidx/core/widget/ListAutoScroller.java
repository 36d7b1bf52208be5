/*
 * Stand-in for core's list auto-scroll helper, whose members no other package can reach; it only
 * holds the members that a kept library branch of this app names (TaskRunnable 14).
 */
package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

public abstract class ListAutoScroller {
    public ClampedScroller scroller;
    public View target;
    public ListView listTarget;
    public boolean needsReset;
    public boolean needsCancel;
    public boolean animating;

    public abstract boolean shouldAnimate();
}
