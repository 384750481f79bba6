package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.Version;

import java.util.List;

/**
 * The backend's answer to register_tag_connection: the firmware the tag should run (image, CMAC
 * and CRC in Base64), the session key and the writes to make on the tag.
 */
public class TagConnectionResponse extends AppServerResponse {
    public Version desiredFirmwareVersion;
    public String desiredFirmwareImage;
    public String desiredFirmwareCmac;
    public String desiredFirmwareCrc;
    public String sessionKey;
    public int sessionKeyHash;
    public List<TagInstruction> instructions;
    public List<LogChunkDesc> missingLogChunks;

    @Override
    public String toString() {
        return "TagConnectionResponse{desiredFirmwareVersion=" + desiredFirmwareVersion
                + ", instructions=" + instructions + ", " + super.toString() + "}";
    }
}
