/*
 * RxJava consumer that casts the fetched item to a client configuration and hands it to the app's
 * handler for a successful config fetch at logout.
 */
package app.listeners;

import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.configuration.ClientConfiguration;

import io.reactivex.functions.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class LogoutConfigSuccessHandler implements Consumer {

    public final DwApp app;


    @Override
    public final void accept(Object value) {
        this.app.onLogoutFetchConfigSuccess((ClientConfiguration)value);
    }

}
