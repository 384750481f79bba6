package com.talvario.sdk;

/**
 * A Bluetooth LE scan that BtScanBootstraper turns on and off. The count is the bootstrapper's
 * evaluation number, for the logs.
 */
public abstract class BtScanner {
    public abstract void start(int count) throws InterruptedException;

    /**
     * Stops the scan; with forceReset the scanner also forgets the tags it has reported.
     */
    public abstract void stop(int count, boolean forceReset) throws InterruptedException;

    /**
     * Stops the scan whatever state it is in.
     */
    public void stop() {
        try {
            stop(-1, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public abstract void reset();
}
