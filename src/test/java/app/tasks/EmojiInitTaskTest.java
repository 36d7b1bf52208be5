/*
 * Drives EmojiInitTask with a recording callback: a run given a throwable must report that same
 * throwable for each list entry, and a run given null must report initialization.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;

import androidx.emoji2.text.EmojiCompat;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EmojiInitTaskTest {

    @Test
    public void failedLoadReachesEachCallbackWithItsThrowable() {
        List<Object> seen = new ArrayList<>();
        EmojiCompat.InitCallback callback = new EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
                seen.add("initialized");
            }

            @Override
            public void onFailed(Throwable throwable) {
                seen.add(throwable);
            }
        };
        Throwable failure = new RuntimeException("no font");
        // Listing the same callback twice means the throwable must be recorded twice.
        new EmojiInitTask(List.of(callback, callback), 2, failure).run();
        new EmojiInitTask(List.of(callback), 1, null).run();
        // The order is checked too: both failures from the first run precede the second run's
        // success.
        assertEquals(List.of(failure, failure, "initialized"), seen);
    }
}
