/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 14).
 */
package androidx.core.widget;

public abstract class a_2 {
    public float d;
    public long e;
    public long f;
    public long g_2;
    public float h;
    public int i;

    public abstract float a(long time);
}
