package app.net.auth;

import com.talvario.ixviria.api.response.BaseResponse;

import java.io.IOException;

import k.g0;

import n.l_2;

/**
 * Wraps another converter so that a body whose b() is zero becomes a fresh BaseResponse.
 */
public final class NullBodyResponseConverter implements l_2 {

    public final l_2 delegate;

    public NullBodyResponseConverter(l_2 delegate) {
        this.delegate = delegate;
    }

    // An empty body becomes a blank response instead of going to the delegate.
    @Override
    public final Object a(Object value) throws IOException {
        // The value must be a g0, or the cast throws ClassCastException.
        g0 body = (g0) value;
        return body.b() == 0L ? new BaseResponse() : this.delegate.a(body);
    }
}
