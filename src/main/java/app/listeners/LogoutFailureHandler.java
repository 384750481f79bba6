/*
 * RxJava error consumer that casts its value to Throwable and hands it to DwApp's logout
 * config-fetch failure handler.
 */
package app.listeners;

import com.talvario.ixviria.app.DwApp;

public final class LogoutFailureHandler implements io.reactivex.functions.Consumer {
    public final DwApp app;

    @Override
    public final void accept(Object o) {
        Throwable error = (Throwable) o;
        // Passes the throwable to DwApp.
        app.onLogoutFetchConfigFailure(error);
    }

    public LogoutFailureHandler(DwApp dwApp) {
        this.app = dwApp;
    }
}
