/*
 * RxJava error consumer for a vehicle tag request made from LinkTagScanFragment. It keeps the
 * analytics category, action and label plus the request, so a failure can be reported with the
 * context of the call.
 */
package app.listeners;

import com.talvario.ixviria.api.request.VehicleRequest;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.LinkTagScanFragment;

public final class LinkTagFailureConsumer implements io.reactivex.functions.Consumer {
    public final LinkTagScanFragment fragment;
    public final String category;
    public final String action;
    public final String label;
    public final VehicleRequest request;

    public LinkTagFailureConsumer(LinkTagScanFragment linkTagScanFragment, String category, String action, String label, VehicleRequest vehicleRequest) {
        this.fragment = linkTagScanFragment;
        this.category = category;
        this.action = action;
        this.label = label;
        this.request = vehicleRequest;
    }

    /**
     * The value is the stream's Throwable. It is printed, handed to the fragment's handleError
     * with null as first argument and the true flag, then logged together with the request's
     * string form.
     */
    @Override
    public final void accept(Object value) {
        DwFragment dwFragment = this.fragment;
        String category = this.category;
        String action = this.action;
        String label = this.label;
        VehicleRequest vehicleRequest = this.request;
        Throwable throwable = (Throwable) value;
        throwable.printStackTrace();
        dwFragment.handleError(null, throwable, true);
        dwFragment.logRequest(category, action, label, throwable, vehicleRequest.toString());
    }
}
