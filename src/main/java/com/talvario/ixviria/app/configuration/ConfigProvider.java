/*
 * Contract for a configuration source: a blocking fetch, an async fetch that reports through
 * RxJava consumers, a flag saying whether the blocking fetch may run on the main thread, cached
 * access and persistence.
 */
package com.talvario.ixviria.app.configuration;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public interface ConfigProvider {
    ClientConfiguration fetchConfiguration();
    boolean fetchIsSafeForMainthread();
    Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError);
    ClientConfiguration getCachedConfiguration();
    boolean saveConfiguration(ClientConfiguration configuration);
}
