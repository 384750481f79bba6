package app.net.auth;

import com.talvario.ixviria.api.response.BaseResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Wraps another converter so that a body whose contentLength() is zero becomes a fresh BaseResponse.
 */
public final class NullBodyResponseConverter implements Converter {

    public final Converter delegate;

    public NullBodyResponseConverter(Converter delegate) {
        this.delegate = delegate;
    }

    // An empty body becomes a blank response instead of going to the delegate.
    @Override
    public final Object convert(Object value) throws IOException {
        // The value must be a ResponseBody, or the cast throws ClassCastException.
        ResponseBody body = (ResponseBody) value;
        return body.contentLength() == 0L ? new BaseResponse() : this.delegate.convert(body);
    }
}
