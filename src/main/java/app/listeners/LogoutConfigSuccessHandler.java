package app.listeners;

import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.configuration.ClientConfiguration;

import g.b.d0.d_2;

import lombok.RequiredArgsConstructor;

/**
 * Passes the fetched configuration to the app's logout handler.
 */
@RequiredArgsConstructor
public final class LogoutConfigSuccessHandler implements d_2 {

    public final DwApp.Subscriber subscriber;


    @Override
    public final void accept(Object value) {
        // Any value other than a ClientConfiguration fails the cast.
        this.subscriber.this$0.onLogoutFetchConfigSuccess((ClientConfiguration)value);
    }

}
