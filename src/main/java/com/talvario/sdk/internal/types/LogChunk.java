package com.talvario.sdk.internal.types;

/**
 * A block of data read from a tag's log (a status blob, a trip log chunk): the bytes, where in the
 * tag's log they start, how much the tag still has after them, and whether their CRC checked out.
 */
public class LogChunk {
    private final byte[] data;
    public final long xferOffset;
    public final int xferRemainTotal;
    public final boolean crcOk;

    public LogChunk(byte[] data, long xferOffset, int xferRemainTotal, boolean crcOk) {
        this.data = data;
        this.xferOffset = xferOffset;
        this.xferRemainTotal = xferRemainTotal;
        this.crcOk = crcOk;
    }

    public byte[] getData() {
        return data;
    }
}
