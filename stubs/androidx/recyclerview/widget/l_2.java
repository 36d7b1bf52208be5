/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 15).
 */
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class l_2 {
    public int A;
    public ValueAnimator z;
}
