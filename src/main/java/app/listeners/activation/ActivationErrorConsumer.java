/*
 * Shared RxJava error consumer: accept takes the Throwable and returns without rethrowing or
 * recording it.
 */
package app.listeners.activation;

import com.talvario.ixviria.app.autolink.ActivateTagService;

import io.reactivex.functions.Consumer;

public final class ActivationErrorConsumer implements Consumer<Throwable> {

    public static final ActivationErrorConsumer instance = new ActivationErrorConsumer();

    @Override
    public final void accept(final Throwable throwable) {
        String vehicleId = ActivateTagService.ARG_VEHICLE_ID;
    }
}
