/*
 * Broadcast receiver for finished downloads that shows a confirmation toast only when the finished
 * download's ID equals the one the target activity recorded. Both branches read the ID, compare it
 * with the activity's downloadId field, and reset that field to -1 after a match.
 */
package app.callbacks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

/**
 * Kind 0 targets FullscreenActivity, kind 1 MainWebviewActivity; any other kind does nothing.
 */
public final class DownloadCompleteReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public DownloadCompleteReceiver(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainWebviewActivity mainWebviewActivity;
        FullscreenActivity fullscreenActivity;
        long id;
        switch (kind) {
            case 0:
                // A broadcast without the ID extra reads as -1.
                id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                fullscreenActivity = (FullscreenActivity) target;
                if (fullscreenActivity.downloadId == id) {
                    Toast.makeText(fullscreenActivity, "Настройки сохранены.", Toast.LENGTH_SHORT).show();
                    // Resetting to -1 means a second broadcast for the same ID no longer matches,
                    // so the toast appears once per download.
                    fullscreenActivity.downloadId = -1L;
                }
                break;
            case 1:
                id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                mainWebviewActivity = (MainWebviewActivity) target;
                if (mainWebviewActivity.downloadId == id) {
                    Toast.makeText(mainWebviewActivity, "Файл сохранён.", Toast.LENGTH_SHORT).show();
                    mainWebviewActivity.downloadId = -1L;
                }
            break;
        }
    } // method

} // class
