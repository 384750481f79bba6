/*
 * Error consumer for the user UI config request after login. It logs the throwable under the DwApp
 * tag and shows a long toast with the config_error_notification text.
 */
package app.listeners;

import android.app.Activity;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.CLog;

import io.reactivex.functions.Consumer;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ConfigErrorHandler implements Consumer {

    public final DwApp app;

    @Override
    public final void accept(Object value) {
        Throwable e = (Throwable)value;
        CLog.e("DwApp", "Failed to obtain user ui config after login", e);
        // The app object is used as an Activity, which supplies both the toast context and the
        // string lookup.
        Activity activity = this.app;
        Toast.makeText(activity, activity.getString(R.string.config_error_notification), Toast.LENGTH_LONG).show();
    }
}
