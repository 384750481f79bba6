package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.TagStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads a tag's log streams. A request goes to the command characteristic as TAG_COMMAND_STARTSEND
 * with the stream id, offset and length (little-endian); the tag answers with one notification on
 * the read-notify characteristic: stream id, the offset of the data, the bytes it still has after
 * them, a CRC-16 of the data, then the data.
 */
public class TagLogTransfer {
    private static final String TAG = "TagLogTransfer";
    private static final int HEADER_LENGTH = 11;
    private static final long ANSWER_TIMEOUT_MS = 5000L;

    private final TagSynchronousAccess access;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private final Object lock = new Object();
    private byte[] answer;

    public TagLogTransfer(TagSynchronousAccess access) {
        this.access = access;
    }

    /**
     * Finds the characteristics and subscribes to the tag's log notifications.
     */
    public boolean init(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(TagStatus.TAG_SERVICE_UUID));
        if (service == null) {
            return false;
        }
        commandCharacteristic = service.getCharacteristic(UUID.fromString(TagStatus.TAG_STREAM_CTRL_UUID));
        notifyCharacteristic = service.getCharacteristic(UUID.fromString(TagStatus.TAG_RDNOTIFY_UUID));
        if (commandCharacteristic == null || notifyCharacteristic == null) {
            CLog.e(TAG, "init: missing log characteristics");
            return false;
        }
        return gatt.setCharacteristicNotification(notifyCharacteristic, true);
    }

    public void reset() {
        synchronized (lock) {
            answer = null;
        }
    }

    public void onNotify(BluetoothGattCharacteristic characteristic) {
        if (notifyCharacteristic == null || !characteristic.getUuid().equals(notifyCharacteristic.getUuid())) {
            return;
        }
        synchronized (lock) {
            answer = characteristic.getValue();
            lock.notifyAll();
        }
    }

    /**
     * Asks for one chunk and waits for it. Returns null when the request cannot be written or the
     * tag does not answer in time.
     */
    public LogChunk readChunk(byte stream, long offset, int length, boolean impact) throws InterruptedException {
        if (commandCharacteristic == null) {
            return null;
        }
        ByteBuffer request = ByteBuffer.allocate(10);
        request.order(ByteOrder.LITTLE_ENDIAN);
        request.put(TagStatus.TAG_COMMAND_STARTSEND);
        request.put(stream);
        request.putInt((int) offset);
        request.putInt(length);

        synchronized (lock) {
            answer = null;
        }
        if (!access.write(commandCharacteristic, request.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
            CLog.w(TAG, "readChunk: request failed stream=" + stream + " offset=" + offset);
            return null;
        }

        byte[] frame;
        synchronized (lock) {
            for (long waited = 0; answer == null; waited += 50L) {
                if (waited >= ANSWER_TIMEOUT_MS) {
                    CLog.w(TAG, "readChunk: no answer stream=" + stream + " offset=" + offset + " impact=" + impact);
                    return null;
                }
                lock.wait(50L);
            }
            frame = answer;
            answer = null;
        }
        if (frame.length < HEADER_LENGTH || frame[0] != stream) {
            CLog.w(TAG, "readChunk: bad answer length=" + frame.length);
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(frame);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.get();
        long xferOffset = buf.getInt() & 0xffffffffL;
        int remain = buf.getInt();
        int crc = buf.getShort() & 0xffff;
        byte[] data = Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length);
        return new LogChunk(data, xferOffset, remain, crc16(data) == crc);
    }

    /**
     * CRC-16/CCITT-FALSE of the data.
     */
    static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
