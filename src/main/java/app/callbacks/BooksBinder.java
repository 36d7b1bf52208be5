/*
 * Passes text from binder clients to the books service. The constructor registers this object
 * under an interface descriptor. onTransact checks that descriptor on call codes. The first call
 * code reads one string and sends it through sendText to the service's request method.
 */
package app.callbacks;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import evp.android.books.BooksService;

public final class BooksBinder extends Binder implements BooksInterface {
    public final BooksService service;
    public static final int RESERVED = 0;

    public BooksBinder(BooksService booksService) {
        this.service = booksService;
        // Registering the descriptor lets queryLocalInterface with the same name return this
        // object, so callers in the same process skip parceling.
        this.attachInterface(this, "evp.android.books.IBooksInterface");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user call codes are checked; INTERFACE_TRANSACTION and other system codes arrive
        // without a descriptor header.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("evp.android.books.IBooksInterface");
        }

        switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("evp.android.books.IBooksInterface");
                return true;
            }
            case IBinder.FIRST_CALL_TRANSACTION: {
                String text = data.readString();
                this.sendText(text);
                // The no-exception header is the whole reply, since sendText returns nothing.
                reply.writeNoException();
                return true;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    @Override
    public void sendText(String text) {
        this.service.request(text);
    }
}
