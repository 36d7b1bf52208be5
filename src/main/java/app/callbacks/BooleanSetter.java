/*
 * Runnable that writes one boolean flag on an activity when run: kind 0 sets serviceStarted on
 * FullscreenActivity, and any other kind sets serviceBound on MainWebviewActivity.
 */
package app.callbacks;

import androidx.appcompat.app.AppCompatActivity;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

public final class BooleanSetter implements Runnable {

    public final int kind;
    public final AppCompatActivity activity;
    public final boolean value;

    public BooleanSetter(final AppCompatActivity activity, final boolean value, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // The activity passed in must match the kind, since each branch casts it and a mismatch
        // throws ClassCastException.
        switch(kind) {
            case 0:
                ((FullscreenActivity) activity).serviceStarted = value;
            break;
            default:
                ((MainWebviewActivity) activity).serviceBound = value;
            break;
        }
    } // method

} // class
