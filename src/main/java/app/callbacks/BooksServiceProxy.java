package app.callbacks;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that marshals calls over the remote binder.
 */
public final class BooksServiceProxy implements BooksInterface {
    public IBinder remote;

    @Override
    public final void sendText(String text) throws RemoteException {
        final Parcel parcel = Parcel.obtain();
        final Parcel parcel_ = Parcel.obtain();
        try {
            // The token must equal the descriptor used in queryLocalInterface.
            parcel.writeInterfaceToken("evp.android.books.IBooksInterface");
            parcel.writeString(text);
            // FIRST_CALL_TRANSACTION is sendText. Flags 0 make the call wait for the reply.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, parcel_, 0);
            parcel_.readException();
        } finally {
            // Both parcels are recycled in finally, even after a RemoteException.
            parcel_.recycle();
            parcel.recycle();
        }
    } // method

    @Override
    public final IBinder asBinder() {
        return remote;
    }

} // class
