package com.talvario.sdk;

/**
 * The trip recording service as the app sees it: recording state, standby, the connected tag and
 * device log uploads.
 */
public class TelematicsServiceManager extends AbstractManager {

    public TelematicsServiceManager(Model model) {
        super(model);
    }
}
