/*
 * Stand-in for recyclerview's fast scroller, whose members no other package can reach; it only
 * holds the members that a kept library branch of this app names (TaskRunnable 15).
 */
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class FastScrollFader {
    public int animationState;
    public ValueAnimator showHideAnimator;
}
