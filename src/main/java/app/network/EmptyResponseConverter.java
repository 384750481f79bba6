/*
 * Wraps a Retrofit body converter. A body reporting zero length becomes a new BaseResponse without
 * being parsed, and every other body is handed to the delegate.
 */
package app.network;

import com.talvario.ixviria.api.response.BaseResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public final class EmptyResponseConverter implements Converter {

    public final Converter delegate;

    public EmptyResponseConverter(Converter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object convert(Object value) throws IOException {

        // An empty body yields a blank response instead of being parsed
        if (((ResponseBody) value).contentLength() == 0L) {
            return new BaseResponse();
        }

        // OkHttp reports an unknown length as -1, so such bodies are still parsed here.
        return delegate.convert((ResponseBody) value);
    }
}
