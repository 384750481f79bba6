/*
 * Response that carries the session id returned by a session refresh, on top of the shared
 * AppServerResponse fields.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.util.StringUtils;

public class RefreshSessionResponse extends AppServerResponse {

    public final String sessionId;

    public RefreshSessionResponse (String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        // The id goes through StringUtils.getShortenedString rather than being printed whole.
        return "RefreshSessionResponse{" +
                "sessionId='" + StringUtils.getShortenedString(sessionId) + '\'' +
                '}';
    }
}
