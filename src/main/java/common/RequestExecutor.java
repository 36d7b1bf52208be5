package common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed pool of daemon threads that runs requests off the caller's thread.
 */
public final class RequestExecutor {

    public final ExecutorService executor;

    public RequestExecutor(int threads) {
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }
}
