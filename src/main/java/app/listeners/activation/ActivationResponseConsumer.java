/*
 * Shared RxJava success consumer: accept receives the BaseResponse and returns without reading it,
 * so the emitted value is dropped.
 */
package app.listeners.activation;

import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.app.autolink.ActivateTagService;

import io.reactivex.functions.Consumer;

public final class ActivationResponseConsumer implements Consumer<BaseResponse> {

    public static final ActivationResponseConsumer instance = new ActivationResponseConsumer();

    @Override
    public final void accept(final BaseResponse baseResponse) {
        String vehicleId = ActivateTagService.ARG_VEHICLE_ID;
    }
}
