package app.listeners;

import com.talvario.ixviria.app.DwApp;

public final class LogoutFailureHandler implements g.b.d0.d_2 {
    public final DwApp.Subscriber subscriber;

    @Override
    public final void accept(Object o) {
        Throwable error = (Throwable) o;
        // Passes the throwable to the outer DwApp through the subscriber's this$0 reference.
        subscriber.this$0.onLogoutFetchConfigFailure(error);
    }

    public LogoutFailureHandler(DwApp.Subscriber appSubscriber) {
        this.subscriber = appSubscriber;
    }
}
