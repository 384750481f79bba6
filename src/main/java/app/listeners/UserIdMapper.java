/*
 * RxJava mapping step that runs the app's version check for the incoming user id and passes the
 * same id downstream.
 */
package app.listeners;

import com.talvario.ixviria.app.DwApp;

import io.reactivex.functions.Function;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class UserIdMapper implements Function {

    public final DwApp app;

    @Override
    public final Object apply(Object value) {
        String userId = (String)value;
        this.app.checkAppVersion(userId);
        // The mapped result is the user id itself.
        return userId;
    }
}
