package app.util.future;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} for which you can add listeners.
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Adds a listener that will be run when this future finishes.
     *
     * @param listener the listener to run
     * @param context  the executor to run the listener in
     */
    void addListener(Runnable listener, Executor context);
}
