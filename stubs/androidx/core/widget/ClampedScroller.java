/*
 * Stand-in for the clamped scroller of core's auto-scroll helper, whose members no other package
 * can reach; it only holds the members that a kept library branch of this app names
 * (TaskRunnable 14).
 */
package androidx.core.widget;

public abstract class ClampedScroller {
    public float targetVelocityY;
    public long startTime;
    public long deltaTime;
    public long stopTime;
    public float stopValue;
    public int effectiveRampDown;

    public abstract float getValueAt(long time);
}
