package app.listeners;

import com.talvario.ixviria.app.DwApp;

public final class ErrorLogger implements g.b.d0.d_2 {
    /**
     * Stateless, so a single shared instance serves every caller.
     */
    public static final ErrorLogger INSTANCE = new ErrorLogger();

    @Override
    public final void accept(Object o) {
        String tag = DwApp.TAG;
    }
}
