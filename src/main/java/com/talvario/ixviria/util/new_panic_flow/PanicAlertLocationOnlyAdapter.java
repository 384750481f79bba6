package com.talvario.ixviria.util.new_panic_flow;

import com.talvario.sdk.internal.types.EventMessageAdapter;

/**
 * Where the SDK's event uploader posts stored panic alert messages: the panic alert endpoint the
 * alert trigger posts to directly.
 */
public class PanicAlertLocationOnlyAdapter extends EventMessageAdapter {
    public PanicAlertLocationOnlyAdapter() {
    }

    @Override
    public String getPath() {
        return "/mobile/v3/panic_button_alert";
    }
}
