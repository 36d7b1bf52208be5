/*
 * Decides whether a web view load is handled outside the web view. Both overloads apply the same
 * rule. The WebResourceRequest overload is called by newer platform versions and the String
 * overload by older ones.
 */
package app.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient shared by several web views.  With {@code kind} 1 mailto:
 * links are opened in an external app; every other kind never overrides
 * the loading.
 */
public final class UrlOverrideClient extends WebViewClient {
    public final int kind;

    public UrlOverrideClient(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        switch (kind) {
            case 0:
                // False lets the web view load the URL itself.
                return false;
            case 1: {
                String url = req.getUrl().toString();
                if (url.startsWith("mailto:")) {
                    // The mailto: URL is sent to whatever app handles ACTION_VIEW for it, started
                    // from the web view's context.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // True stops the web view from loading the mailto: URL.
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Same rule as the request overload, applied to the URL string.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (kind) {
            case 0:
                return false;
            case 1:
                if (url.startsWith("mailto:")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
