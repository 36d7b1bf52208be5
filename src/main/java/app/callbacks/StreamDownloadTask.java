/*
 * Copies a download on AsyncTask's worker thread. It opens the activity's targetUrl, streams it
 * into the given output stream in 1024-byte chunks, and closes both streams. On success it posts a
 * TaskRunnable to the activity's handler. Kind 0 uses FullscreenActivity and its mainHandler; any
 * other kind uses MainWebviewActivity and its handler. targetUrl must already be set, as
 * DownloadStartListener does before its hand-off, and the task closes a non-null output stream
 * whatever the outcome.
 */
package app.callbacks;

import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import evp.android.books.FullscreenActivity;
import evp.android.books.MainWebviewActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class StreamDownloadTask extends AsyncTask {

    public final int kind;
    public final AppCompatActivity activity;
    public final OutputStream outputStream;

    public StreamDownloadTask(final AppCompatActivity activity, final OutputStream outputStream, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.outputStream = outputStream;
    }

    // Копирует содержимое по адресу активити в выходной поток и закрывает оба потока.
    @Override
    public final Object doInBackground(final Object[] params) {
        FullscreenActivity fullscreenActivity;
        BufferedInputStream bis = null;
        int current;
        MainWebviewActivity mainWebviewActivity;
        final byte[] bytes = new byte[1024];
        switch (kind) {
            case 0:
                fullscreenActivity = (FullscreenActivity) activity;
                try {
                    bis = new BufferedInputStream(fullscreenActivity.targetUrl.openStream());
                    // read returns up to 1024 bytes, or -1 at end of stream, and only the count
                    // actually read is written, so a short final chunk is not padded.
                    while ((current = bis.read(bytes, 0, 1024)) != -1) {
                        outputStream.write(bytes, 0, current);
                    }
                } catch (IOException e) {
                    // The copy failed: the error is shown, and no completion is posted.
                    fullscreenActivity.mainHandler.post(() -> Toast.makeText(activity, "Ошибка скачивания", Toast.LENGTH_SHORT).show());
                    return "";
                } finally {
                    // This finally block runs before the catch's return takes effect, so both
                    // streams are closed on failure too.
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ignored) {}
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
                // Posted after both streams are closed, once the copy succeeded.
                fullscreenActivity.mainHandler.post(new TaskRunnable(2, this));
            break;
            default:
                mainWebviewActivity = (MainWebviewActivity) activity;
                try {
                    bis = new BufferedInputStream(mainWebviewActivity.targetUrl.openStream());
                    while ((current = bis.read(bytes, 0, 1024)) != -1) {
                        outputStream.write(bytes, 0, current);
                    }
                } catch (IOException e) {
                    // A toast needs a thread with a looper, so the error is posted to the handler
                    // instead of being shown from this worker thread.
                    mainWebviewActivity.handler.post(() -> Toast.makeText(activity, "Ошибка скачивания", Toast.LENGTH_SHORT).show());
                    return "";
                } finally {
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException ignored) {}
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
                // Reached only when the copy finished without an IOException, after both streams
                // are closed.
                mainWebviewActivity.handler.post(new TaskRunnable(5, this));
        }
        return "";
    }

    @Override
    public final void onPostExecute(Object result) {
        // The result is only cast here; every return in doInBackground yields an empty string.
        switch(kind) {
            case 0:
                String text = (String) result;
            break;
            default:
                text = (String) result;
            break;
        }
    }

} // class
