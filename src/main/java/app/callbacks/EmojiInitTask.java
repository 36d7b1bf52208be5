/*
 * Runnable that, for any kind other than 0, loads EmojiCompat if it has been configured, inside a
 * systrace section; kind 0 does nothing.
 */
package app.callbacks;

import android.os.Trace;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiInitTask implements Runnable {

    public final int kind;

    public EmojiInitTask(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch(kind) {
            default:
            try {
                Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                if (EmojiCompat.isConfigured()) {
                    EmojiCompat.get().load();
                }
            }
            finally {
                // Calling endSection in finally closes the trace section even if load throws.
                Trace.endSection();
            }
            case 0:
            break;
        }

    } // method

} // class
