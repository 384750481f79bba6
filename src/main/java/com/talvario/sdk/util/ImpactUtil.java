package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.talvario.sdk.internal.types.TagImpactData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses one impact record from a raw byte payload into TagImpactData.
 */
public class ImpactUtil {
    public static final String TAG = "ImpactUtil";

    // Scale applied to the raw magnitude before taking the square root.
    private static final double PLANAR_MAGNITUDE_CONSTANT = 1024.0;
    // Type byte that marks impact data.
    private static final int IMPACT_TYPE = 2;

    // Unencrypted payloads are 19 bytes; encrypted ones carry one extra byte.
    private static final int UNENCRYPTED_IMPACT_BYTE_LENGTH = 19;
    private static final int ENCRYPTED_IMPACT_DATA_LENGTH = 20;

    /**
     * receivedData must not be null. Returns null for a length outside 19..20, a wrong type byte
     * or a parse failure.
     */
    public static TagImpactData parseImpact(byte[] receivedData) {
        if (receivedData.length < UNENCRYPTED_IMPACT_BYTE_LENGTH) {
            CLog.e(TAG, "Impact data received with too few bytes: " + Arrays.toString(receivedData));
            return null;
        }
        if (receivedData.length > ENCRYPTED_IMPACT_DATA_LENGTH) {
            CLog.e(TAG, "Impact data received with too many bytes: " + Arrays.toString(receivedData));
            return null;
        }

        // The reads consume 1+4+3+1+6+4 = 19 bytes, so the 20th byte of a longer payload is never
        // read.
        final ByteBuffer buf = ByteBuffer.wrap(receivedData);
        // Byte order matters only for getInt and getShort; the 24-bit field below is assembled by
        // hand, least significant byte first.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        try {
            int intValue = buf.get(); // read a byte
            if (intValue != IMPACT_TYPE) {
                CLog.e(TAG, String.format("Trying to parse data of type %s as impact data", intValue));
                return null;
            }
            // parse an int
            int signedMagnitude = buf.getInt();
            // The sign is dropped: a raw value of -4096 gives sqrt(4096 / 1024) = 2.0.
            double planarMagnitude = Math.sqrt(Math.abs(((double) signedMagnitude) / PLANAR_MAGNITUDE_CONSTANT));

            // 24-bit little-endian signed value
            int raw24 = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) | ((buf.get() & 0xFF) << 16);
            // Sign-extends from bit 23: bytes FF FF FF give -1, and 00 00 80 give -8388608.
            int signed24 = raw24 >= 0x800000 ? raw24 - 0x1000000 : raw24;

            // Unsigned byte times ten, so the range is 0..2550; a byte of 25 gives 250.
            int rateDps = 10 * (buf.get() & 0xFF);

            // Three 16-bit fields that are not used.
            buf.getShort();
            buf.getShort();
            buf.getShort();

            // Unsigned 16-bit values.
            int firstCount = buf.getShort() & 0xffff;
            int secondCount = buf.getShort() & 0xffff;

            TagImpactData result = new TagImpactData(planarMagnitude, rateDps, signed24, firstCount, secondCount);
            return result;
        } catch (Exception e) {
            CLog.e(TAG, "Failure parsing tag impact data", e);
        }
        return null;
    }

}
