package com.talvario.sdk.internal.types;

/**
 * A block of data read from a tag's log (a status blob, a trip log chunk).
 */
public class LogChunk {
    private final byte[] data;

    public LogChunk(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
