package com.talvario.sdk;

/**
 * Settings of this device kept with the server, such as notification choices.
 */
public class DeviceSettingsManager extends AbstractManager {

    public DeviceSettingsManager(Model model) {
        super(model);
    }
}
