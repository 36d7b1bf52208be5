/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 14).
 */
package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

public abstract class g {
    public a_2 a;
    public View c;
    public ListView q;
    public boolean m;
    public boolean n;
    public boolean o;

    public abstract boolean e();
}
