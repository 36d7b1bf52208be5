/*
 * Mutable holder tying a WebView to its update bridge and a stage value.
 */
package app.webbridge;

import android.webkit.WebView;

public final class WebViewHolder {
    public WebView webView;
    public WidgetUpdateBridge bridge;
    public int stage;
}
