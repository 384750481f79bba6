/*
 * Turns a Firebase Remote Config fetch-and-activate into an RxJava Single of Boolean. Each
 * subscription starts one fetch, hands completion to a SingleTaskCompleteListener built around the
 * emitter, and prints the stack trace of any failure.
 */
package app.listeners;

import com.talvario.ixviria.app.DwFragment;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class RemoteConfigSubscriber implements SingleOnSubscribe<Boolean> {

    public final DwFragment fragment;

    public RemoteConfigSubscriber(final DwFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void subscribe(final SingleEmitter<Boolean> emitter) {
        // With the activity argument, the completion listener is scoped to that activity and is
        // removed when the activity stops.
        fragment.mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(fragment.mActivity, new SingleTaskCompleteListener(emitter))
                .addOnFailureListener(PrintStackTraceFailureListener.instance);
    }
}
