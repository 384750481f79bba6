package com.talvario.ixviria.util.new_panic_flow;

import com.talvario.sdk.internal.types.EventMessageAdapter;

/**
 * Says where the event uploader posts PanicAlertLocationOnly messages: the panic alert endpoint,
 * the same one TimerPanicDialogFragment posts a confirmed alert to. The uploader creates it again
 * by reflection, so it keeps the public no-arg constructor.
 */
public class PanicAlertLocationOnlyAdapter extends EventMessageAdapter {

    @Override
    public String getPath() {
        return "/mobile/v3/panic_button_alert";
    }
}
