/*
 * Exposes four methods to page JavaScript and forwards each argument unchanged to the ServiceHost
 * given at construction. Only methods marked @JavascriptInterface are callable from the page. The
 * WebView runs these calls on its own bridge thread, so the host receives them off the main
 * thread.
 */
package app.webbridge;

import android.webkit.JavascriptInterface;

/**
 * The page's "ThemeHandler": each call is handed to the host activity.
 */
public final class AudioBridge {

    public final ServiceHost host;

    public AudioBridge(ServiceHost host) {
        this.host = host;
    }

    @JavascriptInterface
    public void showMessage(String msg) {
        host.showMessage(msg);
    }

    @JavascriptInterface
    public void showError(String msg) {
        host.showError(msg);
    }

    @JavascriptInterface
    public void setRunning(boolean running) {
        host.setRunning(running);
    }

    @JavascriptInterface
    public void refresh() {
        host.refresh();
    }
}
