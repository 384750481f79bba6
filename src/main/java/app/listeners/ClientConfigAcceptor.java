/*
 * Shared RxJava consumer that takes a fetched client configuration, makes it the active one in the
 * application's config manager, then schedules the next fetch.
 */
package app.listeners;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.configuration.ClientConfiguration;

import io.reactivex.functions.Consumer;

public final class ClientConfigAcceptor implements Consumer {

    public static final ClientConfigAcceptor INSTANCE =  new ClientConfigAcceptor();

    @Override
    public final void accept(Object value) {
        ClientConfiguration it = (ClientConfiguration)value;
        // Activation comes before scheduling, so the next fetch is queued only after the new
        // configuration is in place.
        DwApplication.mClientConfigManager.setActiveConfiguration(it);
        DwApplication.mClientConfigManager.scheduleFetch();
    }
}
