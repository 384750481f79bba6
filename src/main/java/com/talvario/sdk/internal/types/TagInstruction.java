package com.talvario.sdk.internal.types;

/**
 * A write the backend asks the SDK to make on a connected tag: Base64 data, and the target
 * characteristic UUID (null for the command characteristic).
 */
public class TagInstruction {
    public String characteristic;
    public String data;

    @Override
    public String toString() {
        return "TagInstruction{characteristic=" + characteristic + '}';
    }
}
