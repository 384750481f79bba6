package com.talvario.sdk.types;

/**
 * The answer to deregistering this device.
 */
public class DeauthorizeDeviceResponse extends AppServerResponse {
}
