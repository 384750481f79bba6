package app.net.auth;

import android.content.Context;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.NetworkUtils;

import d.h.e.f1.p.j_2;

import k.b_2;
import k.e0;
import k.h0;
import k.z;

/**
 * Context is used only to read the username and password string resources on each call.
 */
public final class AuthHeaderInterceptor implements b_2 {

    public final Context context;

    public AuthHeaderInterceptor(Context context) {
        this.context = context;
    }

    // Rebuilds the request of the given response with an Authorization header made from the stored credentials.
    @Override
    public final z a(h0 route, e0 response) {
        int initialValue = NetworkUtils.INITIAL_VALUE;
        // The credentials come from fixed string resources, so every rebuilt request carries the
        // same ones.
        String credentials = j_2.o(this.context.getString(R.string.username), this.context.getString(R.string.password));
        z.a_2 builder = new z.a_2(response.a);
        builder.c("Authorization", credentials);
        return builder.a();
    }
}
