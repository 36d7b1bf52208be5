/*
 * Handles a WebView download request. It derives a file name from the URL, inserts the current
 * date before the extension, and stores the name and the parsed URL on the hosting activity. It
 * then hands off to that activity: openSaveDialog for kind 0 on FullscreenActivity, and
 * createDocument for any other kind on MainWebviewActivity. Both branches run the same steps. A
 * URL that java.net.URL cannot parse shows an error toast instead of the hand-off, although
 * fileName has already been overwritten by then.
 */
package app.callbacks;

import android.text.format.DateFormat;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

public final class DownloadStartListener implements DownloadListener {

    public final AppCompatActivity activity;
    public final int kind;

    public DownloadStartListener(final AppCompatActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                long contentLength) {
        FullscreenActivity fullscreenActivity;
        MainWebviewActivity mainWebviewActivity;
        int index;
        switch (kind) {
            case 0:
                fullscreenActivity = (FullscreenActivity) activity;
                try {
                    index = url.lastIndexOf("/");
                    if (index >= 0) {
                        // The pre-increment moves index past the slash, so it is at least 1 from
                        // here on and the later index < 0 test still means the URL had no slash at
                        // all.
                        fullscreenActivity.fileName = url.substring(++index);
                        try {
                            fullscreenActivity.fileName = URLDecoder.decode(fullscreenActivity.fileName, "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {}
                        // Decoding can turn an escaped %2F or %5C into a real separator, so the
                        // name is cut again to its last segment; a URL ending in /a%2Fb.txt gives
                        // b.txt.
                        fullscreenActivity.fileName = lastSegment(fullscreenActivity.fileName,
                                url, contentDisposition, mimeType);
                    }
                    // Если в ссылке нет косой черты, угадываем имя файла.
                    if (index < 0) {
                        fullscreenActivity.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    }
                    // Вставляем дату перед расширением файла.
                    index = fullscreenActivity.fileName.lastIndexOf(".");
                    // index > 0 skips names with no dot and names whose only dot is the first
                    // character; report.pdf becomes report.<yyyy.MM.dd>.pdf, with the date
                    // inserted before the last dot.
                    if (index > 0) {
                        fullscreenActivity.fileName = fullscreenActivity.fileName.substring(0, index) +
                                "." + DateFormat.format("yyyy.MM.dd",
                                new Date()).toString() + fullscreenActivity.fileName.substring(index);
                    }
                    // The URL is parsed only after the name is built; a MalformedURLException
                    // jumps to the catch and skips the hand-off call.
                    fullscreenActivity.targetUrl = new URL(url);
                    fullscreenActivity.openSaveDialog();
                } catch(MalformedURLException e) {
                    Toast.makeText(fullscreenActivity, "Ошибка скачивания", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                try {
                    index = url.lastIndexOf("/");
                    mainWebviewActivity = (MainWebviewActivity) activity;
                    if (index >= 0) {
                        mainWebviewActivity.fileName = url.substring(++index);
                        // Раскодируем имя файла при необходимости.
                        try {
                            mainWebviewActivity.fileName = URLDecoder.decode(mainWebviewActivity.fileName, "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {}
                        mainWebviewActivity.fileName = lastSegment(mainWebviewActivity.fileName,
                                url, contentDisposition, mimeType);
                    }
                    // Если в ссылке нет косой черты, угадываем имя файла.
                    if (index < 0) {
                        mainWebviewActivity.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    }
                    // Вставляем дату перед расширением файла.
                    index = mainWebviewActivity.fileName.lastIndexOf(".");
                    if (index > 0) {
                        mainWebviewActivity.fileName = mainWebviewActivity.fileName.substring(0, index) +
                                "." + DateFormat.format("yyyy.MM.dd",
                                new Date()).toString() + mainWebviewActivity.fileName.substring(index);
                    }
                    mainWebviewActivity.targetUrl = new URL(url);
                    mainWebviewActivity.createDocument();
                } catch (MalformedURLException e) {
                    Toast.makeText(activity, "Ошибка скачивания", Toast.LENGTH_SHORT).show();
                }
            break;
        }
    } // method

    // Оставляет только последний компонент имени файла.
    private static String lastSegment(final String name, final String url, final String contentDisposition,
                                      final String mimeType) {
        // Uses whichever separator, forward or back slash, occurs last; if neither occurs, slash
        // is -1 and the whole name is kept.
        final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        final String segment = name.substring(slash + 1);
        // A bare . or .. is not a usable name, so it falls back to the platform's guess from the
        // URL, disposition header and MIME type; an empty segment, as from a URL ending in a
        // slash, is returned unchanged.
        if (".".equals(segment) || "..".equals(segment)) {
            return URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        return segment;
    }

} // class
