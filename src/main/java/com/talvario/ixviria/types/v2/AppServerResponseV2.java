/*
 * Base response holding the HTTP code (0 until set) and the raw body; both are transient, so
 * serializers skip them.
 */
package com.talvario.ixviria.types.v2;

public class AppServerResponseV2 {

    public transient int httpCode = 0;
    public transient String rawBody;

    @Override
    public String toString() {
        return "AppServerResponse [httpCode=" + httpCode + ", rawBody=" + rawBody + "]";
    }
}
