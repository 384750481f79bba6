package com.talvario.sdk.internal.types;

/**
 * A stretch of a tag's log that the backend is missing: where it starts, its length, and how far
 * the SDK has read it.
 */
public class LogChunkDesc {
    public long startOffset;
    public int length;
    public long currentOffset;
}
