/*
 * Receives a badges result. It marks the owning network callback as loaded from cache, then passes
 * the response to the profile fragment's badge handler.
 */
package app.listeners;

import com.talvario.ixviria.app.ProfileFragment;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Callback;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class BadgesCallback implements Callback {

    public final ProfileFragment.BadgesNetworkCallback callback;

    @Override
    public final void post(Object value) {
        ProfileFragment.BadgesNetworkCallback networkCallback = this.callback;
        BadgesResponse response = (BadgesResponse)value;
        // The flag is set before the fragment is notified, so code run inside onBadgesChanged
        // already sees it.
        networkCallback.loadedFromCache = true;
        networkCallback.getFragment().onBadgesChanged(response);
    }
}
