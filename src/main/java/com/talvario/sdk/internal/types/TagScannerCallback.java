package com.talvario.sdk.internal.types;

/**
 * Told of each tag a TagScanner finds, once per tag until the scanner is reset.
 */
public interface TagScannerCallback {
    void handleTag(String tagMacAddress);
}
