/*
 * Client-side Binder proxy that packs sendText into a Parcel and sends it synchronously through
 * the wrapped IBinder, which the connection assigns right after construction.
 */
package app.callbacks;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BooksServiceProxy implements BooksInterface {
    public IBinder remote;

    @Override
    public final void sendText(String text) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            // The token is the same descriptor the connection queries with, so the receiver can
            // confirm which interface is being called.
            data.writeInterfaceToken("evp.android.books.IBooksInterface");
            data.writeString(text);
            // FIRST_CALL_TRANSACTION is sendText. Flags 0 make the call wait for the reply.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            // Recycled in finally so both pooled parcels are returned even if transact throws.
            reply.recycle();
            data.recycle();
        }
    } // method

    @Override
    public final IBinder asBinder() {
        return remote;
    }

} // class
