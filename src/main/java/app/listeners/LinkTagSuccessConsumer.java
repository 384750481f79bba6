/*
 * RxJava success consumer for a vehicle tag request started from LinkTagScanFragment. The fields
 * carry the analytics category, action and label, plus the request, so the outcome can be logged
 * alongside it.
 */
package app.listeners;

import com.talvario.ixviria.api.request.VehicleRequest;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.LinkTagScanFragment;
import com.talvario.ixviria.app.LinkTagSuccessFragment;

public final class LinkTagSuccessConsumer implements io.reactivex.functions.Consumer {
    public final LinkTagScanFragment fragment;
    public final String category;
    public final String action;
    public final String label;
    public final VehicleRequest request;

    public LinkTagSuccessConsumer(LinkTagScanFragment linkTagScanFragment, String category, String action, String label, VehicleRequest vehicleRequest) {
        this.fragment = linkTagScanFragment;
        this.category = category;
        this.action = action;
        this.label = label;
        this.request = vehicleRequest;
    }

    @Override
    public final void accept(Object value) {
        DwFragment dwFragment = this.fragment;
        String category = this.category;
        String action = this.action;
        String label = this.label;
        VehicleRequest vehicleRequest = this.request;
        BaseResponse baseResponse = (BaseResponse) value;
        // A null response is skipped entirely, so neither the success fragment nor the log entry
        // appears. Otherwise the success screen is shown and the request is logged with a null
        // error.
        if (baseResponse != null) {
            dwFragment.mActivity.showFragment(LinkTagSuccessFragment.TAG);
            dwFragment.logRequest(category, action, label, null, vehicleRequest.toString());
        }
    }
}
