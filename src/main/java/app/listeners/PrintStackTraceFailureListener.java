package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import d.g.a.c.m.d_2;

public final class PrintStackTraceFailureListener implements d_2 {
    public static final PrintStackTraceFailureListener instance = new PrintStackTraceFailureListener();

    @Override
    public final void onFailure(Exception exception) {
        String tag = DwFragment.TAG;
        // The failure is only printed; nothing else happens.
        exception.printStackTrace();
    }
}
