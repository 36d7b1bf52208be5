/*
 * Binder interface whose single call passes a text string to a service.
 */
package app.callbacks;

import android.os.IInterface;
import android.os.RemoteException;

public interface BooksInterface extends IInterface {
    void sendText(String text) throws RemoteException;
} // interface
