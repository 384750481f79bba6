package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.TagStatus;

import java.util.UUID;

/**
 * Blocking reads and writes on a connected tag. Each call starts one GATT operation and waits for
 * its callback, which the owner's BluetoothGattCallback hands in through readNotify, writeNotify,
 * changeNotify and logChangeNotify. Only one operation runs at a time, as GATT requires.
 */
public class TagSynchronousAccess {
    private static final String TAG = "TagSynchronousAccess";

    /**
     * How long one read or write may wait for its callback.
     */
    private static final long OPERATION_TIMEOUT_MS = 5000L;

    public enum WriteMode {
        Authenticated
    }

    private final Object lock = new Object();
    private String tagMacAddress;
    private BluetoothGatt gatt;
    private boolean closed = true;
    private TagLogTransfer logTransfer;

    // the operation in flight
    private BluetoothGattCharacteristic pending;
    private boolean pendingDone;
    private int pendingStatus;
    private byte[] pendingValue;

    /**
     * The authorization flags (TagStatus.AUTH_FLAG_*) the tag last reported, or -1 before any read.
     */
    private int authFlags = -1;

    public void init(String tagMacAddress, BluetoothGatt gatt) {
        synchronized (lock) {
            this.tagMacAddress = tagMacAddress;
            this.gatt = gatt;
            this.closed = false;
            this.authFlags = -1;
        }
    }

    /**
     * Forgets the last connection's state, before a new connection attempt.
     */
    public void reset() {
        synchronized (lock) {
            pending = null;
            pendingDone = false;
            pendingValue = null;
            authFlags = -1;
        }
        if (logTransfer != null) {
            logTransfer.reset();
        }
    }

    /**
     * Releases any blocked read or write and refuses new ones until the next init.
     */
    public void close() {
        synchronized (lock) {
            closed = true;
            gatt = null;
            pendingDone = true;
            pendingStatus = BluetoothGatt.GATT_FAILURE;
            lock.notifyAll();
        }
        if (logTransfer != null) {
            logTransfer.reset();
        }
    }

    public void setLogTransfer(TagLogTransfer logTransfer) {
        this.logTransfer = logTransfer;
    }

    public String getTagMacAddress() {
        return tagMacAddress;
    }

    /**
     * Writes the data and waits for the tag to acknowledge it. Returns false when there is no
     * characteristic or connection, the write is refused or it times out.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] data, WriteMode mode) {
        if (characteristic == null || data == null) {
            return false;
        }
        synchronized (lock) {
            if (closed || gatt == null) {
                return false;
            }
            startOperation(characteristic);
            characteristic.setValue(data);
            if (!gatt.writeCharacteristic(characteristic)) {
                CLog.w(TAG, "write refused " + characteristic.getUuid());
                pending = null;
                return false;
            }
            return awaitOperation("write") && pendingStatus == BluetoothGatt.GATT_SUCCESS;
        }
    }

    /**
     * Reads the characteristic and returns its value, or null on failure or timeout.
     */
    public byte[] read(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return null;
        }
        synchronized (lock) {
            if (closed || gatt == null) {
                return null;
            }
            startOperation(characteristic);
            if (!gatt.readCharacteristic(characteristic)) {
                CLog.w(TAG, "read refused " + characteristic.getUuid());
                pending = null;
                return null;
            }
            if (!awaitOperation("read") || pendingStatus != BluetoothGatt.GATT_SUCCESS) {
                return null;
            }
            byte[] value = pendingValue;
            if (characteristic.getUuid().equals(UUID.fromString(TagStatus.TAG_AUTH_UUID)) && value != null
                    && value.length > 0) {
                authFlags = value[0] & 0xff;
            }
            return value;
        }
    }

    public void readNotify(BluetoothGattCharacteristic characteristic, int status) {
        synchronized (lock) {
            if (pending != null && pending.getUuid().equals(characteristic.getUuid())) {
                pendingValue = characteristic.getValue();
                pendingStatus = status;
                pendingDone = true;
                lock.notifyAll();
            }
        }
    }

    public void writeNotify(BluetoothGattCharacteristic characteristic, int status) {
        synchronized (lock) {
            if (pending != null && pending.getUuid().equals(characteristic.getUuid())) {
                pendingStatus = status;
                pendingDone = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * A notification from the auth characteristic carries the tag's new authorization flags.
     */
    public void changeNotify(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (characteristic.getUuid().equals(UUID.fromString(TagStatus.TAG_AUTH_UUID)) && value != null
                && value.length > 0) {
            synchronized (lock) {
                authFlags = value[0] & 0xff;
            }
        }
    }

    /**
     * Hands notifications of the log characteristic to the log transfer.
     */
    public void logChangeNotify(BluetoothGattCharacteristic characteristic) {
        if (logTransfer != null) {
            logTransfer.onNotify(characteristic);
        }
    }

    /**
     * Reads one chunk of the given stream (TagStatus.STREAM_TRIP_LOG, OBJECT_USAGE_COUNTS,
     * PICTURE_GRAB) from the offset; a length of 0 asks for what the tag sends in one chunk.
     * Returns null when no log transfer is set up or the tag does not answer.
     */
    public LogChunk readLogChunk(byte stream, long offset, int length, boolean impact)
            throws InterruptedException {
        if (logTransfer == null) {
            return null;
        }
        return logTransfer.readChunk(stream, offset, length, impact);
    }

    /**
     * Whether the tag is activated. A tag without the auth characteristic (older firmware) is
     * taken as activated.
     */
    public boolean isTagActivated() {
        int flags = readAuthFlags();
        if (flags < 0) {
            return true;
        }
        return (flags & TagStatus.AUTH_FLAG_INACTIVE_TAG) == 0;
    }

    /**
     * Whether the tag only accepts commands after authorization (a secure tag).
     */
    public boolean isTagAuthorizationRequired() {
        int flags = readAuthFlags();
        if (flags < 0) {
            return false;
        }
        return (flags & TagStatus.AUTH_FLAG_AUTH_REQUIRED) != 0;
    }

    /**
     * Reads the flags from the auth characteristic, or -1 when the tag has none.
     */
    private int readAuthFlags() {
        BluetoothGatt g;
        synchronized (lock) {
            g = gatt;
        }
        if (g == null) {
            return authFlags;
        }
        BluetoothGattService service = g.getService(UUID.fromString(TagStatus.TAG_SERVICE_UUID));
        BluetoothGattCharacteristic authChr = service == null ? null
                : service.getCharacteristic(UUID.fromString(TagStatus.TAG_AUTH_UUID));
        if (authChr == null) {
            return -1;
        }
        read(authChr);
        synchronized (lock) {
            if (authFlags < 0) {
                return TagStatus.AUTH_FLAG_INACTIVE_TAG | TagStatus.AUTH_FLAG_AUTH_REQUIRED;
            }
            return authFlags;
        }
    }

    private void startOperation(BluetoothGattCharacteristic characteristic) {
        pending = characteristic;
        pendingDone = false;
        pendingStatus = BluetoothGatt.GATT_FAILURE;
        pendingValue = null;
    }

    /**
     * Waits, holding the lock's monitor, until the callback marks the operation done. The callback
     * may already have come on this thread inside the GATT call.
     */
    private boolean awaitOperation(String what) {
        try {
            // Counted in waits rather than clock time, so a paused test clock cannot stall it.
            for (long waited = 0; !pendingDone; waited += 50L) {
                if (waited >= OPERATION_TIMEOUT_MS) {
                    CLog.w(TAG, what + " timed out on " + tagMacAddress);
                    return false;
                }
                lock.wait(50L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            pending = null;
        }
        return true;
    }
}
