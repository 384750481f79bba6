/*
 * OkHttp authenticator that answers an authentication challenge by retrying the request. The retry
 * carries a Basic Authorization header built from the username and password string resources.
 */
package app.net.auth;

import android.content.Context;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.NetworkUtils;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public final class AuthHeaderInterceptor implements Authenticator {

    public final Context context;

    public AuthHeaderInterceptor(Context context) {
        this.context = context;
    }

    // Rebuilds the request of the given response with an Authorization header made from the stored credentials.
    @Override
    public final Request authenticate(Route route, Response response) {
        int initialValue = NetworkUtils.INITIAL_VALUE;
        String credentials = Credentials.basic(this.context.getString(R.string.username), this.context.getString(R.string.password));
        // If the failed request already carried these exact credentials, returning null tells
        // OkHttp to stop retrying. This keeps rejected credentials from looping forever.
        if (credentials.equals(response.request().header("Authorization"))) {
            return null;
        }
        Request.Builder builder = response.request().newBuilder();
        builder.header("Authorization", credentials);
        return builder.build();
    }
}
