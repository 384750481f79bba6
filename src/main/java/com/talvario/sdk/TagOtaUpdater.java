/*
 * Sends a firmware image to a tag over the stream control characteristic as a chain of
 * authenticated writes, each of which waits for the tag's acknowledgement through
 * TagSynchronousAccess. init must find that characteristic first; update then writes the start
 * frame, the blocks and the finish frame in that order and stops at the first write that fails.
 * Before each throw and after success, update sets the text getResult returns.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.internal.types.TagStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Writes a firmware image the backend sent to a connected tag: a start frame with the image length
 * and CRC, the image in blocks with their offsets, then the CMAC that lets the tag check and apply
 * it. getResult says how the last update went.
 */
public class TagOtaUpdater {
    private static final String TAG = "TagOtaUpdater";
    private static final byte OTA_START = 0x0a;
    private static final byte OTA_BLOCK = 0x0b;
    private static final byte OTA_FINISH = 0x0c;
    /**
     * Bytes of image per block frame; with the 5-byte header a full block frame is 21 bytes.
     */
    private static final int BLOCK_SIZE = 16;

    private final TagSynchronousAccess access;
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Stays "not run" until update is called.
     */
    private String result = "not run";

    public TagOtaUpdater(TagSynchronousAccess access) {
        this.access = access;
    }

    public boolean init(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(TagStatus.TAG_SERVICE_UUID));
        if (service == null) {
            return false;
        }
        // Without this characteristic, update's first write fails and reports "start failed".
        commandCharacteristic = service.getCharacteristic(UUID.fromString(TagStatus.TAG_STREAM_CTRL_UUID));
        return commandCharacteristic != null;
    }

    public void update(byte[] image, byte[] crc, byte[] cmac, BluetoothGatt gatt) throws Exception {
        if (image == null || crc == null || cmac == null) {
            result = "incomplete image";
            throw new IllegalArgumentException(result);
        }
        // Opcode byte, image length as a little-endian int, then the CRC bytes as given.
        ByteBuffer start = ByteBuffer.allocate(5 + crc.length).order(ByteOrder.LITTLE_ENDIAN);
        start.put(OTA_START).putInt(image.length).put(crc);
        if (!access.write(commandCharacteristic, start.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
            result = "start failed";
            throw new Exception(result);
        }
        // A 40-byte image goes out as blocks at offsets 0, 16 and 32 holding 16, 16 and 8 bytes;
        // an empty image sends no blocks at all.
        for (int offset = 0; offset < image.length; offset += BLOCK_SIZE) {
            int n = Math.min(BLOCK_SIZE, image.length - offset);
            ByteBuffer block = ByteBuffer.allocate(5 + n).order(ByteOrder.LITTLE_ENDIAN);
            block.put(OTA_BLOCK).putInt(offset).put(image, offset, n);
            if (!access.write(commandCharacteristic, block.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
                result = "block failed at " + offset;
                throw new Exception(result);
            }
        }
        // The finish frame has no multi-byte numbers, so byte order does not matter here.
        ByteBuffer finish = ByteBuffer.allocate(1 + cmac.length);
        finish.put(OTA_FINISH).put(cmac);
        if (!access.write(commandCharacteristic, finish.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
            result = "finish failed";
            throw new Exception(result);
        }
        result = "success";
        // The connection is used only for the address in this log line.
        CLog.i(TAG, "update: wrote " + image.length + " bytes to " + gatt.getDevice().getAddress());
    }

    public String getResult() {
        return result;
    }
}
