package com.talvario.sdk.internal.types;

import java.util.Arrays;

/**
 * A panic alert raised with the tag's button: the packet the tag sent (type 0x09) and when it
 * arrived.
 */
public class TagPanicNotification {
    public final byte[] data;
    public final long receivedAt;

    public TagPanicNotification(byte[] data) {
        if (data == null || data.length == 0 || data[0] != 0x09) {
            throw new IllegalArgumentException("not a panic packet");
        }
        this.data = Arrays.copyOf(data, data.length);
        this.receivedAt = System.currentTimeMillis();
    }
}
