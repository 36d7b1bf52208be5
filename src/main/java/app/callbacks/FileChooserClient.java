/*
 * Opens the system file picker for a web page's file input. The host activity is cast from kind,
 * and its filePathCallback field holds the page's pending callback until the activity's result for
 * request code 100 arrives. Kind 0 asks for any file. Other kinds turn the page's accept types
 * into a list of MIME types that limits the picker. In both branches the stored callback is
 * cleared again if no picker app can be started.
 */
package app.callbacks;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

/**
 * WebChromeClient.onShowFileChooser for FullscreenActivity (kind 0) and
 * MainWebviewActivity (any other kind).  The host activity keeps the
 * pending file path callback and receives the chooser result.
 */
public final class FileChooserClient extends WebChromeClient {
    public final AppCompatActivity activity;
    public final int kind;

    public FileChooserClient(AppCompatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        switch (kind) {
            case 0: {
                FullscreenActivity fa = (FullscreenActivity) activity;
                // A callback still pending from an earlier request gets null first, so that
                // request ends as cancelled before the new one replaces it.
                ValueCallback<Uri[]> existing = fa.filePathCallback;
                if (existing != null) {
                    existing.onReceiveValue(null);
                    fa.filePathCallback = null;
                }
                fa.filePathCallback = filePathCallback;

                android.content.Intent intent = fileChooserParams.createIntent();
                intent.setType("*/*");

                try {
                    // The host's result handler for code 100 must hand the picked URIs to
                    // filePathCallback and clear it.
                    fa.startActivityForResult(intent, 100);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    // After returning false the callback is not held, so the field is emptied and
                    // a later result cannot reach it.
                    fa.filePathCallback = null;
                    android.widget.Toast.makeText(fa, "Не могу открыть File Chooser", android.widget.Toast.LENGTH_LONG)
                            .show();
                    return false;
                }
            }
            default: {
                MainWebviewActivity mwa = (MainWebviewActivity) activity;
                ValueCallback<Uri[]> existing;
                if ((existing = mwa.filePathCallback) != null) {
                    existing.onReceiveValue(null);
                    mwa.filePathCallback = null;
                }

                mwa.filePathCallback = filePathCallback;
                android.content.Intent intent = fileChooserParams.createIntent();
                intent.setType("*/*");

                // Collect the MIME types named by the accept types so the picker
                // only shows matching files
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                java.util.ArrayList<String> mimeTypes = new java.util.ArrayList<>();
                // A single entry holding a comma list, such as ".pdf,.png", is split into ".pdf"
                // and ".png"; several entries are used as given.
                java.util.List<String> types = acceptTypes.length == 1 && acceptTypes[0].contains(",") ?
                        java.util.Arrays.asList(acceptTypes[0].split(",")) : java.util.Arrays.asList(acceptTypes);
                android.webkit.MimeTypeMap mimeTypeMap =
                        android.webkit.MimeTypeMap.getSingleton();
                for (String acceptType : types) {
                    // Null entries are skipped.
                    if (acceptType == null) {
                        continue;
                    }
                    // An entry starting with a dot is a file extension: ".pdf" trims to "pdf",
                    // which MimeTypeMap maps to a type such as application/pdf. An extension with
                    // no known type gives null and adds nothing.
                    if (acceptType.trim().startsWith(".")) {
                        String mimeType =
                                mimeTypeMap.getMimeTypeFromExtension(acceptType.trim().substring(1, acceptType.trim().length()));
                        // Repeated types, such as ".jpg" and ".jpeg" mapping to the same type, are
                        // added once.
                        if (mimeType != null && !mimeTypes.contains(mimeType)) {
                            mimeTypes.add(mimeType);
                        }
                    } else {
                        // handle MIME types
                        String extension = mimeTypeMap.getExtensionFromMimeType(acceptType);
                        // A wildcard such as "image/*" maps to no extension but is kept as it is.
                        if ((extension != null || acceptType.endsWith("/*")) && !mimeTypes.contains(acceptType)) {
                            // A full MIME type is kept only if MimeTypeMap knows an extension for
                            // it, or it is a wildcard; other types are dropped.
                            mimeTypes.add(acceptType);
                        }
                    }
                }

                // With no type named, such as no accept attribute, any file may be picked.
                if (mimeTypes.isEmpty()) {
                    intent.setType("*/*");
                } else {
                    // The list is copied into a new list, which is then turned into the String
                    // array the extra needs.
                    java.util.ArrayList<String> validTypes = new java.util.ArrayList<>();
                    for (int i = 0; i < mimeTypes.size(); i++) {
                        validTypes.add(mimeTypes.get(i));
                    }
                    intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES,
                            validTypes.toArray(new String[validTypes.size()]));
                }

                try {
                    mwa.startActivityForResult(intent, 100);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    mwa.filePathCallback = null;
                    android.widget.Toast.makeText(mwa, "Не могу открыть File Chooser", android.widget.Toast.LENGTH_LONG)
                            .show();
                    return false;
                }
            }
        }
    }
}
