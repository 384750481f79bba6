package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import g.b.w;
import g.b.y;

public final class RemoteConfigSubscriber implements y {

    public final DwFragment fragment;

    public RemoteConfigSubscriber(final DwFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Success goes to the emitter via SingleTaskCompleteListener; failures only reach the shared
     * PrintStackTraceFailureListener.
     */
    @Override
    public final void a(final w emitter) {
        fragment.mFirebaseRemoteConfig.a()
                .b(fragment.mActivity, new SingleTaskCompleteListener(emitter))
                .d(PrintStackTraceFailureListener.instance);
    }
}
