package com.talvario.sdk.types;

/**
 * How a stored file is compressed.
 */
public enum CompressionType {
    NONE,
    GZIP
}
