/*
 * Operations a host exposes: messages, errors, context, running flag and refresh.
 */
package app.webbridge;

import android.content.Context;

public interface ServiceHost {
    void showMessage(String msg);
    void showError(String msg);
    Context getApplicationContext();
    void setRunning(boolean running);
    void refresh();
}
