package com.talvario.ixviria.util;

/**
 * Callback shapes for DwRxFragment.backgroundResult and synchFamily: a Producer runs on the io
 * thread, a Consumer gets its value or error on the main thread. Both may throw; the fragment
 * routes what they throw to its error handler.
 */
public final class RX {
    private RX() {
    }

    public interface Producer<T> {
        T get() throws Exception;
    }

    public interface Consumer<T> {
        void accept(T t) throws Exception;
    }
}
