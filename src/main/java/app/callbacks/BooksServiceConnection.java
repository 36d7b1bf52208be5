/*
 * Receives bind and unbind callbacks for a books service and stores the result on an activity
 * chosen by kind: 0 means FullscreenActivity, any other value MainWebviewActivity. On connect it
 * turns the IBinder into a BooksInterface, either the same-process implementation or a
 * BooksServiceProxy wrapping the binder, assigns it, and posts a follow-up TaskRunnable to that
 * activity's handler. On disconnect it clears the stored reference.
 */
package app.callbacks;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import androidx.appcompat.app.AppCompatActivity;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

public final class BooksServiceConnection implements ServiceConnection {

    public final int kind;
    public final AppCompatActivity activity;

    public BooksServiceConnection(final AppCompatActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        BooksInterface booksInterface = null;
        BooksServiceProxy booksServiceProxy;
        if (service != null) {
            // queryLocalInterface returns an object only when the binder lives in this process
            // under this descriptor; a remote binder yields null and gets wrapped in a proxy
            // below.
            IInterface iInterface = service.queryLocalInterface("evp.android.books.IBooksInterface");
            if (iInterface == null || !(iInterface instanceof BooksInterface)) {
                booksServiceProxy = new BooksServiceProxy();
                booksServiceProxy.remote = service;
                booksInterface = booksServiceProxy;
            } else {
                booksInterface = (BooksInterface) iInterface;
            }
        }
        // A null binder still reaches this switch, so the activity stores null and the follow-up
        // task is posted anyway.
        switch (kind) {
            case 0:
                ((FullscreenActivity) activity).booksService = booksInterface;
                ((FullscreenActivity) activity).mainHandler.post(new TaskRunnable(3, this));
                break;
            default:
                ((MainWebviewActivity) activity).booksService = booksInterface;
                ((MainWebviewActivity) activity).handler.post(new TaskRunnable(4, this));
            break;
        }
    } // method

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        switch (kind) {
            case 0:
                ((FullscreenActivity) activity).booksService = null;
                break;
            default:
                ((MainWebviewActivity) activity).booksService = null;
            break;
        }
    }

} // class
